package cn.welmezo.ainotes;

public final class R {
    private R() {}

    public static final class xml {
        public static int file_paths = 2131427328;

        private xml() {}
    }

    public static final class drawable {
        public static int pepper_icon = 2130968595;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_AINotes = 2131296264;

        private style() {}
    }
}
