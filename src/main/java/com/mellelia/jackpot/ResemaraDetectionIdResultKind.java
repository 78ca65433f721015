package com.mellelia.jackpot;

public enum ResemaraDetectionIdResultKind {
    Succeeded(0),
    Failed(1),
    GooglePlayServicesNotAvailable(2),
    GooglePlayServicesDisconnect(3),
    GooglePlayServicesRepairable(4),
    UnknownError(5);

    private final int mKind;

    ResemaraDetectionIdResultKind(int kind) {
        mKind = kind;
    }

    public int getKindInt() {
        return mKind;
    }
}
