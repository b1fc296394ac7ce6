package com.youku.playerservice;

/**
 * The value of an error interceptor chain: the media player's what, extra, msg and object.
 */
public class ErrorParam {
    public final int what;
    public final int extra;
    public final int msg;
    public final Object obj;

    public ErrorParam(int what, int extra, int msg, Object obj) {
        this.what = what;
        this.extra = extra;
        this.msg = msg;
        this.obj = obj;
    }
}
