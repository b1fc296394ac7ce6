package com.youku.uplayer;

/**
 * Stand-in for the native player's error report. The native engine describes a network error in
 * a text of its own; the stand-in engine reports none, so every field stays empty.
 */
public class PlayerErrorMsg {
    public String IP;
    public String URL;
    public String via;
    public String connList;
    public String KTime;
    public String CDNTime;

    public static PlayerErrorMsg creat(String msg) {
        return new PlayerErrorMsg();
    }
}
