package com.sl.whale.feeds.model;

import com.selvanix.music.uikit.LegoBean;
import com.sl.whale.feeds.viewholder.FeedViewHolder;
import com.sl.whale.ktv.data.ChorusInfo;
import com.sl.whale.ktv.data.DuetPart;
import com.sl.whale.work.model.resp.UserWorkResp;

import java.util.ArrayList;

/**
 * One work of a video feed row. The view model fills it in the backend's names (article, thumb-up,
 * music time, …), the list fragment reads it through getters and the row through properties: each
 * value is kept once and read under all of its names.
 */
@LegoBean(vhClass = FeedViewHolder.class)
public class FeedVO {

    private String articleId = "";
    private long songId;
    private String avatarUrl = "";
    private String coverUrl = "";
    private String commentCount = "0";
    private String playNum = "0";
    private String favCount = "0";
    private boolean fav;
    private boolean followed;
    private long bkgId;
    private int singMode;
    private long sameStyleBeginTime;
    private long sameStyleEndTime;
    private String videoPath = "";
    private long duration;
    private long userId;
    private String desc = "";
    private long musicTime;
    private long musicEndTime;
    private String songName = "";
    private String userName = "";
    private boolean needLyric;
    private boolean audioOnly;
    private long musicBeginTime;
    private String topicName = "";
    private UserWorkResp.Topic topic;
    private boolean isPublic = true;
    private boolean unavailable;
    private Integer chorusFlag;

    public String lyricTrc = "";
    public int lyricStartLine;
    /** The work's id as a number; {@link #getArticleId()} is the same as text. */
    public long musicId;
    public String sharedCount = "0";
    public String bucket = "";
    public String traceId = "";
    public int pixel_w;
    public int pixel_h;
    public boolean isMusicDeleted;
    /** 0 lets others sing a duet with the work; any other value bans it. */
    public int isChorusBan;
    public int f0ShiftOriginal;
    public String audioUrl = "";
    public long voiceLengthSec;
    public ArrayList<DuetPart> duetPart;
    public boolean isDuetAvailable;
    public ChorusInfo chorusInfo;
    /** 2 for a work open to duets. */
    public int isChorus;
    public int duetAlignOffset;

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getFeedId() {
        return articleId;
    }

    public String getVideoId() {
        return articleId;
    }

    public long getWorkId() {
        return musicId;
    }

    public void setId(long songId) {
        this.songId = songId;
    }

    public long getSongId() {
        return songId;
    }

