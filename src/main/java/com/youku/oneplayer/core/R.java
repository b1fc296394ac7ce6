package com.youku.oneplayer.core;

public final class R {
	public static final class color {
		public static final int alpha_60_white = 2131034193;
		public static final int corner_subscribe_default_color = 2131034279;
		public static final int subtitle_font_color = 2131034478;
		public static final int transparent = 2131034496;
		public static final int watermark_border_text = 2131034537;
		public static final int watermark_register_num_border_text = 2131034538;
		public static final int white = 2131034565;
	}
	public static final class dimen {
		public static final int exclusive_water_mark_height = 2131099856;
		public static final int exclusive_water_mark_width = 2131099857;
		public static final int font_size_second_full_big = 2131099862;
		public static final int font_size_second_full_medium = 2131099863;
		public static final int font_size_second_full_small = 2131099864;
		public static final int font_size_second_window = 2131099865;
		public static final int font_size_single_full_big = 2131099866;
		public static final int font_size_single_full_medium = 2131099867;
		public static final int font_size_single_full_small = 2131099868;
		public static final int font_size_single_window = 2131099869;
		public static final int full_func_view_fragment_layout_width = 2131099870;
		public static final int full_func_view_list_item_height = 2131099871;
		public static final int full_func_view_list_item_text_size = 2131099872;
		public static final int license_num_margin_bottom_h = 2131099932;
		public static final int license_num_margin_bottom_v = 2131099933;
		public static final int margin_bottom_second_subtitle_full = 2131099961;
		public static final int margin_bottom_second_subtitle_full_movie = 2131099962;
		public static final int margin_bottom_second_subtitle_window = 2131099963;
		public static final int margin_bottom_second_subtitle_window_movie = 2131099964;
		public static final int margin_bottom_single_subtitle_full = 2131099965;
		public static final int margin_bottom_single_subtitle_full_big = 2131099966;
		public static final int margin_bottom_single_subtitle_full_medium = 2131099967;
		public static final int margin_bottom_single_subtitle_full_small = 2131099968;
		public static final int margin_bottom_single_subtitle_window = 2131099969;
		public static final int margin_bottom_single_subtitle_window_movie = 2131099970;
		public static final int register_num_margin_right = 2131100010;
		public static final int register_num_stroke_widht = 2131100011;
		public static final int register_num_textsize = 2131100012;
		public static final int second_subtitle_width_full = 2131100014;
		public static final int second_subtitle_width_window = 2131100015;
		public static final int single_subtitle_width_full = 2131100016;
		public static final int single_subtitle_width_window = 2131100017;
		public static final int subtitle_font_margin_bottom = 2131100031;
		public static final int subtitle_font_padding = 2131100032;
		public static final int subtitle_font_size = 2131100033;
		public static final int subtitle_font_size_for_english = 2131100034;
		public static final int subtitle_stroke_width = 2131100035;
		public static final int water_mark_height = 2131100077;
		public static final int water_mark_margin_right = 2131100078;
		public static final int water_mark_margin_top = 2131100079;
		public static final int water_mark_width = 2131100080;
	}
	public static final class drawable {
		public static final int exclusive_water_mark = 2131165358;
		public static final int ic_launcher = 2131165375;
		public static final int play_water_mark = 2131166283;
	}
	public static final class id {
		public static final int exclusive_water_mark = 2131231059;
		public static final int license_num = 2131231339;
		public static final int subtitle_first = 2131231780;
		public static final int subtitle_second = 2131231783;
		public static final int subtitle_single = 2131231784;
		public static final int water_mark = 2131231943;
		public static final int youku_register_num = 2131232090;
	}
	public static final class layout {
		public static final int layer_frame_layout = 2131362006;
		public static final int layer_relative_layout = 2131362007;
		public static final int player_plugin_watermark = 2131362035;
		public static final int player_subtitle_layout = 2131362036;
	}
	public static final class raw {
		public static final int default_layer_config = 2131492864;
	}
	public static final class string {
		public static final int app_name = 2131558434;
	}
	public static final class style {
		public static final int AppBaseTheme = 2131623943;
		public static final int AppTheme = 2131623944;
	}

}
