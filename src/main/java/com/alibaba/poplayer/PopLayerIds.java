/*
 * Groups int constants into four nested classes by kind: views, drawables, animations and layouts,
 * with no logic of its own. Every field is a public static final int set from a literal, so it is
 * a compile-time constant that javac copies into each class that reads it. After a value changes,
 * every class that reads it must be recompiled, or it keeps the old number.
 */
package com.alibaba.poplayer;

public final class PopLayerIds {

    /**
     * View identifiers; some names are close to entries in LayoutIds, such as sando_container here
     * and pop_layer_sando_layer there, but the values differ, so a caller must read from the right
     * nested class.
     */
    public final static class ViewIds{
        public final static int tag = 0x7f080431;

        public final static int icon = 0x7f0801bc;

        public final static int btn_close = 0x7f08007b;

        public final static int sando_container = 0x7f0803a4;

        public final static int augmented = 0x7f08004d;
        public final static int poplayer_view_frame = 0x7f08034d;
        public final static int poplayer_view = 0x7f08034c;
        public final static int corner = 0x7f080107;
        public final static int poplayer_penetrate_webview_container_id = 0x7f080349;
        public final static int poplayer_sando_register_background_tag_id = 0x7f08034b;
        public final static int poplayer_console_selector_touch_interceptor_id = 0x7f080348;
        public final static int poplayer_augmentedview_record_tag_id = 0x7f080347;
        public final static int poplayer_augmentedview_keepalive_tag_id = 0x7f080346;

        public final static int mirror = 0x7f0802d8;

        public final static int status = 0x7f080414;

        public final static int content = 0x7f0800f1;

        public final static int description = 0x7f080120;

        public final static int body = 0x7f080067;
        public final static int terminal_output = 0x7f08043d;
        public final static int current_tag = 0x7f08010e;

        public final static int min_window = 0x7f0802d4;
        public final static int close_window = 0x7f0800d3;
        public final static int max_window = 0x7f0802c0;
        public final static int poplayer_renderengine_id = 0x7f08034a;
        public final static int ll_console_windowbar = 0x7f080296;
        public final static int title = 0x7f080459;
        public final static int window_icon = 0x7f080536;
    }

    public final static class DrawableIds{
        public final static int poplayer_close_btn = 0x7f07044c;
        public final static int border = 0x7f07007b;
        public final static int border_focused = 0x7f07007c;
        public final static int poplayer_console_bar_icon = 0x7f07044d;
        public final static int poplayer_console_drop_corner = 0x7f07044e;
    }

    /**
     * console_show and console_hide hold different values, so a caller gets the show or hide
     * animation by picking the matching field.
     */
    public static final class AnimIds {
        public final static int console_show = 0x7f01000d;
        public final static int console_hide = 0x7f01000c;
    }

    /**
     * Layout constants; pop_layer_container and pop_layer_sando_layer are distinct from the view
     * constants of similar names in ViewIds.
     */
    public static final class LayoutIds {
        public final static int pop_layer_sando_layer = 0x7f0a00f6;

        public final static int pop_layer_container = 0x7f0a00f5;
        public final static int console_window_bar = 0x7f0a00a7;
        public final static int console_textview = 0x7f0a00a6;
        public final static int console_choose_log_tag = 0x7f0a00a4;
        public final static int console_drop_down_list_item = 0x7f0a00a5;
        
    }
}
