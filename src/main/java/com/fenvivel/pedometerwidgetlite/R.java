package com.fenvivel.pedometerwidgetlite;

public final class R {
    public static final class array {
        public static final int colors=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int border_bevel=0x7f020000;
        public static final int gear=0x7f020001;
        public static final int help_image=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int refresh=0x7f020004;
        public static final int running=0x7f020005;
        public static final int stopped=0x7f020006;
    }
    public static final class id {
        public static final int about_button=0x7f070009;
        public static final int border_bevel=0x7f07000d;
        public static final int cancel_button=0x7f070008;
        public static final int color_text=0x7f070005;
        public static final int configure_icon=0x7f070011;
        public static final int help_button=0x7f07000a;
        public static final int kilometers_radiobutton=0x7f070004;
        public static final int lite_text=0x7f07000b;
        public static final int lite_text1=0x7f07000e;
        public static final int lite_text2=0x7f07000f;
        public static final int metric_radiogroup=0x7f070002;
        public static final int metric_text=0x7f070001;
        public static final int miles_radiobutton=0x7f070003;
        public static final int pedo_type=0x7f070013;
        public static final int pedo_val=0x7f070014;
        public static final int refresh_icon=0x7f070012;
        public static final int save_button=0x7f070007;
        public static final int settingsLayout=0x7f070000;
        public static final int spinner_colors=0x7f070006;
        public static final int status_icon=0x7f070010;
        public static final int widget=0x7f07000c;
    }
    public static final class layout {
        public static final int settings=0x7f030000;
        public static final int widget=0x7f030001;
    }
    public static final class string {
        public static final int about_string=0x7f060006;
        public static final int app_name=0x7f060000;
        public static final int color_string=0x7f060005;
        public static final int help_string=0x7f060007;
        public static final int lite_string=0x7f060008;
        public static final int metric_string=0x7f060004;
        public static final int pedo_type_string=0x7f060003;
        public static final int pedo_val_string=0x7f060002;
        public static final int widget_text=0x7f060001;
    }
    public static final class xml {
        public static final int widget_provider=0x7f040000;
    }
}
