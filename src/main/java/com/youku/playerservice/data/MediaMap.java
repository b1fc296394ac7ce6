package com.youku.playerservice.data;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.youku.playerservice.constants.VideoQuality;

import java.util.HashMap;
import java.util.Map;

/**
 * The video-info service's stream types and what each is to the player: its quality, codec and
 * picture kind.
 */
public class MediaMap {

    public static class MediaFormat {
        public final String streamType;
        public final int format;
        public final boolean h265;
        public final boolean hdr;
        public final boolean hfr;
        public final boolean pwhdr;
        public final int vrType;

        MediaFormat(String streamType, int format, boolean h265, boolean hdr) {
            this.streamType = streamType;
            this.format = format;
            this.h265 = h265;
            this.hdr = hdr;
            this.hfr = false;
            this.pwhdr = false;
            this.vrType = 0;
        }
    }

    private static final Map<String, MediaFormat> MEDIA = new HashMap<String, MediaFormat>();

    private static void put(String streamType, int format, boolean h265, boolean hdr) {
        MEDIA.put(streamType, new MediaFormat(streamType, format, h265, hdr));
    }

    static {
        put("3gphd", VideoQuality.VIDEO_QUALITY_3GPHD, false, false);
        put("flvhd", VideoQuality.VIDEO_QUALITY_SD, false, false);
        put("mp4hd", VideoQuality.VIDEO_QUALITY_HD, false, false);
        put("mp4hd2", VideoQuality.VIDEO_QUALITY_HD2, false, false);
        put("mp4hd3", VideoQuality.VIDEO_QUALITY_HD3, false, false);
        put("mp5hd", VideoQuality.VIDEO_QUALITY_SD, true, false);
        put("mp5hd2", VideoQuality.VIDEO_QUALITY_HD, true, false);
        put("mp5hd3", VideoQuality.VIDEO_QUALITY_HD2, true, false);
        put("audio", VideoQuality.VIDEO_QUALITY_SOUND, false, false);
        put("mp4hd3v2sdr_dolby", VideoQuality.VIDEO_QUALITY_DOLBY, false, false);
        put("mp4hd3v2sdr_atmos", VideoQuality.VIDEO_QUALITY_DOLBY, false, false);
        put("mp5hd3v2hdr_dolby", VideoQuality.VIDEO_QUALITY_DOLBY, true, true);
        put("mp5hd3v2hdr_atmos", VideoQuality.VIDEO_QUALITY_DOLBY, true, true);
        put("mp5hd3v2vision_dolby", VideoQuality.VIDEO_QUALITY_DOLBY, true, true);
        put("mp5hd3v2vision_atmos", VideoQuality.VIDEO_QUALITY_DOLBY, true, true);
    }

    /**
     * Null for a stream type the player doesn't know.
     */
    public static MediaFormat getMedia(String streamType) {
        return MEDIA.get(streamType);
    }

    public static MediaFormat getMediaH264(String streamType) {
        MediaFormat media = MEDIA.get(streamType);
        return media != null && !media.h265 ? media : null;
    }

    /**
     * Whether the device has an H.265 decoder.
     */
    public static boolean supporth265() {
        return hasDecoder("video/hevc");
    }

    /**
     * The Dolby stream types the device can decode (it needs an E-AC-3 decoder), comma separated.
     */
    public static String getDolbyStreamType() {
        if (!hasDecoder("audio/eac3")) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (MediaFormat media : MEDIA.values()) {
            if (media.format == VideoQuality.VIDEO_QUALITY_DOLBY && (!media.h265 || supporth265())) {
                sb.append(sb.length() == 0 ? "" : ",").append(media.streamType);
            }
        }
        return sb.toString();
    }

    private static boolean hasDecoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
