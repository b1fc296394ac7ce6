/*
 * Draws a horizontal progress bar that grows smoothly toward a target percentage. setProgress
 * stores the target and, only when it rises, posts a runnable on the main-thread Handler. The
 * runnable interpolates linearly from the previous target over 600 ms, redrawing about every 30
 * ms. onDraw clips the canvas to the current percentage of the width and fills a rounded bar with
 * a vertical three-colour gradient. The flag passed to setProgress picks between two palettes.
 * Attach state gates the animation, and detaching removes pending callbacks.
 */
package com.sl.whale.game.scene.userlevel.presentation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.sl.whale.R;
import com.selvanix.music.util.AppContextHolder;

public class DownloadProgressBar extends View {

    /**
     * 动画执行时间
     */
    private static final int ANIM_DURATION_IN_TIMEMILLS = 600;

    /**
     * Paint
     */
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Foreground for the progress bar
     */
    private Drawable mForeground;

    /**
     * 当前进度百分比
     */
    private double mCurPercent;

    /**
     * 设置进度 百分比(开启动画后 需要循环到这个值)
     */
    private double mPercent;

    /**
     * 动画开始前的进度 百分比
     */
    private double mPrePercent;

    /**
     * 开始动画时的time
     */
    private long startAnimTimeMills;

    /**
     * 是否attach
     */
    private boolean isAttach = false;

    /**
     * Handler
     */
    private Handler mHandler = new Handler();

    /** context */
    private Context mContext;


    /**
     * 动画Runnable
     */
    private Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAttach)
                return;
            // Elapsed time is clamped to 600 ms so the interpolation never overshoots the target.
            int curTime = (int) (System.currentTimeMillis() - startAnimTimeMills);
            if (curTime > ANIM_DURATION_IN_TIMEMILLS)
                curTime = ANIM_DURATION_IN_TIMEMILLS;

            // For example, with a previous value of 20, a target of 80 and 300 ms elapsed, this
            // gives 20 + 300 × 60 / 600 = 50.
            mCurPercent = mPrePercent + (float) curTime * (mPercent - mPrePercent) / (double) ANIM_DURATION_IN_TIMEMILLS;

            invalidate();
            // The runnable keeps reposting itself until the drawn value reaches the target.
            boolean finishPercent = mCurPercent >= mPercent;
            if (!finishPercent && mHandler != null) {
                //还没追踪到目标百分比
                mHandler.postDelayed(animRunnable, 30);
            }
        }
    };
    /**
     * These colours are read from the application context when the class loads, so
     * AppContextHolder must already hold a context by then.
     */
    private static final int COLOR_NORMAL_START = AppContextHolder.getContext().getResources().getColor(R.color.whale_progress_bar_from);
    private static final int COLOR_NORMAL_MID = AppContextHolder.getContext().getResources().getColor(R.color.whale_progress_bar_in);
    private static final int COLOR_NORMAL_END = AppContextHolder.getContext().getResources().getColor(R.color.whale_progress_bar_to);
    private static final int COLOR_FULL_START = AppContextHolder.getContext().getResources().getColor(R.color.whale_progress_bar_full_from);
    private static final int COLOR_FULL_MID = AppContextHolder.getContext().getResources().getColor(R.color.whale_progress_bar_full_in);
    private static final int COLOR_FULL_END = AppContextHolder.getContext().getResources().getColor(R.color.whale_progress_bar_full_to);

    public DownloadProgressBar(Context context) {
        super(context);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mForeground = new ColorDrawable(context.getResources().getColor(R.color.google_blue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();

        canvas.save();

        // The bar's right edge in pixels; for example, 50% of a width of 300 gives 150.
        float endWidth = (float) (mCurPercent * width // process ratio
                / 100.0);

        // 进度条渐变颜色
        int col1;
        int col2;
        int col3;

        col1 = progressBarColorNormal ? COLOR_NORMAL_START : COLOR_FULL_START;
        col2 = progressBarColorNormal ? COLOR_NORMAL_MID : COLOR_FULL_MID;
        col3 = progressBarColorNormal ? COLOR_NORMAL_END : COLOR_FULL_END;
        // Insets are width/60 on the left, 10% at top and bottom, and 1/60 of the filled width on
        // the right. With width 300 at 50%, the bar spans x = 5 to 147.5.
        float left = 0.016666666666666666f * width;
        float top = 0.1f * height;
        float right = 0.98333333333333333f * endWidth;
        float bottom = 0.9f * height;
        // Clipping to the filled width hides anything drawn past the current progress.
        canvas.clipRect(0, 0, (int) endWidth, height);
        // The gradient runs from top to bottom.
        Shader mShader = new LinearGradient(0, 0, 0, height,
                new int[]{col1, col2, col3}, null, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
        RectF oval = new RectF(left, top, right, bottom);
        oval.set(left, top, right, bottom);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        // Corner radius is 80% of the view height; for example, a height of 20 gives 16.
        canvas.drawRoundRect(oval, (0.9f - 0.1f) * height, (0.9f - 0.1f) * height, mPaint);
        canvas.restore();

    }

    /**
     * True selects the normal palette and false the full palette; only setProgress sets it.
     */
    private boolean progressBarColorNormal = true;

    /**
     * 设置百分比
     *
     * @param percent 设置百分比 范围0~100
     */
    public void setProgress(boolean progressBarColorNormal, double percent) {
        this.progressBarColorNormal = progressBarColorNormal;
        // The old target becomes the start point. So a new call during an animation restarts from
        // the previous target, not from the value currently drawn.
        mPrePercent = mPercent;
        mCurPercent = mPercent;
        // Values above 100 are capped at 100.
        mPercent = percent > 100 ? 100 : percent;//mPercent不大于100

        startAnimTimeMills = System.currentTimeMillis();
        // Only an increase animates, with the first step after 33 ms; a decrease or an equal value
        // applies at once.
        if (mPercent > mCurPercent) {
            mHandler.postDelayed(animRunnable, 33);
        } else {
            //立马设置当前百分比
            mCurPercent = mPercent;
        }
        invalidate();

    }

    @Override
    public void setForeground(Drawable fo) {
        mForeground = fo;
        this.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The runnable returns at once while the view is detached, so no redraws happen
        // off-window.
        isAttach = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttach = false;
        if (mHandler != null) {
            // Removing the pending runnable stops the reposting loop.
            mHandler.removeCallbacks(animRunnable);
        }
    }
}
