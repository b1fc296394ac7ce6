package com.sl.whale.ktv.repo;

import java.io.Serializable;

/**
 * A song ready to sing: its files (lyric, accompaniment, original), its background movie and its
 * hot fragment. Times are in ms, except {@code lyricEndTime} in seconds.
 */
public class KTVSongDetailResp implements Serializable {
    private long id;
    private String title = "";
    private String cover = "";
    private long bkgID;
    private String uploaderName = "";
    private String urlBgMovie = "";
    private int lyricStartline;
    private long lyricEndTime;
    private int blocked;
    private String urlOrigin = "";
    private String url_raw_accompany = "";
    private String urlLyricTrc = "";
    private long fullDuration;
    private long hotDuration;
    private long hotStartTime;
    private long hotEndTime;

    public boolean hasHotFragment() {
        return hotEndTime > hotStartTime;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public long getBkgID() { return bkgID; }
    public void setBkgID(long bkgID) { this.bkgID = bkgID; }
    public String getUploaderName() { return uploaderName; }
    public String getUrlBgMovie() { return urlBgMovie; }
    public void setUrlBgMovie(String urlBgMovie) { this.urlBgMovie = urlBgMovie; }
    public Integer getLyricStartline() { return lyricStartline; }
    public Long getLyricEndTime() { return lyricEndTime; }
    public int getBlocked() { return blocked; }
    public String getUrlOrigin() { return urlOrigin; }
    public String getUrl_raw_accompany() { return url_raw_accompany; }
    public String getUrlLyricTrc() { return urlLyricTrc; }
    public long getFullDuration() { return fullDuration; }
    public long getHotDuration() { return hotDuration; }
    public long getHotStartTime() { return hotStartTime; }
    public void setHotStartTime(long hotStartTime) { this.hotStartTime = hotStartTime; }
    public long getHotEndTime() { return hotEndTime; }
}
