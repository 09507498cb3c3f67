package ro.gallario.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int bg = 0x7f050022;
        public static int night = 0x7f050043;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo_gallario = 0x7f07005f;
        public static int ic_launcher_fg = 0x7f07005e;
        public static int ic_bell = 0x7f070057;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class raw {
        private raw() {}
        public static int lock = 0x7f0e0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f100005;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 0x7f120000;
    }

    public static final class font {
        private font() {}
        public static int martian_mono = 0x7f080000;
    }
}
