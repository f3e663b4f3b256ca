package com.norlania.DoodleFit;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int dialog_footer=0x7f020000;
        public static final int glads_bg=0x7f020001;
        public static final int glads_bg_240=0x7f020002;
        public static final int glads_bg_2x=0x7f020003;
        public static final int glads_button_get=0x7f020004;
        public static final int glads_button_get_240=0x7f020005;
        public static final int glads_button_get_2x=0x7f020006;
        public static final int glads_button_skip=0x7f020007;
        public static final int glads_button_skip_240=0x7f020008;
        public static final int glads_button_skip_2x=0x7f020009;
        public static final int icon=0x7f02000a;
    }
    public static final class id {
        public static final int gamelionadspopup_background=0x7f060001;
        public static final int gamelionadspopup_banner=0x7f060002;
        public static final int gamelionadspopup_getit=0x7f060005;
        public static final int gamelionadspopup_layout=0x7f060000;
        public static final int gamelionadspopup_skip=0x7f060004;
        public static final int gamelionadspopup_text=0x7f060003;
        public static final int image=0x7f060006;
        public static final int text=0x7f060007;
    }
    public static final class layout {
        public static final int glads_popup_hi_layout=0x7f030000;
        public static final int glads_popup_low_layout=0x7f030001;
        public static final int glads_popup_normal_layout=0x7f030002;
        public static final int toast_layout=0x7f030003;
    }
    public static final class raw {
        public static final int bdrop=0x7f040000;
        public static final int beraser=0x7f040001;
        public static final int bsingle=0x7f040002;
        public static final int bwhole=0x7f040003;
        public static final int drop=0x7f040004;
        public static final int eraser=0x7f040005;
        public static final int music=0x7f040006;
        public static final int musichelloween=0x7f040007;
        public static final int single=0x7f040008;
        public static final int whole=0x7f040009;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
