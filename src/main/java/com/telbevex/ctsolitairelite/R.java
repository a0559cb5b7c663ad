package com.telbevex.ctsolitairelite;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class raw {
        public static final int ap=0x7f030000;
        public static final int ap2=0x7f030001;
        public static final int ap2_g=0x7f030002;
        public static final int ap_g=0x7f030003;
        public static final int bell=0x7f030004;
        public static final int bkg1024=0x7f030005;
        public static final int c2=0x7f030006;
        public static final int c3=0x7f030007;
        public static final int c4=0x7f030008;
        public static final int c6=0x7f030009;
        public static final int cards_112x168=0x7f03000a;
        public static final int drop=0x7f03000b;
        public static final int harp=0x7f03000c;
        public static final int harp4=0x7f03000d;
        public static final int help=0x7f03000e;
        public static final int title=0x7f03000f;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
