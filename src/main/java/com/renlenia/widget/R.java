package com.renlenia.widget;

public final class R {
    private R() { }

    public static final class string {
        public static int app_name = 2131296257;
        public static int widget_description = 2131296270;
        public static int widget_label = 2131296271;
        public static int widget_title_desc = 2131296273;
        public static int widget_subtitle_desc = 2131296272;
        public static int guide_title = 2131296268;
        public static int guide_body = 2131296265;
        public static int guide_btn_done = 2131296266;
        public static int guide_btn_whitelist = 2131296267;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() { }
    }

    public static final class drawable {
        public static int bg_widget = 2131034133;
        public static int bg_row_panel = 2131034127;
        public static int bg_badge = 2131034112;
        public static int bg_input_panel = 2131034119;
        public static int bg_panel = 2131034126;
        public static int dot_active = 2131034134;
        public static int dot_inactive = 2131034135;
        public static int ic_app_icon = 2131034136;
        public static int ic_battery = 2131034137;
        public static int ic_refresh = 2131034144;
        public static int ic_science = 2131034145;
        public static int ic_widget = 2131034146;
        public static int widget_preview = 2131034160;

        public static int bg_page_default = 2131034123;
        public static int bg_page_aurora_purple = 2131034121;
        public static int bg_page_aurora_blue = 2131034120;
        public static int bg_page_aurora_sunset = 2131034122;
        public static int bg_page_gold = 2131034124;
        public static int bg_page_leather = 2131034125;

        public static int bg_card_default = 2131034116;
        public static int bg_card_aurora_purple = 2131034114;
        public static int bg_card_aurora_blue = 2131034113;
        public static int bg_card_aurora_sunset = 2131034115;
        public static int bg_card_gold = 2131034117;
        public static int bg_card_leather = 2131034118;
        public static int bg_theme_aurora_purple = 2131034129;
        public static int bg_theme_aurora_blue = 2131034128;
        public static int bg_theme_aurora_sunset = 2131034130;
        public static int bg_theme_gold = 2131034131;
        public static int bg_theme_leather = 2131034132;

        private drawable() { }
    }

    public static final class color {
        public static int widget_bg = 2130903105;
        public static int widget_text_free = 2130903110;
        public static int widget_text_restricted = 2130903112;
        public static int widget_text_primary = 2130903111;
        public static int widget_text_secondary = 2130903113;
        public static int widget_text_dimmed = 2130903109;
        public static int widget_dot_active = 2130903106;
        public static int widget_dot_inactive = 2130903107;
        public static int widget_error = 2130903108;
        public static int week_mask_bg = 2130903104;

        // Theme colors
        public static int page_bg_default = 2130903052;
        public static int card_bg_default = 2130903049;
        public static int btn_unlock_text = 2130903046;
        public static int theme_aurora_purple_page_bg = 2130903070;
        public static int theme_aurora_purple_card_bg = 2130903066;
        public static int theme_aurora_purple_accent = 2130903064;
        public static int theme_aurora_purple_title = 2130903073;
        public static int theme_aurora_purple_sub = 2130903072;
        public static int theme_aurora_purple_body = 2130903065;
        public static int theme_aurora_purple_dot_on = 2130903068;
        public static int theme_aurora_purple_dot_off = 2130903067;
        public static int theme_aurora_purple_free = 2130903069;
        public static int theme_aurora_purple_restricted = 2130903071;
        public static int theme_aurora_blue_page_bg = 2130903060;
        public static int theme_aurora_blue_card_bg = 2130903056;
        public static int theme_aurora_blue_accent = 2130903054;
        public static int theme_aurora_blue_title = 2130903063;
        public static int theme_aurora_blue_sub = 2130903062;
        public static int theme_aurora_blue_body = 2130903055;
        public static int theme_aurora_blue_dot_on = 2130903058;
        public static int theme_aurora_blue_dot_off = 2130903057;
        public static int theme_aurora_blue_free = 2130903059;
        public static int theme_aurora_blue_restricted = 2130903061;
        public static int theme_aurora_sunset_page_bg = 2130903080;
        public static int theme_aurora_sunset_card_bg = 2130903076;
        public static int theme_aurora_sunset_accent = 2130903074;
        public static int theme_aurora_sunset_title = 2130903083;
        public static int theme_aurora_sunset_sub = 2130903082;
        public static int theme_aurora_sunset_body = 2130903075;
        public static int theme_aurora_sunset_dot_on = 2130903078;
        public static int theme_aurora_sunset_dot_off = 2130903077;
        public static int theme_aurora_sunset_free = 2130903079;
        public static int theme_aurora_sunset_restricted = 2130903081;
        public static int theme_gold_page_bg = 2130903090;
        public static int theme_gold_card_bg = 2130903086;
        public static int theme_gold_accent = 2130903084;
        public static int theme_gold_title = 2130903093;
        public static int theme_gold_sub = 2130903092;
        public static int theme_gold_body = 2130903085;
        public static int theme_gold_dot_on = 2130903088;
        public static int theme_gold_dot_off = 2130903087;
        public static int theme_gold_free = 2130903089;
        public static int theme_gold_restricted = 2130903091;
        public static int theme_leather_page_bg = 2130903100;
        public static int theme_leather_card_bg = 2130903096;
        public static int theme_leather_accent = 2130903094;
        public static int theme_leather_title = 2130903103;
        public static int theme_leather_sub = 2130903102;
        public static int theme_leather_body = 2130903095;
        public static int theme_leather_dot_on = 2130903098;
        public static int theme_leather_dot_off = 2130903097;
        public static int theme_leather_free = 2130903099;
        public static int theme_leather_restricted = 2130903101;

