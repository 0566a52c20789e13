package me.mitador.circularslider;

public final class R {
    private R() {}

    public static final class attr {
        public static final int angle = 0x7f040033;
        public static final int border_color = 0x7f04006e;
        public static final int border_thickness = 0x7f04006f;
        public static final int start_angle = 0x7f0404c8;
        public static final int thumb_color = 0x7f040555;
        public static final int thumb_image = 0x7f040556;
        public static final int thumb_size = 0x7f040557;

        private attr() {}
    }

    public static final class id {
        public static final int circular = 0x7f0a00a2;

        private id() {}
    }

    public static final class layout {
        public static final int demo_slider = 0x7f0d0031;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 0x7f120038;

        private string() {}
    }

    public static final class styleable {
        public static final int[] CircularSlider = {
            0x7f040033, 0x7f04006e, 0x7f04006f, 0x7f0404c8, 0x7f040555,
            0x7f040556, 0x7f040557
        };
        public static final int CircularSlider_angle = 0;
        public static final int CircularSlider_border_color = 1;
        public static final int CircularSlider_border_thickness = 2;
        public static final int CircularSlider_start_angle = 3;
        public static final int CircularSlider_thumb_color = 4;
        public static final int CircularSlider_thumb_image = 5;
        public static final int CircularSlider_thumb_size = 6;

        private styleable() {}
    }
}
