package me.oblarex.clubnika;

public final class R {
    private R() {}

    public static final class anim {
        public static int animka = 0x7f02000c;

        private anim() {}
    }

    public static final class color {
        public static int black = 0x7f050021;

        public static int white = 0x7f0502e6;

        private color() {}
    }

    public static final class drawable {
        public static int ad = 0x7f070078;

        public static int banner = 0x7f07007b;

        public static int ic_close = 0x7f07008c;

        public static int ic_launcher_background = 0x7f07008e;

        public static int ic_launcher_foreground = 0x7f07008f;

        public static int logo = 0x7f070098;

        public static int no_conn = 0x7f0700d5;

        private drawable() {}
    }

    public static final class id {
        public static int adImageView = 0x7f080046;

        public static int closeAdButton = 0x7f080078;

        public static int main_layout = 0x7f0800f2;

        public static int no_internet = 0x7f08013a;

        public static int webView = 0x7f0801ea;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int check = 0x7f0f0000;

        public static int connection_successful = 0x7f0f0001;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Site = 0x7f110078;

        public static int Theme_Site = 0x7f110272;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;

        public static int data_extraction_rules = 0x7f130001;

        private xml() {}
    }
}
