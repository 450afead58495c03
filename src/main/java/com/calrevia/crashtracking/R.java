package com.calrevia.crashtracking;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int unity_static_splash=0x7f020001;
    }
    public static final class id {
        public static final int msgLayout=0x7f050000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int default_web_client_id=0x7f040001;
        public static final int firebase_database_url=0x7f040002;
        public static final int gcm_defaultSenderId=0x7f040003;
        public static final int google_api_key=0x7f040004;
        public static final int google_app_id=0x7f040005;
        public static final int google_crash_reporting_api_key=0x7f040006;
        public static final int google_storage_bucket=0x7f040007;
    }
    public static final class style {
        public static final int UnityThemeSelector=0x7f060000;
    }
}