    public void setImage(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUserHeadUrl() {
        return avatarUrl;
    }

    public void setCover(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getContent() {
        return coverUrl;
    }

    public void setCommentNum(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public void setPlayNum(String playNum) {
        this.playNum = playNum;
    }

    public String getPlayedCount() {
        return playNum;
    }

    public void setThumbupnum(String favCount) {
        this.favCount = favCount;
    }

    public String getFavCount() {
        return favCount;
    }

    public void setFavCount(String favCount) {
        this.favCount = favCount;
    }

    public String getThumbupCount() {
        return favCount;
    }

    public void setHasbackup(boolean fav) {
        this.fav = fav;
    }

    public boolean getHasbackup() {
        return fav;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public boolean isThumbup() {
        return fav;
    }

    public void setIsfollowed(boolean followed) {
        this.followed = followed;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public boolean isConcerned() {
        return followed;
    }

    public void setMusicColorId(long bkgId) {
        this.bkgId = bkgId;
    }

    public long getBkgId() {
        return bkgId;
    }

    public void setVideoType(int singMode) {
        this.singMode = singMode;
    }

    public int getSingMode() {
        return singMode;
    }

    public void setSameStyleBeginTime(long time) {
        sameStyleBeginTime = time;
    }

    public long getStartTime() {
        return sameStyleBeginTime;
    }

    public void setSameStyleEndTime(long time) {
        sameStyleEndTime = time;
    }

    public long getEndTime() {
        return sameStyleEndTime;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /** What the player plays: the video, or the audio of an audio-only work. */
    public String getTitle() {
        return audioOnly ? audioUrl : videoPath;
    }

    /** 0 for a video, 1 for an audio-only work. */
    public int getVisibility() {
        return audioOnly ? 1 : 0;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public long getMediaDuration() {
        return duration;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public long getAuthorId() {
        return userId;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /** Where the sung part begins in the song: lyric times are the play position plus this. */
    public void setMusicTime(long musicTime) {
        this.musicTime = musicTime;
    }

    public long getStartOffset() {
        return musicTime;
    }

    public long getDuetStartTime() {
        return musicTime;
    }

    public void setMusicEndTime(long musicEndTime) {
        this.musicEndTime = musicEndTime;
    }

    public long getDuetEndTime() {
        return musicEndTime;
    }

    public void setName(String songName) {
        this.songName = songName;
    }

    public String getSongName() {
        return songName;
    }

    public void setNickname(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setIsneedLyric(boolean needLyric) {
        this.needLyric = needLyric;
    }

    public boolean isNeedLyric() {
        return needLyric;
    }

    public boolean getHasLyric() {
        return needLyric;
    }

    public String getLyricUrl() {
        return lyricTrc;
    }

    /** The lyric file's format: the works' lyrics are word-timed (trc). */
    public int getLyricType() {
        return 1;
    }

    public void setAudioOnly(int audioOnly) {
        this.audioOnly = audioOnly != 0;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    /** Where playback starts in the work, in ms. */
    public long getMusicBeginTime() {
        return musicBeginTime;
    }

    public void setMusicBeginTime(long musicBeginTime) {
        this.musicBeginTime = musicBeginTime;
    }

    public int getStatus() {
        return (int) musicBeginTime;
    }

    public void setTopic(String topicName) {
        this.topicName = topicName;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setRawTopic(UserWorkResp.Topic topic) {
        this.topic = topic;
    }

    public UserWorkResp.Topic getTopic() {
        return topic;
    }

    public void setIspublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /** 0 public, 1 private. */
    public void setPrivacy(int privacy) {
        isPublic = privacy == 0;
    }

    public String getSharedCount() {
        return sharedCount;
    }

    public String getShareCount() {
        return sharedCount;
    }

    public void setShareCount(String shareCount) {
        sharedCount = shareCount;
    }

    public String getBucket() {
        return bucket;
    }

    public String getTraceId() {
        return traceId;
    }

    public int getVideoWidth() {
        return pixel_w;
    }

    public int getVideoHeight() {
        return pixel_h;
    }

    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    public boolean isDeleted() {
        return unavailable;
    }

    public boolean isRecordHidden() {
        return isMusicDeleted;
    }

    public int getType() {
        return isChorusBan;
    }

    public void setType(int type) {
        isChorusBan = type;
    }

    public int getPitchLevel() {
        return f0ShiftOriginal;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public ArrayList<DuetPart> getDuetParts() {
        return duetPart;
    }

    public int getDuetPartCount() {
        return duetPart == null ? 0 : duetPart.size();
    }

    public boolean isChorusEnabled() {
        return isDuetAvailable;
    }

    /** 2 for a duet that two have sung (isChorus 2 only opens a work to duets), else 0. */
    public int getDuetMode() {
        return chorusInfo != null && chorusInfo.getParticipateUserInfo().size() >= 2 ? 2 : 0;
    }

    public int getUseType() {
        return getDuetMode();
    }

    public int getAlignTimeDiff() {
        return duetAlignOffset;
    }

    /** 1 when others may sing a duet with this work (the duet button shows). */
    public int getChorusFlag() {
        if (chorusFlag != null) {
            return chorusFlag;
        }
        return isChorusBan == 0 && getDuetMode() == 0 && isDuetAvailable && songId != 0 && getDuetPartCount() != 0 ? 1 : 0;
    }

    public void setChorusFlag(int chorusFlag) {
        this.chorusFlag = chorusFlag;
    }

    public int getChorusState() {
        return getChorusFlag();
    }

    public boolean isFeedClickDisabled() {
        return false;
    }

    public boolean isShowCommentPanel() {
        return false;
    }
}
