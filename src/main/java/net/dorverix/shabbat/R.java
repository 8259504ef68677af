package net.dorverix.shabbat;

public final class R {
    private R() {
    }

    public static final class color {
        public static int dorverix_cyan = 0x7f030002;
        public static int dorverix_navy = 0x7f030003;
        public static int dorverix_paper = 0x7f030004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_arrow_left = 0x7f050000;
        public static int ic_calendar = 0x7f050001;
        public static int ic_candles_lit = 0x7f050002;
        public static int ic_candles_unlit = 0x7f050003;
        public static int ic_home = 0x7f050004;
        public static int ic_location = 0x7f050005;
        public static int ic_notification = 0x7f050006;
        public static int ic_settings = 0x7f050007;
        public static int dorverix_app_icon = 0x7f050008;
        public static int dorverix_logo = 0x7f050009;
        public static int widget_background = 0x7f050016;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_candles = 0x7f060049;
        public static int widget_date = 0x7f06004a;
        public static int widget_location = 0x7f06004b;
        public static int widget_logo = 0x7f06004c;
        public static int widget_root = 0x7f06004d;
        public static int widget_rt = 0x7f06004e;
        public static int widget_times = 0x7f06004f;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_shabbat = 0x7f080007;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int brand_description = 0x7f0a0002;
        public static int notification_channel_name = 0x7f0a0003;
        public static int widget_description = 0x7f0a0005;
        public static int widget_name = 0x7f0a0006;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }

    public static final class xml {
        public static int shabbat_widget_info = 0x7f0d0000;

        private xml() {
        }
    }
}
