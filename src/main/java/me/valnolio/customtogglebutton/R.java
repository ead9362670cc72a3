package me.valnolio.customtogglebutton;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131951648;

        private string() {
        }
    }

    public static final class color {
        public static int CheckedTextColor = 2131099648;
        public static int toggleOffColor = 2131100466;
        public static int toggleOnColor = 2131100467;
        public static int uncheckedTextColor = 2131100470;

        private color() {
        }
    }

    public static final class id {
        public static int button = 2131361947;

        private id() {
        }
    }

    public static final class layout {
        public static int layout = 2131558484;

        private layout() {
        }
    }

    public static final class drawable {
        public static int toggle_background = 2131231122;

        private drawable() {
        }
    }

    public static final class styleable {
        public static int CustomToggleButton_checkedColor = 1;
        public static int CustomToggleButton_checkedTextColor = 2;
        public static int CustomToggleButton_radius = 3;
        public static int CustomToggleButton_uncheckedColor = 4;
        public static int CustomToggleButton_uncheckedTextColor = 5;
        public static int CustomToggleButton_borderWidth = 0;
        public static int[] CustomToggleButton = {R.attr.borderWidth, R.attr.checkedColor, R.attr.checkedTextColor, R.attr.radius, R.attr.uncheckedColor, R.attr.uncheckedTextColor};

        private styleable() {
        }
    }

    public static final class attr {
        public static int borderWidth = 2130968707;
        public static int checkedColor = 2130968772;
        public static int checkedTextColor = 2130968781;
        public static int radius = 2130969564;
        public static int uncheckedColor = 2130969890;
        public static int uncheckedTextColor = 2130969891;

        private attr() {
        }
    }
}
