package com.mellelia.jackpot;

public interface PermissionListener {
    void requestPermissionGranted();

    void requestPermissionDenied();

    /**
     * @param explainType PermissionExplainType.getType()
     */
    void requestPermissionNeedExplain(int explainType, String permission);
}
