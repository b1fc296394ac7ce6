package com.sl.whale.feeds.model;

/**
 * Feed条目描述.
 */
public class FeedItem {

    /**
     * *帖子Id
     **/
    public long feedId;

    /**
     * 帖子Key，用于判等
     **/
    public String feedKey;

    /**
     * 帖子标题
     **/
    public String title;

    /**
     * 时间戳
     **/
    public long timestamp;

    /**
     * 类型
     **/
    public int type = 0;

    /**
     * 状态
     **/
    public int status = 0;

    /**
     * 是否可见
     **/
    public boolean visible = true;

    /**
     * 帖子全文内容
     **/
    public String content;

    /**
     * 点赞数
     **/
    public long likeCount = 0;

    /**
     * 评论数
     **/
    public long commentCount = 0;

    /**
     * 播放数
     **/
    public long playCount = 0;

    /**
     * 分享数
     **/
    public long shareCount = 0;

    /**
     * 下载数
     **/
    public long downloadCount = 0;

    /**
     * 收藏数
     **/
    public long collectCount = 0;

    /**
     * 浏览量
     **/
    public long viewCount = 0;

    /**
     * 回复数
     **/
    public long replyCount = 0;

    public long favoriteCount = 0;

    /**
     * 是不是被用户选择了
     */
    public boolean selected = false;

    public Long loadingStartTime;

    public Long loadingEndTime;

    /**
     * The player's names for the fields above: the key, the media URL or path (title), the cover
     * (content), the duration (timestamp), the start position (status), the play start time
     * (likeCount), the time played (viewCount) and the loop count (downloadCount).
     */
    public String getVideoId() {
        return feedKey;
    }

    public String getVideoUrl() {
        return title;
    }

    public String getCoverUrl() {
        return content;
    }

    public Long getDuration() {
        return timestamp;
    }

    public void setDuration(Long duration) {
        timestamp = duration == null ? 0 : duration;
    }

    public int getStartPosition() {
        return status;
    }

    public long getPlayStartTime() {
        return likeCount;
    }

    public void setPlayStartTime(long time) {
        likeCount = time;
    }

    public long getPlayedTime() {
        return viewCount;
    }

    public void setPlayedTime(long time) {
        viewCount = time;
    }

    public long getLoopCount() {
        return downloadCount;
    }

    public void setLoopCount(long count) {
        downloadCount = count;
    }


    /**
     * Equality depends only on feedKey. Counts, title and the other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (obj instanceof FeedItem) {
            // Throws NullPointerException if this item's feedKey is null. A null feedKey on the
            // other item gives false.
            return ((FeedItem) obj).feedKey.equals(feedKey);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals. feedKey must be non-null before the item is put into a hash-based
        // collection.
        return feedKey.hashCode();
    }
}
