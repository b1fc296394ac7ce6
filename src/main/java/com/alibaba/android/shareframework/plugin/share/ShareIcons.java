/*
 * Holds five int constants for share icons in the nested Ids class; as compile-time constants they
 * are inlined wherever they are read.
 */
package com.alibaba.android.shareframework.plugin.share;

public final class ShareIcons {
    public final static class Ids {
        public final static int qzone_share_icon = 0x7f070457;
        public final static int sms_share_icon = 0x7f0704b2;
        public final static int tx_weibo_share_icon = 0x7f0704b8;
        public final static int weibo_share_icon = 0x7f0704c6;
        public final static int copy_share_icon = 0x7f070097;
    }
}
