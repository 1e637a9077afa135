package com.quatetix.cast;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;
        public static int tv_banner = 0x7f04000e;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int app_tagline = 0x7f090001;

        private string() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020002;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_AuroraCast_Base = 0x7f0a0006;
        public static int Theme_AuroraCast = 0x7f0a0005;

        private style() {
        }
    }
}
