/*
 * Describes one playable stream of a video: its duration, type string, logo flag, H.265 flag,
 * optional extension data, and either a single m3u8 URL or a list of CDN segments. Each
 * constructor fills only one of the two address forms and leaves the other null, so a reader has
 * to check which one is present. Every field except title is set in a constructor and only read
 * afterwards.
 */
package com.youku.playerservice.data;

import com.youku.upsplayer.module.StreamExt;

import java.util.List;

/**
 * 代表一个视频地址信息
 *
 */
public class Stream {

    /**
     * One CDN segment of a segmented stream, pairing its URL with its duration in milliseconds;
     * both values are fixed at construction.
     */
    public static class Seg {
        /**
         * 截止至此段时所播放的时间，不包含前面所有分段
         */
        private long total_milliseconds_video;
        /**
         * vod cdn地址
         */
        private String cdn_url;

        public Seg(long total_milliseconds_video, String cdn_url) {
            this.total_milliseconds_video = total_milliseconds_video;
            this.cdn_url = cdn_url;
        }

        public String getCdnUrl() {
            return cdn_url;
        }

        public long getTotalMillisecondsVideo() {
            return total_milliseconds_video;
        }

        @Override
        public String toString() {
            return "Seg{" +
                    "total_milliseconds_video=" + total_milliseconds_video +
                    ", cdn_url='" + cdn_url + '\'' +
                    '}';
        }
    }


    /**
     * 播放时间，毫秒为单位
     */
    private long milliseconds_video;
    /**
     * 视频流类型，如{"3gphd"、"flv"、"hd2"、"hd3"、"mp4"、"hd4hdr"...}
     */
    private String stream_type;
    /**
     * 视频流分段信息
     */
    private List<Seg> segs;
    /**
     * logo
     * 1是有，0是没有
     */
    private String logo;
    /**
     * m3u8地址
     */
    private String m3u8_url;

    /**
     * 是否是H265编码
     */
    private boolean isH265;
    /**
     * 扩展信息
     */
    private StreamExt stream_ext;

    /**
     * The five-argument forms delegate to the six-argument ones with a null StreamExt, so
     * getStreamExt returns null for streams built through them.
     */
    public Stream(long milliseconds_video, String stream_type, String logo, String m3u8_url, boolean isH265) {
        this(milliseconds_video, stream_type, logo, m3u8_url, isH265, null);
    }

    public Stream(long milliseconds_video, String stream_type, String logo, List<Seg> segs, boolean isH265) {
        this(milliseconds_video, stream_type, logo, segs, isH265, null);
    }

    public Stream(long milliseconds_video, String stream_type, String logo, String m3u8_url, boolean isH265, StreamExt extInfo) {
        this.milliseconds_video = milliseconds_video;
        this.stream_type = stream_type;
        this.logo = logo;
        this.m3u8_url = m3u8_url;
        this.isH265 = isH265;
        this.stream_ext = extInfo;
    }
    /**
     * The segment list is stored by reference, so later changes to the caller's list show through
     * getSegs.
     */
    public Stream(long milliseconds_video, String stream_type, String logo, List<Seg> segs, boolean isH265, StreamExt extInfo) {
        this.milliseconds_video = milliseconds_video;
        this.stream_type = stream_type;
        this.logo = logo;
        this.segs = segs;
        this.isH265 = isH265;
        this.stream_ext = extInfo;
    }

    /**
     * 播放时间
     *
     * @return
     */
    public long getMillisecondsDuration() {
        // Returns the duration exactly as passed in; it is not recomputed from the segments.
        return milliseconds_video;
    }

    /**
     * 获取m3u8地址
     *
     * @return
     */
    public String getM3u8Url() {
        return m3u8_url;
    }

    /**
     * 获取视频流分段信息
     *
     * @return
     */
    public List<Seg> getSegs() {
        return segs;
    }

    /**
     * 获取LOGO信息
     *
     * @return
     */
    public String getLogo() {
        return logo;
    }

    /**
     * 获取扩展信息stream_ext
     * @return
     */
    public StreamExt getStreamExt() {
        return stream_ext;
    }

    /**
     * 视频流类型，如{"3gphd"、"flv"、"hd2"、"hd3"、"mp4"、"hd4hdr"...}
     *
     * @return
     */
    public String getStreamType() {
        return stream_type;
    }

    /**
     * 视频流H265状态
     *
     * @return
     */
    public boolean isH265() {
        return isH265;
    }

    @Override
    public String toString() {
        // isH265 and title are left out of this text.
        return "Stream{" +
                "milliseconds_video=" + milliseconds_video +
                ", stream_type='" + stream_type + '\'' +
                ", segs=" + segs +
                ", logo='" + logo + '\'' +
                ", m3u8_url=" + m3u8_url +
                ", stream_ext=" + stream_ext +
                '}';
    }

    /**
     * 标题
     */
    public String title;
}
