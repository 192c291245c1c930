package com.app.dialclock;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_clock = 0x7f040006;
        public static int ic_site_icon = 0x7f040007;
        private drawable() {}
    }

    public static final class id {
        public static int analog_clock = 0x7f05002a;
        public static int dial_image = 0x7f050036;
        public static int face = 0x7f05003a;
        public static int nothing_face_image = 0x7f05004d;
        public static int nothing_flipper = 0x7f05004e;
        public static int text_ampm = 0x7f050069;
        public static int text_main = 0x7f05006a;
        public static int text_seconds = 0x7f05006b;
        public static int time_row = 0x7f05006d;
        public static int widget_root = 0x7f050076;
        private id() {}
    }

    public static final class layout {
        public static int widget_analog_clock = 0x7f070009;
        public static int widget_digital_clock = 0x7f07000a;
        public static int widget_nothing = 0x7f07000b;
        public static int widget_nothing_item = 0x7f07000c;
        public static int widget_preview = 0x7f07000d;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_desc = 0x7f090000;
        public static int app_name = 0x7f090004;
        public static int widget_description = 0x7f090064;
        private string() {}
    }

    public static final class xml {
        public static int accessibility_config = 0x7f0c0000;
        public static int dial_widget_info = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
        private xml() {}
    }

}
