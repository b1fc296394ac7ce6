package com.youku.playerservice.data;

import java.util.List;

/**
 * What the video-info service says of paying for a video: whether it plays, its price and trial.
 */
public class PayInfo {
    public String play;
    public String oriprice;
    public String duration;
    public List<String> payType;
    public String showid;
    public String showname;
    public int paid;
    public String vip;
    public Trial trail;

    public static class Trial {
        public String type;
        public int time;
        public int episodes;
        public String trialStr;
    }
}
