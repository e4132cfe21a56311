package com.taldetra.velox_player;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034175;
        public static int velox_brand_indigo = 2131034213;
        public static int velox_splash_bg_dark = 2131034214;
        public static int velox_splash_bg_light = 2131034215;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165306;
        public static int ic_stat_velox = 2131165307;
        public static int launch_background = 2131165308;
        public static int splash_logo = 2131165323;
        public static int splash_logo_v31 = 2131165324;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131820545;

        private xml() {
        }
    }
}
