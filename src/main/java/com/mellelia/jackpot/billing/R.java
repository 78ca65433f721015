package com.mellelia.jackpot.billing;

public final class R {
    private R(){}
    public static final class string {
        public static final int app_name = 0x7f120059;
        private string() {}
    }
}
