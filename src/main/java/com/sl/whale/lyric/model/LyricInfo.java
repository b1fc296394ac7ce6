package com.sl.whale.lyric.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed lyric: header tags, its lines, and the time span they cover (start -1 until a line is read).
 */
public class LyricInfo {
    private String id;
    private String artist;
    private String title;
    private String source;
    private String album;
    private List<LyricLine> lines = new ArrayList<>();
    private int start = -1;
    private int end;
    private int duration;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getAlbum() { return album; }
    public void setAlbum(String album) { this.album = album; }
    public List<LyricLine> getLines() { return lines; }
    public void setLines(List<LyricLine> lines) { this.lines = lines; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getEnd() { return end; }
    public void setEnd(int end) { this.end = end; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public List<LyricLine> getSentences() { return lines; }
    public List<LyricLine> getLyricLines() { return lines; }
    public long getStartTime() { return start; }
}
