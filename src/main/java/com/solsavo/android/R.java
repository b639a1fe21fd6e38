package com.solsavo.android;

public final class R {

    public static final class style {
        public static final int AppTheme = 2130968576;
    }

    public static final class drawable {
        public static final int bg_primary = 2130837507;
        public static final int bg_card = 2130837504;
        public static final int bg_row = 2130837508;
        public static final int bg_log = 2130837506;
        public static final int bg_chip = 2130837505;
        public static final int bg_secondary = 2130837509;
        public static final int ic_launcher = 2130837510;
    }

    public static final class color {
        public static final int bg = 2130771970;
        public static final int card = 2130771971;
        public static final int card_stroke = 2130771972;
        public static final int divider = 2130771975;
        public static final int accent = 2130771968;
        public static final int accent_on = 2130771969;
        public static final int danger = 2130771974;
        public static final int warning = 2130771982;
        public static final int ripple = 2130771978;
        public static final int text_primary = 2130771980;
        public static final int text_secondary = 2130771981;
        public static final int chip_bg = 2130771973;
        public static final int log_bg = 2130771976;
        public static final int log_text = 2130771977;
        public static final int select_row = 2130771979;
    }

    public static final class string {
        public static final int app_name = 2130903040;
        public static final int config_title = 2130903043;
        public static final int config_list_title = 2130903042;
        public static final int apps_title = 2130903041;
        public static final int log_title = 2130903044;
        public static final int notif_channel_name = 2130903045;
    }
}
