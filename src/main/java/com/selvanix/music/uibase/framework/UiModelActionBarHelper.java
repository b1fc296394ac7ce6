package com.selvanix.music.uibase.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvanix.music.uikit.IconView;
import com.selvanix.music.util.DensityUtil;

/**
 * The action bar of a screen (back on the left, title in the middle) and the layout of the screen
 * around it, chosen by the screen's ui model.
 */
public class UiModelActionBarHelper {
    /** Content only, no action bar. */
    public static final int UI_MODEL_NONE = 0;
    /** The action bar above the content. */
    public static final int UI_MODEL_ACTION_BAR = 1;
    /** The action bar over the top of the content. */
    public static final int UI_MODEL_OVERLAY = 2;
    /** The content reaches under the status bar. */
    public static final int UI_MODEL_IMMERSIVE = 4;

    private final FrameLayout mActionBar;
    private final ActionViewBack mActionViewBack;
    private final ActionViewTitle mActionViewTitle;

    public static boolean hasActionBar(int uiModel) {
        return (uiModel & (UI_MODEL_ACTION_BAR | UI_MODEL_OVERLAY)) != 0;
    }

    public UiModelActionBarHelper(Context context, View.OnClickListener onBack) {
        mActionBar = new FrameLayout(context);
        mActionBar.setBackgroundColor(Color.WHITE);
        int height = DensityUtil.dp2px(48);
        IconView back = new IconView(context);
        back.setOnClickListener(onBack);
        mActionBar.addView(back, new FrameLayout.LayoutParams(height, height, Gravity.START | Gravity.CENTER_VERTICAL));
        TextView title = new TextView(context);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(Color.BLACK);
        mActionBar.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mActionBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        mActionViewBack = new ActionViewBack(back);
        mActionViewTitle = new ActionViewTitle(title);
    }

    /**
     * The screen's root: the content alone, or the content with the action bar above or over it.
     */
    public static ViewGroup layout(Context context, int uiModel, UiModelActionBarHelper helper, View content) {
        ViewGroup root;
        if (helper != null && (uiModel & UI_MODEL_OVERLAY) == 0) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(helper.getView());
            column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            root = column;
        } else {
            FrameLayout frame = new FrameLayout(context);
            frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (helper != null) {
                frame.addView(helper.getView());
            }
            root = frame;
        }
        return root;
    }

    public View getView() {
        return mActionBar;
    }

    public ActionViewBack getActionViewBack() {
        return mActionViewBack;
    }

    public ActionViewTitle getActionViewTitle() {
        return mActionViewTitle;
    }

    /** The drawable, or the plain colour when there is none. */
    public void setActionBarBackground(Drawable drawable, int color) {
        mActionBar.setBackground(drawable != null ? drawable : new ColorDrawable(color));
    }

    /** The alpha of the background only; back and title stay. */
    public void setBackgroundAlpha(float alpha) {
        Drawable background = mActionBar.getBackground();
        if (background != null) {
            background.mutate().setAlpha(Math.round(alpha * 255));
        }
    }

    /** The alpha of the whole bar. */
    public void setActionBarAlpha(float alpha) {
        mActionBar.setAlpha(alpha);
    }

    public static class ActionViewBack {
        private final IconView mView;

        ActionViewBack(IconView view) {
            mView = view;
        }

        public void setIconText(int resId) {
            mView.setIconText(resId);
        }

        public View getView() {
            return mView;
        }
    }

    public static class ActionViewTitle {
        private final TextView mPrimaryTitleView;

        ActionViewTitle(TextView view) {
            mPrimaryTitleView = view;
        }

        public void setTitle(CharSequence title) {
            mPrimaryTitleView.setText(title);
        }

        /** The colour resource of the title text. */
        public void setTitlePrimaryTextColor(int colorRes) {
            mPrimaryTitleView.setTextColor(ContextCompat.getColor(mPrimaryTitleView.getContext(), colorRes));
        }

        public TextView getPrimaryTitleView() {
            return mPrimaryTitleView;
        }
    }
}
