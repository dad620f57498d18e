package jp.wellavio.magicalfinder;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background=0x7f070074;
        public static int ic_launcher_foreground=0x7f070075;
        public static int launch_background=0x7f070076;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_round=0x7f0d0001;
        private mipmap() {}
    }
    public static final class string {
        public static int com_crashlytics_android_build_id=0x7f0f0028;
        public static int gcm_defaultSenderId=0x7f0f0041;
        public static int google_api_key=0x7f0f0042;
        public static int google_app_id=0x7f0f0043;
        public static int google_crash_reporting_api_key=0x7f0f0044;
        public static int google_storage_bucket=0x7f0f0045;
        public static int project_id=0x7f0f0049;
        private string() {}
    }
    public static final class style {

        private style() {
        }

        public static int LaunchTheme=0x7f1000a4;
        public static int NormalTheme=0x7f1000a5;
    }
}
