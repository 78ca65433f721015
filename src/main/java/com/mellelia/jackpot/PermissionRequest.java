/*
 * Runs one runtime permission request for the Unity activity and reports the outcome to a single
 * listener as granted, denied, or an explanation type with the permission name. One instance is
 * kept per activity under the "Permission" key, so the current activity must implement
 * InstanceHolder. JackpotActivity's result callbacks call the handle methods back. The listener
 * stays in place until dispose clears it, and outcomes arriving after that are dropped.
 */
package com.mellelia.jackpot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

public class PermissionRequest {
    public static final String PERMISSION_PREFIX = "Permission";
    private PermissionListener mListener;

    /**
     * Created on the first call and stored in the current activity, so a new activity instance
     * starts with a fresh object that has no listener.
     */
    public static PermissionRequest getInstance() {
        InstanceHolder instanceHolder = (InstanceHolder) UnityPlayer.currentActivity;
        if (instanceHolder.get(PERMISSION_PREFIX) == null) {
            instanceHolder.set(PERMISSION_PREFIX, new PermissionRequest());
        }
        return (PermissionRequest) instanceHolder.get(PERMISSION_PREFIX);
    }

    PermissionRequest() {
    }

    /**
     * This replaces any earlier listener. A permission already granted is reported at once. If a
     * rationale is due, AppFinish is reported without asking. Otherwise the system dialog opens
     * under the first request code.
     */
    public void startRequestPermission(String permission, PermissionListener listener) {
        Activity activity = UnityPlayer.currentActivity;
        mListener = listener;

        int result = PermissionChecker.checkSelfPermission(activity.getApplicationContext(), permission);
        if (result != PermissionChecker.PERMISSION_GRANTED) {
            boolean mustExplain = activity.shouldShowRequestPermissionRationale(permission);
            if (mustExplain) {
                handlePermissionNeedExplain(PermissionExplainType.AppFinish, permission);
            } else {
                requestPermission(permission, JackpotActivity.REQUEST_PERMISSION_FIRST);
            }
        } else {
            handlePermissionGranted();
        }
    }

    public void requestPermission(String permission, int requestCode) {
        Activity activity = UnityPlayer.currentActivity;
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Opens this app's details page in system settings; the return arrives in
     * JackpotActivity.onActivityResult under REQUEST_SETTINGS.
     */
    public void openSettings() {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, JackpotActivity.REQUEST_SETTINGS);
    }

    /**
     * Each handler does nothing when no listener is set, whether none was ever given or dispose
     * has cleared it.
     */
    public void handlePermissionGranted() {
        if (mListener != null) {
            mListener.requestPermissionGranted();
        }
    }

    public void handlePermissionDenied() {
        if (mListener != null) {
            mListener.requestPermissionDenied();
        }
    }

    public void handlePermissionNeedExplain(PermissionExplainType explainType, String permission) {
        if (mListener != null) {
            mListener.requestPermissionNeedExplain(explainType.getType(), permission);
        }
    }

    public void dispose() {
        mListener = null;
    }
}
