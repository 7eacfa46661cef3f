package com.garveren;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f050000;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f010000;
        public static int colorPrimary = 0x7f010001;
        public static int colorPrimaryDark = 0x7f010002;
    }

    public static final class id {
        private id() {}

        public static int import_body = 0x7f020000;
        public static int import_select = 0x7f020006;
        public static int import_quit = 0x7f020002;
        public static int import_progress_message = 0x7f020001;
        /** The cl_renderer radio group + its two radios. */
        public static int import_renderer_group = 0x7f020004;
        public static int import_renderer_vulkan = 0x7f020005;
        public static int import_renderer_gles3 = 0x7f020003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f040000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f060000;
    }

    public static final class layout {
        private layout() {}

        public static int import_dialog = 0x7f030000;
        public static int import_progress = 0x7f030001;
    }
}
