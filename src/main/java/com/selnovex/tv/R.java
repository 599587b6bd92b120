package com.selnovex.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 2130771968;
        public static int bg = 2130771969;
        public static int ic_logo = 2130771970;
        public static int ic_logo_white = 2130771971;
        public static int qr_app = 2130771972;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130837504;
    }

    public static final class style {
        private style() {}

        public static int Theme_SelnoVex = 2130903040;
    }
}
