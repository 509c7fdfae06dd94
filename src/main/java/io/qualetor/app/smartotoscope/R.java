package io.qualetor.app.smartotoscope;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07006c;
        public static int launch_background = 0x7f07007e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
        public static int launch_image = 0x7f0c0004;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int r_upgrade_download_failed = 0x7f0e0038;
        public static int r_upgrade_download_finish = 0x7f0e0039;
        public static int r_upgrade_download_paused = 0x7f0e003a;
        public static int r_upgrade_download_planTime = 0x7f0e003b;
        public static int r_upgrade_download_speech = 0x7f0e003c;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a3;
        public static int NormalTheme = 0x7f0f00a4;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f110002;

        private xml() {}
    }
}
