package com.welbeno.netz;

/** Application resource IDs. */
public final class R {

    private R() {
    }

    /** Drawable resource IDs. */
    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040008;
        public static int ic_signal_waves = 0x7f040009;

        private drawable() {
        }
    }

    /** Launcher icon IDs. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    /** Application string IDs. */
    public static final class string {
        public static int app_name = 0x7f090001;
        public static int main_settings_desc = 0x7f090049;
        public static int main_topbar_title = 0x7f09004a;

        private string() {
        }
    }

    /** Application style IDs. */
    public static final class style {
        public static int Theme_WelbenoNetz = 0x7f0a000a;

        private style() {
        }
    }

    /** XML resource IDs. */
    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;

        private xml() {
        }
    }

    /** Color resource IDs. */
    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        public static int ic_launcher_foreground_tint = 0x7f020005;

        private color() {
        }
    }
}
