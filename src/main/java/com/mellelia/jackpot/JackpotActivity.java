/*
 * Forwards the activity's create, new-intent, resume and stop callbacks by reflection to static
 * methods on a list of classes. The list holds the default classes plus classes named in manifest
 * meta-data. It also sends runtime permission results, and the return from the app settings
 * screen, to the PermissionRequest kept in its key-value store. The last denied permission is kept
 * across instance-state saves so it can be checked again later. The store is created on the first
 * forwarded callback, so set, get and remove need onCreate to have run first.
 */
package com.mellelia.jackpot;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class JackpotActivity extends UnityPlayerActivity implements InstanceHolder {
    /**
     * Backing store for set, get and remove, created inside invokeMethod rather than at
     * construction.
     */
    private InstanceHolderImpl mInstanceHolderImpl;
    /**
     * Cache for getActivityClasses; null until the first forwarded callback builds it, then reused
     * by every later one.
     */
    private ArrayList<Class> mActivityClasses;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 20000;
    /**
     * Code for the first system dialog; a denial the system would still explain becomes a Normal
     * explanation request.
     */
    public static final int REQUEST_PERMISSION_FIRST = 10001;
    /**
     * Code for a repeat request; a denial with rationale is then reported as a plain denial
     * instead of asking again.
     */
    public static final int REQUEST_PERMISSION_FINAL = 10002;
    /**
     * Used by PermissionRequest.openSettings; onActivityResult checks mPermission again when the
     * settings screen returns.
     */
    public static final int REQUEST_SETTINGS = 10003;
    private static final String STATE_PERMISSION = "permission";
    /**
     * Permission from the latest denied result, saved in the instance state so the check after the
     * settings screen still works if the activity was recreated meanwhile.
     */
    private String mPermission;

    protected void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate(Bundle)");
        super.onCreate(savedInstanceState);
        // The superclass runs first, and this call also creates the instance store before any
        // proxy can use it.
        this.invokeMethod("onCreate", new Class[]{Bundle.class}, new Object[]{savedInstanceState});
    }

    protected void onNewIntent(Intent intent) {
        Log.d("onNewIntent(Intent)");
        super.onNewIntent(intent);
        this.invokeMethod("onNewIntent", new Class[]{Intent.class}, new Object[]{intent});
    }

    protected void onResume() {
        Log.d("onResume()");
        super.onResume();
        this.invokeMethod("onResume", new Class[0], new Object[0]);
    }

    protected void onStop() {
        Log.d("onStop()");
        super.onStop();
        this.invokeMethod("onStop", new Class[0], new Object[0]);
    }

    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(STATE_PERMISSION, this.mPermission);
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.mPermission = savedInstanceState.getString(STATE_PERMISSION);
    }

    /**
     * Only the first permission and result are read, matching the single-permission requests
     * PermissionRequest makes. For example, a code of 10001 with a denial and rationale true gives
     * Normal, and 10002 in the same case gives denied. If rationale is false, the result is
     * OpenSettings whatever the code.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes other than the two permission codes pass to the superclass untouched.
        if(requestCode != REQUEST_PERMISSION_FIRST && requestCode != REQUEST_PERMISSION_FINAL) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PermissionRequest.getInstance().handlePermissionGranted();
        } else if(permissions.length == 0) {
            // An interrupted request comes back with empty arrays and counts as denied
            PermissionRequest.getInstance().handlePermissionDenied();
        } else {
            this.mPermission = permissions[0];
            // After a denial, false usually means the system will not show the dialog again, so
            // only the settings screen can still grant the permission.
            boolean result = ActivityCompat.shouldShowRequestPermissionRationale(this, this.mPermission);
            if(result) {
                if(requestCode == REQUEST_PERMISSION_FIRST) {
                    PermissionRequest.getInstance().handlePermissionNeedExplain(PermissionExplainType.Normal, this.mPermission);
                } else if(requestCode == REQUEST_PERMISSION_FINAL) {
                    PermissionRequest.getInstance().handlePermissionDenied();
                }
            } else {
                PermissionRequest.getInstance().handlePermissionNeedExplain(PermissionExplainType.OpenSettings, this.mPermission);
            }

        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's result code is ignored; the outcome is read from the current
        // permission state instead.
        if(requestCode == REQUEST_SETTINGS) {
            int result = PermissionChecker.checkSelfPermission(this.getApplicationContext(), this.mPermission);
            if(result != PermissionChecker.PERMISSION_GRANTED) {
                PermissionRequest.getInstance().handlePermissionDenied();
            } else {
                PermissionRequest.getInstance().handlePermissionGranted();
            }
        }

    }

    /**
     * Package-level access to the player field inherited from UnityPlayerActivity.
     */
    UnityPlayer getUnityPlayer() {
        return this.mUnityPlayer;
    }

    public void set(String key, Object value) {
        this.mInstanceHolderImpl.set(key, value);
    }

    public Object get(String key) {
        return this.mInstanceHolderImpl.get(key);
    }

    public void remove(String key) {
        this.mInstanceHolderImpl.remove(key);
    }

    /**
     * Subclasses may override this list; these classes come before manifest-declared ones, so
     * their methods are called first.
     */
    protected Class[] getDefaultClasses() {
        return new Class[]{JackpotActivityCallback.class};
    }

    // Default classes plus every manifest meta-data key whose value is "com.mellelia.jackpot.JackpotActivityProxy".
    private List<Class> getActivityClasses() {
        if(this.mActivityClasses != null) {
            return this.mActivityClasses;
        } else {
            this.mActivityClasses = new ArrayList<>(Arrays.asList(this.getDefaultClasses()));
            ApplicationInfo ai = null;

            try {
                // If the package lookup fails, the failure is only logged and the list keeps just
                // the default classes.
                ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException nameNotFound) {
                Log.d(nameNotFound.getMessage());
            }

            if(ai != null && ai.metaData != null) {
                Iterator<String> iterator = ai.metaData.keySet().iterator();

                while(iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = ai.metaData.get(key);
                    if(value instanceof String) {
                        // The meta-data key itself is taken as the class name; a class that cannot
                        // be loaded is logged and left out.
                        if("com.mellelia.jackpot.JackpotActivityProxy".equals(value)) {
                            try {
                                Class<?> proxyClass = Class.forName(key);
                                this.mActivityClasses.add(proxyClass);
                            } catch (ClassNotFoundException notFound) {
                                Log.d(notFound.getLocalizedMessage(), notFound);
                            }
                        }
                    }
                }
            }

            return this.mActivityClasses;
        }
    }

    // Calls the static method of the given name on each registered class that declares it.
    private void invokeMethod(String methodName, Class<?>[] parameterTypes, Object[] args) {
        if(this.mInstanceHolderImpl == null) {
            this.mInstanceHolderImpl = new InstanceHolderImpl();
        }

        Iterator<Class> iterator = this.getActivityClasses().iterator();

        while(iterator.hasNext()) {
            Class clazz = iterator.next();
            Method method = null;

            try {
                // getMethod sees only public methods with exactly these parameter types; a class
                // without one is logged and skipped.
                method = clazz.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException noSuchMethod) {
                Log.d(noSuchMethod.getLocalizedMessage(), noSuchMethod);
                continue;
            }

            try {
                // The null receiver means the target must be static. Any exception it throws
                // arrives wrapped and is rethrown as a RuntimeException, which ends the loop so
                // later classes are not called.
                method.invoke(null, args);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException invokeFailure) {
                throw new RuntimeException(invokeFailure);
            }
        }
    }
}
