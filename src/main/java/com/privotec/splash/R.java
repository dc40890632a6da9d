package com.privotec.splash;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static int menu_settings=0x7f070001;
        public static int splash_view=0x7f070000;
    }
    public static final class layout {
        public static int activity_splash=0x7f030000;
    }
    public static final class menu {
        public static int activity_splash=0x7f060000;
    }
    public static final class string {
        public static int app_name=0x7f050000;
        public static int menu_settings=0x7f050001;
        public static int splash_screen=0x7f050002;
        public static int title_activity_splash=0x7f050003;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f040000;
        public static int AppTheme=0x7f040001;
    }
}
