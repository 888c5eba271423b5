package ke.co.nurubiashara.dukabora;

public final class R {
    public static final class drawable {
        public static final int brand = 0x7f010000;
        public static final int counter = 0x7f010001;
        public static final int ic_chart = 0x7f010002;
        public static final int ic_chevron = 0x7f010003;
        public static final int ic_help = 0x7f010004;
        public static final int ic_ledger = 0x7f010005;
        public static final int ic_lock = 0x7f010006;
        public static final int ic_scan = 0x7f010007;
        public static final int ic_search = 0x7f010008;
        public static final int ic_settings = 0x7f010009;
        public static final int ic_shift = 0x7f01000a;
        public static final int ic_staff = 0x7f01000b;
        public static final int ic_star = 0x7f01000c;
        public static final int ic_wallet = 0x7f01000d;
        public static final int icon = 0x7f01000e;
        public static final int nav_more = 0x7f01000f;
        public static final int nav_receipts = 0x7f010010;
        public static final int nav_sell = 0x7f010011;
        public static final int nav_stock = 0x7f010012;
        public static final int nuru_mark = 0x7f010013;
    }
}
