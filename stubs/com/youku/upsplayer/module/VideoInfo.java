package com.youku.upsplayer.module;

/**
 * Stand-in for the video-info client SDK: a whole video-info answer, read from its JSON.
 */
public class VideoInfo {
    public Video video;
    public Dvd dvd;
    public Controller controller;
    public Pay pay;
    public Fee fee;
    public Show show;
    public User user;
    public Trial trial;
    public Stream[] stream;
    public Master[] master;
    public AfterVideoInfo afterVideoStream;
    public PreVideoInfo preVideoStream;
    public PlayError error;
    public FirstSlice[] firstSlice;
    public Watermark[] watermarks;
    public VipPayInfo vip_pay_info;
    public SceneContent sceneContent;
    public Subtitle[] subtitles;
    public Ups ups;
    public Playlog playlog;

    public static class Subtitle {
        public String url;
        public String subtitle_lang;
    }

    public static class Ups {
        public String psid;
        public String ups_client_netip;
    }

    public static class Playlog {
        public String lastpoint;
    }

    public Video getVideo() {
        return video;
    }

    public Dvd getDvd() {
        return dvd;
    }

    public Controller getController() {
        return controller;
    }

    public Pay getPay() {
        return pay;
    }

    public Fee getFee() {
        return fee;
    }

    public Show getShow() {
        return show;
    }

    public User getUser() {
        return user;
    }

    public Trial getTrial() {
        return trial;
    }

    public Stream[] getStream() {
        return stream;
    }

    public Master[] getMaster() {
        return master;
    }

    public AfterVideoInfo getAfterVideoStream() {
        return afterVideoStream;
    }

    public void setAfterVideoStream(AfterVideoInfo afterVideoStream) {
        this.afterVideoStream = afterVideoStream;
    }

    public PreVideoInfo getPreVideoStream() {
        return preVideoStream;
    }

    public void setPreVideoStream(PreVideoInfo preVideoStream) {
        this.preVideoStream = preVideoStream;
    }

    public PlayError getError() {
        return error;
    }

    public FirstSlice[] getFirstSlice() {
        return firstSlice;
    }

    public Watermark[] getWatermarks() {
        return watermarks;
    }

    public VipPayInfo getVip_pay_info() {
        return vip_pay_info;
    }

    public void setVip_pay_info(VipPayInfo vip_pay_info) {
        this.vip_pay_info = vip_pay_info;
    }

    public SceneContent getSceneContent() {
        return sceneContent;
    }

    public Subtitle[] getSubtitles() {
        return subtitles;
    }

    public Ups getUps() {
        return ups;
    }

    public Playlog getPlaylog() {
        return playlog;
    }
}
