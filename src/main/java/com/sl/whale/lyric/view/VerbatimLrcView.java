package com.sl.whale.lyric.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.sl.whale.lyric.model.LrcWord;
import com.sl.whale.lyric.model.LyricLine;
import com.selvanix.music.util.DensityUtil;

import java.util.List;

/**
 * Karaoke lyric: the line being sung, centred, painted word by word as playback passes each word,
 * with lines before and after it in the plain colour.
 */
public class VerbatimLrcView extends View {

    private List<LyricLine> mLrcSentences = null;
    private long mStartSingTime = 0;
    private long mCurrentTime = 0;
    private int mCurrentLineIndex = 0;
    private boolean isSinging = false;
    private boolean mShowPaintedSentences = true;

    /**
     * Lines shown above and below the current one.
     */
    private int mLinesBefore = 1;
    private int mLinesAfter = 2;

    private int mFontColor = Color.argb(153, 255, 255, 255);
    private int mPaintedColor = Color.argb(255, 255, 79, 132);
    private final TextPaint mCurrentPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final TextPaint mOtherPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private int mLineSpace = DensityUtil.dp2px(16.0F);

    public VerbatimLrcView(Context context) {
        super(context);
        setFontSizeAndLineSpaceInDp(20, 16, 16);
    }

    public VerbatimLrcView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFontSizeAndLineSpaceInDp(20, 16, 16);
    }

    /**
     * Lines to show; times before the first line count as its start.
     */
    public void dataInit(List<LyricLine> lyricSentences, int songOffset) {
        mLrcSentences = lyricSentences;
        mStartSingTime = songOffset;
        mCurrentLineIndex = 0;
        if (mLrcSentences != null && !mLrcSentences.isEmpty()) {
            mStartSingTime = mLrcSentences.get(0).getStartTime();
            isSinging = true;
        }
        invalidate();
    }

    public void updateCurrentTime(int current) {
        if (mLrcSentences == null || mLrcSentences.isEmpty()) {
            return;
        }
        mCurrentTime = Math.max(current, mStartSingTime);
        int index = 0;
        while (index < mLrcSentences.size() - 1 && mCurrentTime >= mLrcSentences.get(index).getEndTime()) {
            index++;
        }
        mCurrentLineIndex = index;
        invalidate();
    }

    /**
     * Hides the lyric from the next redraw; the lines are kept.
     */
    public void stop() {
        isSinging = false;
        invalidate();
    }

    public void setFontColor(int fontColor, int paintedColor) {
        mFontColor = fontColor;
        mPaintedColor = paintedColor;
        invalidate();
    }

    public void setFontSizeAndLineSpaceInDp(int currentSize, int otherSize, int lineSpace) {
        mCurrentPaint.setTextSize(DensityUtil.dp2px(currentSize));
        mOtherPaint.setTextSize(DensityUtil.dp2px(otherSize));
        mLineSpace = DensityUtil.dp2px(lineSpace);
        invalidate();
    }

    public void setLineCount(int linesBefore, int linesAfter) {
        mLinesBefore = linesBefore;
        mLinesAfter = linesAfter;
        invalidate();
    }

    /**
     * Whether lines already sung stay on screen above the current one.
     */
    public void showPaintedSentences(boolean show) {
        mShowPaintedSentences = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLrcSentences == null || mLrcSentences.isEmpty() || !isSinging) {
            return;
        }
        float centerX = getWidth() / 2f;
        float currentY = getHeight() / 2f;
        LyricLine current = mLrcSentences.get(mCurrentLineIndex);
        String text = current.getText();
        float width = mCurrentPaint.measureText(text);
        float left = centerX - width / 2;
        mCurrentPaint.setColor(mFontColor);
        canvas.drawText(text, left, currentY, mCurrentPaint);
        int painted = paintedCharCount(current);
        if (painted > 0) {
            mCurrentPaint.setColor(mPaintedColor);
            canvas.drawText(text, 0, painted, left, currentY, mCurrentPaint);
        }

        float step = mOtherPaint.getTextSize() + mLineSpace;
        mOtherPaint.setColor(mFontColor);
        int before = mShowPaintedSentences ? mLinesBefore : 0;
        for (int i = 1; i <= before && mCurrentLineIndex - i >= 0; i++) {
            drawOtherLine(canvas, mLrcSentences.get(mCurrentLineIndex - i).getText(), centerX, currentY - i * step);
        }
        for (int i = 1; i <= mLinesAfter && mCurrentLineIndex + i < mLrcSentences.size(); i++) {
            drawOtherLine(canvas, mLrcSentences.get(mCurrentLineIndex + i).getText(), centerX, currentY + i * step);
        }
    }

    private void drawOtherLine(Canvas canvas, String text, float centerX, float y) {
        canvas.drawText(text, centerX - mOtherPaint.measureText(text) / 2, y, mOtherPaint);
    }

    /**
     * Characters of the line's words already sung: whole words before the current time, and the
     * share of the word being sung that its elapsed time covers.
     */
    private int paintedCharCount(LyricLine line) {
        int count = 0;
        for (LrcWord word : line.getWords()) {
            int length = word.getWord().length();
            if (mCurrentTime >= word.getEndTime()) {
                count += length;
            } else {
                if (mCurrentTime > word.getStartTime() && word.getDuration() > 0) {
                    count += (int) (length * (mCurrentTime - word.getStartTime()) / word.getDuration());
                }
                break;
            }
        }
        return count;
    }
}
