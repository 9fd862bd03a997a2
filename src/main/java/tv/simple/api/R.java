package tv.simple.api;

public final class R {

    public static final class string {

         public static final int access_key = 2131427341;

         public static final int screen_bucket = 2131427541;

         public static final int app_name = 2131427352;

    }

    public static final class integer {

         public static final int splash_delay = 2131361796;

    }

    public static final class drawable {

         public static final int ic_launcher = 2130837703;

    }

    public static final class style {

        public static final int AppBaseTheme = 2131492864;

        public static final int AppTheme = 2131492865;

        public static final int TransparentBackground = 2131493174;

    }

    public static final class attr {

        public static final int handle = 2130772098;

        public static final int content = 2130772099;

        public static final int orientation = 2130772100;

        public static final int bottomOffset = 2130772101;

        public static final int topOffset = 2130772102;

        public static final int allowSingleTap = 2130772103;

        public static final int animateOnClick = 2130772104;

    }

    public static final class anim {

        public static final int rotation = 2130968585;

    }

    public static final class styleable {

         public static final int[] SlidingDrawer = { 0x7f010082, 0x7f010083,
             0x7f010084, 0x7f010085, 0x7f010086, 0x7f010087, 0x7f010088 };

         public static final int SlidingDrawer_handle = 0;

         public static final int SlidingDrawer_content = 1;

         public static final int SlidingDrawer_orientation = 2;

         public static final int SlidingDrawer_bottomOffset = 3;

         public static final int SlidingDrawer_topOffset = 4;

         public static final int SlidingDrawer_allowSingleTap = 5;

         public static final int SlidingDrawer_animateOnClick = 6;

    }

}
