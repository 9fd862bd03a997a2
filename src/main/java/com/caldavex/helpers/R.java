package com.caldavex.helpers;

/** Generated headers */
public final class R {
    public static final class styleable {
        public static final int[] SlidingDrawer = { 0x7f010082, 0x7f010083, 0x7f010084, 0x7f010085, 0x7f010086, 0x7f010087, 0x7f010088 };
        public static final int SlidingDrawer_allowSingleTap = 5;
        public static final int SlidingDrawer_animateOnClick = 6;
        public static final int SlidingDrawer_bottomOffset  = 3;
        public static final int SlidingDrawer_content       = 1;
        public static final int SlidingDrawer_handle        = 0;
        public static final int SlidingDrawer_orientation   = 2;
        public static final int SlidingDrawer_topOffset     = 4;
    }
    public static final class style {
        public static final int AppBaseTheme          = 0x7f0c0000;
        public static final int AppTheme              = 0x7f0c0001;
        public static final int TransparentBackground = 0x7f0c0136;
    }
    public static final class string {
        public static final int app_name          = 0x7f0b0018;
        public static final int screen_bucket     = 0x7f0b00d5;
    }
    public static final class integer {
        public static final int splash_delay       = 0x7f0a0004;
    }
    public static final class drawable {
        public static final int ic_launcher        = 0x7f0200c7;
    }
    public static final class attr {
        public static final int allowSingleTap     = 0x7f010087;
        public static final int animateOnClick     = 0x7f010088;
        public static final int bottomOffset       = 0x7f010085;
        public static final int content            = 0x7f010083;
        public static final int handle             = 0x7f010082;
        public static final int orientation        = 0x7f010084;
        public static final int topOffset          = 0x7f010086;
    }
    public static final class anim {
        public static final int rotation           = 0x7f040009;
    }
}
