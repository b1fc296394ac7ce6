/*
 * Holds int constants for share and retry-button drawables in the nested Drawables class;
 * weibo_share_icon carries the same value as ShareIcons.Ids.weibo_share_icon.
 */
package com.alibaba.android.shareframework.plugin.weibo;

public final class ButtonIds {
    public final static class Drawables {
        public final static int weibo_share_icon = 0x7f0704c6;
        public final static int retry_btn_selector = 0x7f07045e;
        public final static int retry_btn_default = 0x7f07045c;
        public final static int retry_btn_press = 0x7f07045d;
        public final static int weibosdk_common_shadow_top = 0x7f0704c7;
        public final static int weibosdk_empty_failed = 0x7f0704c8;
    }
}
