package com.sl.whale.lyric.model;

/**
 * One timed word of a lyric line; times are absolute milliseconds.
 */
public class LrcWord {
    private int start;
    private int end;
    private int mark;
    private String word;

    public LrcWord(int start, int end, int mark, String word) {
        this.start = start;
        this.end = end;
        this.mark = mark;
        this.word = word;
    }

    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getEnd() { return end; }
    public void setEnd(int end) { this.end = end; }
    public int getDuration() { return end - start; }
    public int getMark() { return mark; }
    public String getWord() { return word; }
    public long getStartTime() { return start; }
    public long getEndTime() { return end; }
}
