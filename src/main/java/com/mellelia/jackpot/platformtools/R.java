package com.mellelia.jackpot.platformtools;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int paths = 0x7f150003;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f120059;
    }
}
