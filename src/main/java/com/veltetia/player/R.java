package com.veltetia.player;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg_dark = 0x7f050021;
        public static int brand_blue = 0x7f050022;
        public static int ic_launcher_background = 0x7f050042;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070073;
        public static int nebula_bg_landscape = 0x7f0700c0;
        public static int nebula_bg_portrait = 0x7f0700c1;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001e;
    }

    public static final class style {
        private style() {}

        public static int Theme_VeltetiaPlayer = 0x7f0e0113;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;
    }
}
