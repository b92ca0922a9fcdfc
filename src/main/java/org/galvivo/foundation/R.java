package org.galvivo.foundation;

public final class R {
	private R() {}

	public static final class attr {
		public static final int font = 2130968882;
		public static final int fontProviderAuthority = 2130968884;
		public static final int fontProviderCerts = 2130968885;
		public static final int fontProviderFetchStrategy = 2130968886;
		public static final int fontProviderFetchTimeout = 2130968887;
		public static final int fontProviderPackage = 2130968888;
		public static final int fontProviderQuery = 2130968889;
		public static final int fontStyle = 2130968891;
		public static final int fontWeight = 2130968893;
		private attr() {}
	}
	public static final class bool {
		public static final int abc_action_bar_embed_tabs = 2131034112;
		private bool() {}
	}
	public static final class color {
		public static final int notification_action_color_filter = 2131099857;
		public static final int notification_icon_bg_color = 2131099858;
		public static final int ripple_material_light = 2131099870;
		public static final int secondary_text_default_material_light = 2131099872;
		private color() {}
	}
	public static final class dimen {
		public static final int compat_button_inset_horizontal_material = 2131165311;
		public static final int compat_button_inset_vertical_material = 2131165312;
		public static final int compat_button_padding_horizontal_material = 2131165313;
		public static final int compat_button_padding_vertical_material = 2131165314;
		public static final int compat_control_corner_material = 2131165315;
		public static final int notification_action_icon_size = 2131165440;
		public static final int notification_action_text_size = 2131165441;
		public static final int notification_big_circle_margin = 2131165442;
		public static final int notification_content_margin_start = 2131165443;
		public static final int notification_large_icon_height = 2131165444;
		public static final int notification_large_icon_width = 2131165445;
		public static final int notification_main_column_padding_top = 2131165446;
		public static final int notification_media_narrow_margin = 2131165447;
		public static final int notification_right_icon_size = 2131165448;
		public static final int notification_right_side_padding_top = 2131165449;
		public static final int notification_small_icon_background_padding = 2131165450;
		public static final int notification_small_icon_size_as_large = 2131165451;
		public static final int notification_subtext_size = 2131165452;
		public static final int notification_top_pad = 2131165453;
		public static final int notification_top_pad_large_text = 2131165454;
		private dimen() {}
	}
	public static final class drawable {
		public static final int notification_action_background = 2131231271;
		public static final int notification_bg = 2131231272;
		public static final int notification_bg_low = 2131231273;
		public static final int notification_bg_low_normal = 2131231274;
		public static final int notification_bg_low_pressed = 2131231275;
		public static final int notification_bg_normal = 2131231276;
		public static final int notification_bg_normal_pressed = 2131231277;
		public static final int notification_icon_background = 2131231278;
		public static final int notification_template_icon_bg = 2131231279;
		public static final int notification_template_icon_low_bg = 2131231280;
		public static final int notification_tile_bg = 2131231281;
		public static final int notify_panel_notification_icon_bg = 2131231283;
		private drawable() {}
	}
	public static final class id {
		public static final int action_container = 2131361855;
		public static final int action_divider = 2131361857;
		public static final int action_image = 2131361858;
		public static final int action_text = 2131361865;
		public static final int actions = 2131361866;
		public static final int async = 2131361950;
		public static final int blocking = 2131361966;
		public static final int chronometer = 2131361991;
		public static final int forever = 2131362096;
		public static final int icon = 2131362198;
		public static final int icon_group = 2131362200;
		public static final int info = 2131362211;
		public static final int italic = 2131362227;
		public static final int line1 = 2131362237;
		public static final int line3 = 2131362238;
		public static final int normal = 2131362454;
		public static final int notification_background = 2131362456;
		public static final int notification_main_column = 2131362457;
		public static final int notification_main_column_container = 2131362458;
		public static final int right_icon = 2131362502;
		public static final int right_side = 2131362503;
		public static final int text = 2131362584;
		public static final int text2 = 2131362585;
		public static final int time = 2131362591;
		public static final int title = 2131362593;
		private id() {}
	}
	public static final class integer {
		public static final int status_bar_notification_info_maxnum = 2131427341;
		private integer() {}
	}
	public static final class layout {
		public static final int notification_action = 2131558553;
		public static final int notification_action_tombstone = 2131558554;
		public static final int notification_template_custom_big = 2131558561;
		public static final int notification_template_icon_group = 2131558562;
		public static final int notification_template_part_chronometer = 2131558566;
		public static final int notification_template_part_time = 2131558567;
		private layout() {}
	}
	public static final class string {
		public static final int app_name = 2131886179;
		public static final int cancel = 2131886201;
		public static final int no = 2131886374;
		public static final int ok = 2131886387;
		public static final int status_bar_notification_info_overflow = 2131886403;
		public static final int yes = 2131886560;
		private string() {}
	}
	public static final class style {
		public static final int TextAppearance_Compat_Notification = 2131951960;
		public static final int TextAppearance_Compat_Notification_Info = 2131951961;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131951963;
		public static final int TextAppearance_Compat_Notification_Time = 2131951966;
		public static final int TextAppearance_Compat_Notification_Title = 2131951968;
		public static final int Widget_Compat_NotificationActionContainer = 2131952081;
		public static final int Widget_Compat_NotificationActionText = 2131952082;
		private style() {}
	}
	public static final class styleable {
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontVariationSettings = 4;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_ttcIndex = 3;
		public static final int FontFamilyFont_font = 5;
		public static final int FontFamilyFont_fontStyle = 6;
		public static final int FontFamilyFont_fontVariationSettings = 7;
		public static final int FontFamilyFont_fontWeight = 8;
		public static final int FontFamilyFont_ttcIndex = 9;
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		public static final int FontFamily_fontProviderSystemFontFamily = 6;
		public static final int[] FontFamily = { 2130968884, 2130968885, 2130968886, 2130968887, 2130968888,
				2130968889, 2130968890 };
		public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144,
				2130968882, 2130968891, 2130968892, 2130968893, 2130969304 };
		private styleable() {}
	}
	public static final class xml {
		public static final int shared_paths = 2132082695;
		private xml() {}
	}
}
