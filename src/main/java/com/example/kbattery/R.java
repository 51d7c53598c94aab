package com.example.kbattery;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05004c;
        public static int purple_500 = 0x7f05004d;
        public static int purple_700 = 0x7f05004e;
        public static int teal_200 = 0x7f05005b;
        public static int teal_700 = 0x7f05005c;
        public static int white = 0x7f050061;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_background = 0x7f070058;
        public static int duoduo = 0x7f070059;
        public static int ic_app_logo = 0x7f07005a;
        public static int ic_file_editor = 0x7f07005f;
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_one_key_import = 0x7f070062;
        public static int ic_one_key_pack = 0x7f070063;
        public static int ic_person = 0x7f070064;
        public static int ic_settings = 0x7f070065;
        public static int kbattery = 0x7f070066;
        public static int widget_background = 0x7f070079;
        public static int xiaozhang = 0x7f07007a;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_author_text = 0x7f0800bc;
        public static int widget_quote_text = 0x7f0800bd;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_daily_quote = 0x7f0b0029;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int splash_subtitle = 0x7f0d006a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Kbattery = 0x7f0e010f;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_provider_paths = 0x7f100002;
        public static int widget_info = 0x7f100003;

        private xml() {
        }
    }
}
