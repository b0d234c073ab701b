package com.evtenia.speed;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int tab_bg_selector = 0x7f0702bb;
    }

    public static final class id {
        private id() {}

        public static final int allow_https = 0x7f080056;
        public static final int btn1 = 0x7f080089;
        public static final int btn2 = 0x7f08008a;
        public static final int btn3 = 0x7f08008b;
        public static final int btn4 = 0x7f08008c;
        public static final int btn5 = 0x7f08008d;
        public static final int btn6 = 0x7f08008e;
        public static final int cancel_button = 0x7f0800ab;
        public static final int dev_enable = 0x7f0800f9;
        public static final int ip_address = 0x7f080182;
        public static final int label = 0x7f080187;
        public static final int label_port = 0x7f080188;
        public static final int loglevelrdogrp = 0x7f0801ab;
        public static final int port = 0x7f08024c;
        public static final int save_button = 0x7f080278;
        public static final int use_pz = 0x7f080329;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_pz_settings = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static final int title_activity_pz_settings = 0x7f0f011f;
    }
}
