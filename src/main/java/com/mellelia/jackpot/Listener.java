package com.mellelia.jackpot;

/**
 * Receives the result of ResemaraDetectionIdentiferRequest.
 */
public interface Listener {
    /**
     * @param kind ResemaraDetectionIdResultKind.getKindInt()
     */
    void onReceived(String id, int kind);
}
