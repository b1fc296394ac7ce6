/*
 * Holds two int constants for WeChat share icons, grouped in the nested Drawables class.
 */
package com.alibaba.android.shareframework.plugin.wechat;

public final class WechatIds {
    public final static class Drawables {
        public final static int wechat_share_icon = 0x7f0704c4;
        public final static int wechat_timeline_share_icon = 0x7f0704c5;
    }
}
