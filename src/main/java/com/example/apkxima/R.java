package com.example.apkxima;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
    }

    public static final class id {
        private id() {
        }

        public static int loadingView = 2131034183;
        public static int retryButton = 2131034194;
        public static int stateMessageText = 2131034200;
        public static int stateView = 2131034201;
        public static int webView = 2131034236;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296259;
        public static int blocked_navigation_message = 2131296260;
        public static int cancel_button = 2131296268;
        public static int exit_button = 2131296274;
        public static int exit_confirmation_message = 2131296275;
        public static int exit_confirmation_title = 2131296276;
        public static int load_error_message = 2131296279;
        public static int loading_message = 2131296280;
        public static int offline_message = 2131296349;
        public static int retry_button = 2131296352;
        public static int ssl_error_message = 2131296355;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_APKXima = 2131361801;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
    }
}
