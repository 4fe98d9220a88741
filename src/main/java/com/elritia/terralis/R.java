package com.elritia.terralis;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int fondo = 2130837519;
        public static int ic_launcher_background = 2130837520;
    }

    public static final class drawable {
        private drawable() {}

        public static int fondo_inicio = 2130968597;
        public static int ic_launcher_background = 2130968606;
        public static int ic_launcher_foreground = 2130968607;
        public static int ic_launcher_monocromo = 2130968608;
        public static int ic_notificacion = 2130968609;
        public static int logo_marca = 2130968610;
    }

    public static final class font {
        private font() {}

        public static int nunito_bold = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int Theme_Terralis = 2131427338;
    }
}
