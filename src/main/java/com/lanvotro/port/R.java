package com.lanvotro.port;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;
        public static int staticSplashScreenBackgroundColor = 0x7f010001;
        public static int windowSplashScreenAnimatedIconColor = 0x7f010002;
        public static int windowSplashScreenIconBackgroundColor = 0x7f010003;

        private color() {}
    }

    public static final class drawable {
        public static int app_banner = 0x7f020000;

        private drawable() {}
    }

    public static final class id {
        public static int unitySurfaceView = 0x7f030000;

        private id() {}
    }

    public static final class mipmap {
        public static int app_icon = 0x7f040000;
        public static int app_icon_round = 0x7f040001;
        public static int ic_launcher_background = 0x7f040002;
        public static int ic_launcher_foreground = 0x7f040003;
        public static int ic_launcher_monochrome = 0x7f040004;

        private mipmap() {}
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 0x7f050000;
        public static int FreeformWindowOrientation_portrait = 0x7f050001;
        public static int FreeformWindowSize_maximize = 0x7f050002;
        public static int FreeformWindowSize_phone = 0x7f050003;
        public static int FreeformWindowSize_tablet = 0x7f050004;
        public static int app_name = 0x7f050005;
        public static int game_view_content_description = 0x7f050006;
        public static int launcher_name = 0x7f050007;
        public static int saves_backup = 0x7f050008;
        public static int saves_cancel = 0x7f050009;
        public static int saves_confirm_title = 0x7f05000a;
        public static int saves_day = 0x7f05000b;
        public static int saves_empty = 0x7f05000c;
        public static int saves_export = 0x7f05000d;
        public static int saves_export_failed_title = 0x7f05000e;
        public static int saves_exported = 0x7f05000f;
        public static int saves_exported_title = 0x7f050010;
        public static int saves_failed_title = 0x7f050011;
        public static int saves_help = 0x7f050012;
        public static int saves_import = 0x7f050013;
        public static int saves_imported = 0x7f050014;
        public static int saves_imported_title = 0x7f050015;
        public static int saves_into = 0x7f050016;
        public static int saves_kept = 0x7f050017;
        public static int saves_none = 0x7f050018;
        public static int saves_none_title = 0x7f050019;
        public static int saves_ok = 0x7f05001a;
        public static int saves_pick_save = 0x7f05001b;
        public static int saves_pick_slot = 0x7f05001c;
        public static int saves_picker_failed = 0x7f05001d;
        public static int saves_restart = 0x7f05001e;
        public static int saves_slot = 0x7f05001f;
        public static int saves_slot_empty = 0x7f050020;
        public static int saves_title = 0x7f050021;
        public static int saves_unreadable = 0x7f050022;
        public static int saves_working = 0x7f050023;

        private string() {}
    }

    public static final class style {
        public static int BaseUnityTheme = 0x7f060000;
        public static int UnityThemeSelector = 0x7f060001;
        public static int UnityThemeSelector_Translucent = 0x7f060002;

        private style() {}
    }

    public static final class xml {
        public static int game_mode_config = 0x7f070000;

        private xml() {}
    }
}
