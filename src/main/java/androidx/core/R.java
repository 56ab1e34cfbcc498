package androidx.core;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int alpha = 2130903089;
        public static final int font = 2130903232;
        public static final int fontProviderAuthority = 2130903234;
        public static final int fontProviderCerts = 2130903235;
        public static final int fontProviderFetchStrategy = 2130903236;
        public static final int fontProviderFetchTimeout = 2130903237;
        public static final int fontProviderPackage = 2130903238;
        public static final int fontProviderQuery = 2130903239;
        public static final int fontStyle = 2130903240;
        public static final int fontVariationSettings = 2130903241;
        public static final int fontWeight = 2130903242;
        public static final int ttcIndex = 2130903581;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 2131034238;
        public static final int notification_icon_bg_color = 2131034239;
        public static final int ripple_material_light = 2131034252;
        public static final int secondary_text_default_material_light = 2131034254;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2131099725;
        public static final int compat_button_inset_vertical_material = 2131099726;
        public static final int compat_button_padding_horizontal_material = 2131099727;
        public static final int compat_button_padding_vertical_material = 2131099728;
        public static final int compat_control_corner_material = 2131099729;
        public static final int compat_notification_large_icon_max_height = 2131099730;
        public static final int compat_notification_large_icon_max_width = 2131099731;
        public static final int notification_action_icon_size = 2131100009;
        public static final int notification_action_text_size = 2131100010;
        public static final int notification_big_circle_margin = 2131100011;
        public static final int notification_content_margin_start = 2131100012;
        public static final int notification_large_icon_height = 2131100013;
        public static final int notification_large_icon_width = 2131100014;
        public static final int notification_main_column_padding_top = 2131100015;
        public static final int notification_media_narrow_margin = 2131100016;
        public static final int notification_right_icon_size = 2131100017;
        public static final int notification_right_side_padding_top = 2131100018;
        public static final int notification_small_icon_background_padding = 2131100019;
        public static final int notification_small_icon_size_as_large = 2131100020;
        public static final int notification_subtext_size = 2131100021;
        public static final int notification_top_pad = 2131100022;
        public static final int notification_top_pad_large_text = 2131100023;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 2131165363;
        public static final int notification_bg = 2131165364;
        public static final int notification_bg_low = 2131165365;
        public static final int notification_bg_low_normal = 2131165366;
        public static final int notification_bg_low_pressed = 2131165367;
        public static final int notification_bg_normal = 2131165368;
        public static final int notification_bg_normal_pressed = 2131165369;
        public static final int notification_icon_background = 2131165370;
        public static final int notification_template_icon_bg = 2131165371;
        public static final int notification_template_icon_low_bg = 2131165372;
        public static final int notification_tile_bg = 2131165373;
        public static final int notify_panel_notification_icon_bg = 2131165374;
    }

    public static final class id {
        private id() {}

        public static final int action_container = 2131296276;
        public static final int action_divider = 2131296278;
        public static final int action_image = 2131296282;
        public static final int action_text = 2131296288;
        public static final int actions = 2131296289;
        public static final int async = 2131296296;
        public static final int blocking = 2131296305;
        public static final int chronometer = 2131296330;
        public static final int forever = 2131296410;
        public static final int icon = 2131296441;
        public static final int icon_group = 2131296443;
        public static final int info = 2131296446;
        public static final int italic = 2131296452;
        public static final int line1 = 2131296488;
        public static final int line3 = 2131296489;
        public static final int normal = 2131296517;
        public static final int notification_background = 2131296518;
        public static final int notification_main_column = 2131296519;
        public static final int notification_main_column_container = 2131296520;
        public static final int right_icon = 2131296538;
        public static final int right_side = 2131296539;
        public static final int tag_transition_group = 2131296586;
        public static final int tag_unhandled_key_event_manager = 2131296587;
        public static final int tag_unhandled_key_listeners = 2131296588;
        public static final int text = 2131296589;
        public static final int text2 = 2131296590;
        public static final int time = 2131296595;
        public static final int title = 2131296596;
    }

    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 2131361834;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 2131427434;
        public static final int notification_action_tombstone = 2131427435;
        public static final int notification_template_custom_big = 2131427442;
        public static final int notification_template_icon_group = 2131427443;
        public static final int notification_template_part_chronometer = 2131427447;
        public static final int notification_template_part_time = 2131427448;
    }

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 2131558549;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131624224;
        public static final int TextAppearance_Compat_Notification_Info = 2131624225;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624227;
        public static final int TextAppearance_Compat_Notification_Time = 2131624230;
        public static final int TextAppearance_Compat_Notification_Title = 2131624232;
        public static final int Widget_Compat_NotificationActionContainer = 2131624373;
        public static final int Widget_Compat_NotificationActionText = 2131624374;
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = new int[] {
            16843173, 16843551, 2130903089
        };
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = new int[] {
            2130903234, 2130903235, 2130903236, 2130903237, 2130903238,
            2130903239
        };
        public static final int[] FontFamilyFont = new int[] {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130903232,
            2130903240, 2130903241, 2130903242, 2130903581
        };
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
        public static final int[] GradientColor = new int[] {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
            16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };
        public static final int[] GradientColorItem = new int[] { 16843173, 16844052 };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {}
    }
}
