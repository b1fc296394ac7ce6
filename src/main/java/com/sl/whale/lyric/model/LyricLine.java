package com.sl.whale.lyric.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One lyric line: its start and end in milliseconds and its timed words.
 */
public class LyricLine {
    private int start;
    private int end;
    private int duration;
    private List<LrcWord> words = new ArrayList<>();

    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getEnd() { return end; }
    public void setEnd(int end) { this.end = end; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public List<LrcWord> getWords() { return words; }
    public void setWords(List<LrcWord> words) { this.words = words; }
    public long getStartTime() { return start; }
    public long getEndTime() { return end; }

    /** The line's text: its words joined. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (LrcWord word : words) {
            sb.append(word.getWord());
        }
        return sb.toString();
    }

    public String getContent() { return getText(); }
}
