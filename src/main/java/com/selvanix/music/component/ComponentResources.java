package com.selvanix.music.component;

import com.sl.whale.R;

/**
 * The resources of the component views.
 */
public class ComponentResources {
    public static class Styleable {
        public static final int[] XiamiPlayIconView = R.styleable.XiamiPlayIconView;
        public static final int XiamiPlayIconView_play_icon_type = R.styleable.XiamiPlayIconView_play_icon_type;
    }

    public static class Drawable2 {
        public static final int icon_play = R.drawable.icon_play;
        public static final int icon_mv_play = R.drawable.icon_mv_play;
    }
}
