package com.mellelia.jackpot;

/**
 * Why the game has to explain a permission; getType() is the int handed to the listener.
 */
public enum PermissionExplainType {
    Normal(0),
    OpenSettings(1),
    AppFinish(2);

    private final int mType;

    PermissionExplainType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