        // Badge colors
        public static int badge_paid = 2130903043;
        public static int badge_trial = 2130903044;
        public static int badge_expired = 2130903042;
        public static int panel_bg = 2130903053;
        public static int body_default = 2130903045;
        private color() { }
    }

    public static final class id {
        public static int container_large = 2131099699;
        public static int container_small = 2131099700;
        public static int container_tiny = 2131099701;
        public static int title_large = 2131099786;
        public static int date_large = 2131099702;
        public static int status_large = 2131099752;
        public static int title_small = 2131099788;
        public static int sub_date_small = 2131099753;
        public static int title_tiny = 2131099790;
        public static int sub_small = 2131099754;
        public static int sub_tiny = 2131099755;
        public static int btn_refresh = 2131099692;
        public static int error_banner = 2131099719;
        public static int dots_large = 2131099716;
        public static int dots_small = 2131099717;
        public static int btn_add_widget = 2131099689;
        public static int btn_feedback = 2131099690;
        public static int btn_guide = 2131099691;
        public static int widget_root = 2131099797;
        public static int dot0_large = 2131099710;
        public static int dot1_large = 2131099712;
        public static int dot2_large = 2131099714;
        public static int dot0_small = 2131099711;
        public static int dot1_small = 2131099713;
        public static int dot2_small = 2131099715;

        // Details screen
        public static int details_root = 2131099706;
        public static int details_scroll = 2131099707;
        public static int page_title = 2131099749;
        public static int page_subtitle = 2131099748;
        public static int card_settings = 2131099695;
        public static int theme_preview_title = 2131099779;
        public static int theme_preview_subtitle = 2131099778;
        public static int title_settings = 2131099787;
        public static int theme_grid = 2131099773;
        public static int theme_preview_dot_0 = 2131099775;
        public static int theme_preview_dot_1 = 2131099776;
        public static int theme_preview_dot_2 = 2131099777;
        public static int card_disclaimer = 2131099694;
        public static int title_disclaimer = 2131099785;
        public static int disclaimer_body = 2131099709;
        public static int card_week = 2131099697;
        public static int title_week = 2131099791;
        public static int btn_week_refresh = 2131099693;
        public static int week_range = 2131099795;
        public static int week_rows = 2131099796;
        public static int card_theme = 2131099696;
        public static int title_theme = 2131099789;
        public static int theme_tag = 2131099782;
        public static int theme_row = 2131099780;
        public static int theme_swatch = 2131099781;
        public static int theme_name = 2131099774;
        public static int theme_desc = 2131099772;
        public static int theme_current_mark = 2131099771;

        public static int beta_badge = 2131099687;
        public static int week_day_row = 2131099793;
        public static int day_date = 2131099703;
        public static int day_weekday = 2131099705;
        public static int day_number = 2131099704;
        public static int week_meta = 2131099794;

        // Feedback screen
        public static int fb_title = 2131099731;
        public static int fb_subtitle = 2131099730;
        public static int fb_scroll = 2131099728;
        public static int fb_card = 2131099720;
        public static int fb_label_type = 2131099727;
        public static int fb_type = 2131099732;
        public static int fb_type_bug = 2131099733;
        public static int fb_type_suggest = 2131099735;
        public static int fb_type_other = 2131099734;
        public static int fb_label_content = 2131099726;
        public static int fb_content = 2131099722;
        public static int fb_counter = 2131099723;
        public static int fb_label_contact = 2131099725;
        public static int fb_contact = 2131099721;
        public static int fb_footnote = 2131099724;
        public static int fb_submit = 2131099729;

        private id() { }
    }

    public static final class layout {
        public static int widget_root = 2131230733;
        public static int activity_details = 2131230720;
        public static int item_week_day = 2131230726;
        public static int item_theme_row = 2131230725;

        // Feedback screen
        public static int activity_feedback = 2131230721;

        private layout() { }
    }

    public static final class xml {
        public static int restriction_widget_info = 2131492864;

        private xml() { }
    }
}
