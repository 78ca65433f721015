/*
 * Holds one permission name as a compile-time string constant.
 */
package com.mellelia.jackpot;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.mellelia.captain283.permission.C2D_MESSAGE";
    }
}
