package com.sl.whale.usertrack;

import android.util.Pair;

/**
 * The tracked pages, each a pair of its page name and its node name.
 */
public final class PageNameRegistry {

    public static final class NodeB {
        public static final Pair<String, String> WHALE_SING = Pair.create("唱歌页", "whale_sing");
        public static final Pair<String, String> WHALE_DUET = Pair.create("合唱页", "whale_duet");
        public static final Pair<String, String> WHALE_PUBLISH = Pair.create("作品发布页", "whale_publish");
        public static final Pair<String, String> WHALE_DISCOVER = Pair.create("发现页", "whale_discover");
        public static final Pair<String, String> WHALE_CHOOSE_SONG_CHOOSED = Pair.create("选歌页_已点", "whale_choose_song_choosed");
        public static final Pair<String, String> WHALE_CHOOSE_SONG_HOT = Pair.create("选歌页_热门页", "whale_choose_song_hot");
        public static final Pair<String, String> WHALE_CHOOSE_SONG_RECOMMEND = Pair.create("选歌页_推荐页", "whale_choose_song_recommend");
        public static final Pair<String, String> WHALE_SEARCH_RESULT = Pair.create("搜索结果页", "whale_search_result");
        public static final Pair<String, String> WHALE_SEARCH_SONG_RESULT = Pair.create("搜索结果页_歌曲", "whale_search_song_result");
        public static final Pair<String, String> WHALE_SEARCH_TOPIC_RESULT = Pair.create("搜索结果页_话题", "whale_search_topic_result");
    }

    public static final class WhalePageNodes {
        public static final Pair<String, String> WHALE_FEED = Pair.create("视频播放页", "whale_feed");
        public static final Pair<String, String> WHALE_FEED_SHARE = Pair.create("视频播放页_分享", "whale_feed_share");
        public static final Pair<String, String> WHALE_SING_COMPLETE = Pair.create("唱歌完成页", "whale_sing_complete");
        public static final Pair<String, String> WHALE_SING_COMPLETE_PANEL_CLOSE = Pair.create("唱歌完成页_关闭面板", "whale_sing_complete_panel_close");
        public static final Pair<String, String> WHALE_USER_CENTER = Pair.create("个人主页", "whale_user_center");
        public static final Pair<String, String> WHALE_SEARCH_PRODUCT_RESULT = Pair.create("搜索结果页_作品", "whale_search_product_result");
        public static final Pair<String, String> WHALE_SEARCH_USER_RESULT = Pair.create("搜索结果页_用户", "whale_search_user_result");
    }

    public static final class PageNodes {
        public static final Pair<String, String> USER_AGREEMENT = Pair.create("用户协议", "user_agreement");
        public static final Pair<String, String> PRIVACY_POLICY = Pair.create("隐私政策", "privacy_policy");
        public static final Pair<String, String> COMMUNITY_CONVENTION = Pair.create("社区公约", "community_convention");
        public static final Pair<String, String> COPYRIGHT_COMPLAINT_GUIDE = Pair.create("版权投诉指引", "copyright_complaint_guide");
        public static final Pair<String, String> ORIGINAL_UPLOAD_GUIDE = Pair.create("原创上传指引", "original_upload_guide");
    }
}
