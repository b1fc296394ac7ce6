package com.youku.upsplayer.request;

/**
 * Stand-in for the video-info client SDK: the parameters of one video-info request.
 */
public class PlayVideoInfo {
    public String vid;
    public String vids;
    public String showid;
    public String qxd;
    public String ccode;
    public String client_ip;
    public String client_ts;
    public String utid;
    public String h265;
    public String hls;
    public String network;
    public String psid;
    public String password;
    public String src;
    public String show_videoseq;
    public String point;
    public String audiolang;
    public String media_type;
    public String play_ability;
    public String tq;
    public String brand;
    public String os_ver;
    public String app_ver;
    public String mac;
    public String yktk;
    public String stoken;
    public String ptoken;
    public String encryptR_client;
    public String key_index;
    public String drm_type;
    public String d_type;
    public String plic_source;
    public String censor;
    public String decode_ability;
    public String language;
    public int upsInterfaceVersion;
    public boolean compress;
}
