package androidx.core;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha;
        public static final int font = 2130903166;
        public static final int fontProviderAuthority = 2130903168;
        public static final int fontProviderCerts = 2130903169;
        public static final int fontProviderFetchStrategy = 2130903170;
        public static final int fontProviderFetchTimeout = 2130903171;
        public static final int fontProviderPackage = 2130903172;
        public static final int fontProviderQuery = 2130903173;
        public static final int fontStyle = 2130903174;
        public static final int fontVariationSettings = 2130903175;
        public static final int fontWeight = 2130903176;
        public static final int ttcIndex = 2130903319;

        private attr() {
        }

        static {
            alpha = 2130903079;
        }
    }

    public static final class color {
        public static final int notification_action_color_filter;
        public static final int notification_icon_bg_color = 2131034184;
        public static final int ripple_material_light = 2131034195;
        public static final int secondary_text_default_material_light = 2131034197;

        private color() {
        }

        static {
            notification_action_color_filter = 2131034183;
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099725;
        public static final int compat_button_inset_vertical_material = 2131099726;
        public static final int compat_button_padding_horizontal_material = 2131099727;
        public static final int compat_button_padding_vertical_material = 2131099728;
        public static final int compat_control_corner_material = 2131099729;
        public static final int compat_notification_large_icon_max_height;
        public static final int compat_notification_large_icon_max_width;
        public static final int notification_action_icon_size = 2131099741;
        public static final int notification_action_text_size = 2131099742;
        public static final int notification_big_circle_margin;
        public static final int notification_content_margin_start = 2131099744;
        public static final int notification_large_icon_height = 2131099745;
        public static final int notification_large_icon_width;
        public static final int notification_main_column_padding_top = 2131099747;
        public static final int notification_media_narrow_margin = 2131099748;
        public static final int notification_right_icon_size;
        public static final int notification_right_side_padding_top = 2131099750;
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_subtext_size;
        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;

        private dimen() {
        }

        static {
            compat_notification_large_icon_max_height = 2131099730;
            compat_notification_large_icon_max_width = 2131099731;
            notification_big_circle_margin = 2131099743;
            notification_large_icon_width = 2131099746;
            notification_right_icon_size = 2131099749;
            notification_small_icon_background_padding = 2131099751;
            notification_small_icon_size_as_large = 2131099752;
            notification_subtext_size = 2131099753;
            notification_top_pad = 2131099754;
            notification_top_pad_large_text = 2131099755;
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165334;
        public static final int notification_bg;
        public static final int notification_bg_low;
        public static final int notification_bg_low_normal = 2131165337;
        public static final int notification_bg_low_pressed = 2131165338;
        public static final int notification_bg_normal = 2131165339;
        public static final int notification_bg_normal_pressed = 2131165340;
        public static final int notification_icon_background;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;
        public static final int notification_tile_bg = 2131165344;
        public static final int notify_panel_notification_icon_bg = 2131165345;

        private drawable() {
        }

        static {
            notification_bg = 2131165335;
            notification_bg_low = 2131165336;
            notification_icon_background = 2131165341;
            notification_template_icon_bg = 2131165342;
            notification_template_icon_low_bg = 2131165343;
        }
    }

    public static final class id {
        public static final int accessibility_custom_action_0 = 2131165191;
        public static final int accessibility_custom_action_1 = 2131165192;
        public static final int accessibility_custom_action_2 = 2131165203;
        public static final int accessibility_custom_action_3 = 2131165214;
        public static final int accessibility_custom_action_4 = 2131165217;
        public static final int accessibility_custom_action_5 = 2131165218;
        public static final int accessibility_custom_action_6 = 2131165219;
        public static final int accessibility_custom_action_7 = 2131165220;
        public static final int accessibility_custom_action_8 = 2131165221;
        public static final int accessibility_custom_action_9 = 2131165222;
        public static final int accessibility_custom_action_10 = 2131165193;
        public static final int accessibility_custom_action_11 = 2131165194;
        public static final int accessibility_custom_action_12 = 2131165195;
        public static final int accessibility_custom_action_13 = 2131165196;
        public static final int accessibility_custom_action_14 = 2131165197;
        public static final int accessibility_custom_action_15 = 2131165198;
        public static final int accessibility_custom_action_16 = 2131165199;
        public static final int accessibility_custom_action_17 = 2131165200;
        public static final int accessibility_custom_action_18 = 2131165201;
        public static final int accessibility_custom_action_19 = 2131165202;
        public static final int accessibility_custom_action_20 = 2131165204;
        public static final int accessibility_custom_action_21 = 2131165205;
        public static final int accessibility_custom_action_22 = 2131165206;
        public static final int accessibility_custom_action_23 = 2131165207;
        public static final int accessibility_custom_action_24 = 2131165208;
        public static final int accessibility_custom_action_25 = 2131165209;
        public static final int accessibility_custom_action_26 = 2131165210;
        public static final int accessibility_custom_action_27 = 2131165211;
        public static final int accessibility_custom_action_28 = 2131165212;
        public static final int accessibility_custom_action_29 = 2131165213;
        public static final int accessibility_custom_action_30 = 2131165215;
        public static final int accessibility_custom_action_31 = 2131165216;
        public static final int action_container;
        public static final int action_divider;
        public static final int action_image;
        public static final int action_text;
        public static final int actions;
        public static final int async = 2131230838;
        public static final int blocking = 2131230844;
        public static final int chronometer;
        public static final int forever = 2131230900;
        public static final int icon;
        public static final int icon_group = 2131230910;
        public static final int info;
        public static final int italic = 2131230921;
        public static final int line1;
        public static final int line3;
        public static final int normal = 2131230960;
        public static final int notification_background;
        public static final int notification_main_column;
        public static final int notification_main_column_container;
        public static final int right_icon;
        public static final int right_side;
        public static final int tag_transition_group;
        public static final int tag_unhandled_key_event_manager;
        public static final int tag_unhandled_key_listeners;
        public static final int text;
        public static final int text2;
        public static final int time;
        public static final int title;

        private id() {
        }

        static {
            action_container = 2131230794;
            action_divider = 2131230796;
            action_image = 2131230797;
            action_text = 2131230803;
            actions = 2131230804;
            chronometer = 2131230862;
            icon = 2131230909;
            info = 2131230918;
            line1 = 2131230930;
            line3 = 2131230931;
            notification_background = 2131230963;
            notification_main_column = 2131230964;
            notification_main_column_container = 2131230965;
            right_icon = 2131230990;
            right_side = 2131230991;
            tag_transition_group = 2131231043;
            tag_unhandled_key_event_manager = 2131231044;
            tag_unhandled_key_listeners = 2131231045;
            text = 2131231047;
            text2 = 2131231048;
            time = 2131231053;
            title = 2131231055;
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum;

        private integer() {
        }

        static {
            status_bar_notification_info_maxnum = 2131296261;
        }
    }

    public static final class layout {
        public static final int notification_action;
        public static final int notification_action_tombstone;
        public static final int notification_template_custom_big;
        public static final int notification_template_icon_group = 2131361835;
        public static final int notification_template_part_chronometer = 2131361839;
        public static final int notification_template_part_time = 2131361840;

        private layout() {
        }

        static {
            notification_action = 2131361826;
            notification_action_tombstone = 2131361827;
            notification_template_custom_big = 2131361834;
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow;

        private string() {
        }

        static {
            status_bar_notification_info_overflow = 2131558702;
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624171;
        public static final int TextAppearance_Compat_Notification_Info = 2131624172;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624174;
        public static final int TextAppearance_Compat_Notification_Time = 2131624177;
        public static final int TextAppearance_Compat_Notification_Title = 2131624179;
        public static final int Widget_Compat_NotificationActionContainer = 2131624284;
        public static final int Widget_Compat_NotificationActionText = 2131624285;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha;
        public static final int ColorStateListItem_android_alpha;
        public static final int ColorStateListItem_android_color;
        public static final int FontFamilyFont_android_font;
        public static final int FontFamilyFont_android_fontStyle;
        public static final int FontFamilyFont_android_fontVariationSettings;
        public static final int FontFamilyFont_android_fontWeight;
        public static final int FontFamilyFont_android_ttcIndex;
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontVariationSettings;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamilyFont_ttcIndex;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;
        public static final int GradientColorItem_android_color;
        public static final int GradientColorItem_android_offset;
        public static final int GradientColor_android_centerColor;
        public static final int GradientColor_android_centerX;
        public static final int GradientColor_android_centerY;
        public static final int GradientColor_android_endColor;
        public static final int GradientColor_android_endX;
        public static final int GradientColor_android_endY;
        public static final int GradientColor_android_gradientRadius;
        public static final int GradientColor_android_startColor;
        public static final int GradientColor_android_startX;
        public static final int GradientColor_android_startY;
        public static final int GradientColor_android_tileMode;
        public static final int GradientColor_android_type;
        public static final int[] ColorStateListItem;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int[] GradientColor;
        public static final int[] GradientColorItem;

        private styleable() {
        }

        static {
            ColorStateListItem_alpha = 2;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_color = 0;
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
            GradientColor_android_centerColor = 7;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_endColor = 1;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_startColor = 0;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_tileMode = 6;
            GradientColor_android_type = 2;
            ColorStateListItem = new int[]{16843173, 16843551, 2130903079};
            FontFamily = new int[]{2130903168, 2130903169, 2130903170, 2130903171, 2130903172, 2130903173};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903166, 2130903174, 2130903175, 2130903176, 2130903319};
            GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            GradientColorItem = new int[]{16843173, 16844052};
        }
    }
}
