package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.mellelia.testsupport.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private final List<String> mHeard = new ArrayList<>();
    private final PermissionListener mListener = new PermissionListener() {
        public void requestPermissionGranted() {
            mHeard.add("granted");
        }

        public void requestPermissionDenied() {
            mHeard.add("denied");
        }

        public void requestPermissionNeedExplain(int explainType, String permission) {
            mHeard.add("explain " + explainType + " " + permission);
        }
    };
    private JackpotActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Game.start();
    }

    private void rationale(boolean show) {
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, show);
    }

    /** The system dialog was shown with this request code; the player answers, the system dispatches. */
    private void answerDialog(int requestCode, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? 0 : -1});
        ReflectionHelpers.callInstanceMethod(Activity.class, mActivity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    @Test
    public void anAlreadyGrantedPermissionIsGrantedAtOnce() {
        shadowOf(mActivity.getApplication()).grantPermissions(CAMERA);
        PermissionRequest.getInstance().startRequestPermission(CAMERA, mListener);
        assertEquals(List.of("granted"), mHeard);
    }

    @Test
    public void thePlayerGrantsFromTheDialog() {
        PermissionRequest.getInstance().startRequestPermission(CAMERA, mListener);
        answerDialog(JackpotActivity.REQUEST_PERMISSION_FIRST, true);
        assertEquals(List.of("granted"), mHeard);
    }

    @Test
    public void aRationaleIsExplainedAndTheFinalRequestDenied() {
        rationale(true);
        PermissionRequest.getInstance().startRequestPermission(CAMERA, mListener);
        PermissionRequest.getInstance().requestPermission(CAMERA, JackpotActivity.REQUEST_PERMISSION_FIRST);
        answerDialog(JackpotActivity.REQUEST_PERMISSION_FIRST, false);
        PermissionRequest.getInstance().requestPermission(CAMERA, JackpotActivity.REQUEST_PERMISSION_FINAL);
        answerDialog(JackpotActivity.REQUEST_PERMISSION_FINAL, false);
        assertEquals(List.of("explain 2 " + CAMERA, "explain 0 " + CAMERA, "denied"), mHeard);
    }

    @Test
    public void anInterruptedRequestCountsAsDenied() {
        PermissionRequest.getInstance().startRequestPermission(CAMERA, mListener);
        mActivity.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST, new String[0], new int[0]);
        assertEquals(List.of("denied"), mHeard);
    }

    @Test
    public void neverAskAgainLeadsToTheSettingsAndBack() {
        PermissionRequest.getInstance().startRequestPermission(CAMERA, mListener);
        answerDialog(JackpotActivity.REQUEST_PERMISSION_FIRST, false);
        assertEquals(List.of("explain 1 " + CAMERA), mHeard);

        PermissionRequest.getInstance().openSettings();
        ShadowActivity.IntentForResult settings = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(JackpotActivity.REQUEST_SETTINGS, settings.requestCode);
        shadowOf(mActivity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(mActivity.getApplication()).grantPermissions(CAMERA);
        shadowOf(mActivity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("explain 1 " + CAMERA, "denied", "granted"), mHeard);

        PermissionRequest.getInstance().dispose();
        PermissionRequest.getInstance().handlePermissionGranted();
        assertEquals(3, mHeard.size());
    }
}
