package com.mellelia.jackpot.social.invitation;

public final class R {

    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int paths = 0x7f150003;
    }
}
