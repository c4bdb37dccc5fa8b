package com.jalberia.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165280;

        public static int ic_launcher_foreground = 2131165281;

        public static int ic_notification = 2131165282;

        public static int ic_splash_drone = 2131165283;

        public static int splash = 2131165308;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {}

        public static int jalberia_notify = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;

        public static int custom_url_scheme = 2131623973;

        public static int package_name = 2131623982;

        public static int title_activity_main = 2131623985;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;

        public static int AppTheme_NoActionBar = 2131689478;

        public static int AppTheme_NoActionBarLaunch = 2131689479;

        public static int AppTheme_Splash = 2131689480;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;

        public static int data_extraction_rules = 2131820545;

        public static int file_paths = 2131820546;

        public static int network_security_config = 2131820549;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034172;
    }
}
