/*
 * Shows the lyric line being sung as white text, wrapped onto as many rows as the view's width
 * needs. dataInit loads the lines and enables drawing. The player then calls updateCurrentTime
 * repeatedly, which picks the current line, splits it into rows in mCurrentLrcTexts and
 * invalidates. onDraw only paints those prepared rows, and stop hides them.
 */
package com.sl.whale.lyric.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.sl.whale.lyric.model.LyricLine;
import com.selvanix.music.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class SingleLineLrcView extends View {

    /**
     * 歌词文字大小
     */
    private static final int LRC_FONT_SIZE = DensityUtil.sp2px(28.0F);
    private static final int LRC_TEXT_VERTICAL_SPACE = DensityUtil.dp2px(9.0F);
    /**
     * 唱过和高亮文字颜色
     */
    private static final int HIGH_LIGHT_FONT_COLOR = Color.argb(255, 255, 255, 255);

    /**
     * 歌词
     */
    private List<LyricLine> mLrcSentences = null;

    /**
     * 开始时间
     */
    private long mStartSingTime = 0;

    /**
     * 当前是第几句
     */
    private int mCurrentLineIndex = -1;

    /**
     * 画笔
     */
    private TextPaint mCurrentPaint;

    /**
     * 歌词绘画坐标
     */
    private int mLrcPositionX = 0;
    private int mLrcPositionY = 0;

    /**
     * 每一行歌词的高度
     */
    private int mLrcTextHeight = 0;

    /**
     * 当前歌词
     */
    private ArrayList<String> mCurrentLrcTexts = new ArrayList<>();
    /**
     * Gates onDraw; dataInit sets it only for a non-empty list, and stop clears it.
     */
    private boolean isSinging = false;

    public SingleLineLrcView(Context context) {
        super(context);
        init();
    }

    public SingleLineLrcView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        if (mCurrentPaint == null) {
            mCurrentPaint = new TextPaint();
            mCurrentPaint.setTextSize(LRC_FONT_SIZE);
            mCurrentPaint.setColor(HIGH_LIGHT_FONT_COLOR);
            mCurrentPaint.setAntiAlias(true);
            // Row pitch for onDraw: each wrapped row's baseline sits this far below the previous
            // one.
            mLrcTextHeight = LRC_FONT_SIZE + LRC_TEXT_VERTICAL_SPACE;
        }
    }

    public void dataInit(List<LyricLine> lyricSentences, int song_offset) {
        mLrcSentences = lyricSentences;
        mStartSingTime = song_offset;
        // Resetting to -1 makes the next updateCurrentTime rebuild rows even for index 0; rows
        // from earlier data stay until then.
        mCurrentLineIndex = -1;
        if (mLrcSentences != null && mLrcSentences.size() > 0) {
            // With lines present, the first line's start time replaces song_offset.
            mStartSingTime = mLrcSentences.get(0).getStartTime();
            isSinging = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mLrcSentences == null || mLrcSentences.isEmpty() || !isSinging){
            return;
        }
        //绘制位置
        mLrcPositionY = getHeight() / 2;
        for (String text : mCurrentLrcTexts) {
            canvas.drawText(text, mLrcPositionX, mLrcPositionY, mCurrentPaint);
            mLrcPositionY+=mLrcTextHeight;
        }
    }

    public void updateCurrentTime(long current) {
        // Splitting needs the view's width, so calls made before layout do nothing.
        if (mLrcSentences == null || mLrcSentences.isEmpty() || getWidth() == 0) {
            return;
        }
        current = Math.max(current,mStartSingTime);
        int newIndex = 0;
        for (; newIndex < mLrcSentences.size(); newIndex++) {
            // Stops at the first line whose last word has not ended, so each line needs at least
            // one word; if every line has ended, newIndex equals the size and the shown rows stay.
            LyricLine sentence = mLrcSentences.get(newIndex);
            //找到第一行不是全白的位置
            if (current < sentence.getWords().get(sentence.getWords().size() - 1).getEndTime()) {
                break;
            }
        }

        //存在句子不同就去分割换行
        if (mCurrentLineIndex != newIndex && newIndex < mLrcSentences.size()) {
            mCurrentLineIndex = newIndex;
            mCurrentLrcTexts.clear();
            String lineText = mLrcSentences.get(mCurrentLineIndex).getText();
            // Greedy wrap: end shrinks one character at a time until [start, end) fits, then the
            // remainder is tried whole. E.g. "ABCDEF" at 10px per character in a 35px view: 50 and
            // 40 fail, "ABC" fits at 30, then "DEF" fits, giving two rows.
            int start = 0;
            int end = lineText.length() - 1;
            float outWidth = mCurrentPaint.measureText(lineText);
            if (outWidth > getWidth()) {
                while (outWidth > getWidth()) {
                    outWidth = mCurrentPaint.measureText(lineText, start, end);
                    if (outWidth <= getWidth()) {
                        mCurrentLrcTexts.add(lineText.substring(start, end));
                        start = end;
                        end = lineText.length();
                        // 最后一个进入该分支
                        outWidth = mCurrentPaint.measureText(lineText, start, end);
                        if (outWidth <= getWidth()) {
                            mCurrentLrcTexts.add(lineText.substring(start, end));
                            break;
                        }
                    }
                    end -= 1;
                }
            } else {
                mCurrentLrcTexts.add(lineText);
            }

            invalidate();
        }
    }

    /**
     * Only stops drawing; lines and rows are kept, and dataInit with lines re-enables it.
     */
    public void stop() {
        isSinging = false;
    }
}
