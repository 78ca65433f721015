/*
 * Exposes static helpers that Unity code calls to read device and install details from the game's
 * current activity, taken each time from UnityPlayer.currentActivity, and to start sharing.
 * Carrier, Wi-Fi and mobile signal readings choose an API path by SDK level. When no SIM, network
 * or signal is present they fall back to "0", "" or 0. Sharing builds an ACTION_SEND intent,
 * resolves the matching activities, and wraps the intent in a chooser that leaves out denied
 * packages. The advertising id lookup runs on its own thread and answers only through
 * UnitySendMessage to a receiver object, never by return value.
 */
package com.mellelia.jackpot.platformtools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnityBridge {
    /**
     * Returns the SIM operator code only when the SIM is ready and the code is all digits. An
     * empty or non-numeric code fails the ^[0-9]+$ match, so the result is then "0".
     */
    public static String getCarrierCode() {
        TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY){
            String carrierCode = telephonyManager.getSimOperator();
            Pattern pattern = Pattern.compile("^[0-9]+$");
            Matcher m = pattern.matcher(carrierCode);
            if(m.matches()){
                return carrierCode;
            }
        }

        return "0";
    }

    /**
     * Returns the operator name only for a ready SIM; otherwise it returns an empty string, not
     * "0" as the carrier code does.
     */
    public static String getCarrierName() {
        TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY){
            return telephonyManager.getSimOperatorName();
        }

        return "";
    }

    /**
     * Chooses the Wi-Fi reading by API level: from Android 12 (S) through the active network's
     * transport info, below that through WifiManager.getConnectionInfo(). The two helpers return
     * values on different scales, described on each.
     */
    public static int getWifiStrength() {
        int signal = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            signal = getWifiSignalLevel();
        }else{
            signal = getWifiSignalLevelApiLevelBelow31();
        }

        return signal;
    }

    /**
     * Returns the level from calculateSignalLevel(int), which runs from 0 up to the platform's
     * getMaxSignalLevel(), not a percentage.
     */
    private static int getWifiSignalLevel(){
        final Context context = UnityPlayer.currentActivity;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, or one whose transport info is not a WifiInfo (mobile data),
        // there is no Wi-Fi signal and the level is 0.
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (networkCapabilities == null || !(networkCapabilities.getTransportInfo() instanceof WifiInfo)) {
            return 0;
        }
        WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
        int signalStrength = wifiInfo.getRssi();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        int signalLevel = wifiManager.calculateSignalLevel(signalStrength);
        return signalLevel;
    }

    /**
     * Maps the RSSI onto 101 buckets, so the result runs from 0 to 100 and reads as a percentage.
     */
    private static int getWifiSignalLevelApiLevelBelow31(){
        final Context context = UnityPlayer.currentActivity;
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int signalStrength = wifiInfo.getRssi();
        int signalLevel = wifiManager.calculateSignalLevel(signalStrength,101);
        return signalLevel;
    }

    /**
     * From Android 9 (P) reads the signal level 0..4 and scales it to a percentage: level 3 gives
     * 3 / 4.0 * 100 = 75, and level 4 gives 100. Earlier versions always return 0.
     */
    public static int getMobileSignal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Context context = UnityPlayer.currentActivity;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength signalInfo = telephonyManager.getSignalStrength();
            // No signal strength (no SIM, flight mode) counts as level 0
            int signalLevel = (signalInfo != null) ? signalInfo.getLevel() : 0;
            int result = 0;
            if(signalLevel > 0) {
                result = (int)(signalLevel / 4.0f * 100.0f);
            }
            return result;
        }
        return 0;
    }

    /**
     * Shares text through the system chooser, with an image attached when filename is non-empty.
     * The file is turned into a content URI by the app's file provider under the authority
     * <package>.platformtools.fileprovider. Each disable flag adds that service's package names to
     * a deny list, which is passed on to the chooser builder. A null title falls back to the
     * content text.
     */
    public static void shareContents(String content, String filename, String title, boolean disableTwitter, boolean disableFacebook, boolean disableWeibo){
        Activity activity = UnityPlayer.currentActivity;
        if(activity == null) {
            Log.d("PatformTools", "No current activity." + filename);
            return;
        }

        Uri uri = null;
        if(filename != null && !filename.isEmpty()) {
            File extCacheFileForImg = new File(filename);
            uri = PlatformToolsFileProvider.getUriForFile(activity, activity.getApplicationInfo().packageName + ".platformtools.fileprovider", extCacheFileForImg);
        }

        ArrayList<String> shareDenyApps = new ArrayList<>();
        if(disableTwitter){
            shareDenyApps.add("com.twitter.android");
        }
        if(disableFacebook){
            shareDenyApps.add("com.facebook.katana");
        }
        if(disableWeibo){
            shareDenyApps.add("com.weico.international");
            shareDenyApps.add("com.sina.weibo");
        }

        if(title == null){
            title = content;
        }

        // A null result means no app is left to share with, so nothing is started.
        Intent openIntent = excludeApplication(activity, uri, content, title, shareDenyApps.toArray(new String[shareDenyApps.size()]));
        if (openIntent != null) {
            activity.startActivity(openIntent);
        }
    }
    private static Intent excludeApplication(Activity activity, Uri uri, String content, String title, String[] excludeApplication) {
        Context context = activity.getApplicationContext();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if(uri != null) {
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setClipData(ClipData.newRawUri(null, uri));
        }else{
            shareIntent.setType("text/plain");
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_ALL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getChooserIntentOverAndroidN(resInfos, shareIntent, title, excludeApplication);
        } else {
            return getChooserIntentUnderAndroidM(resInfos, shareIntent, title, excludeApplication);
        }
    }

    /**
     * Lists every resolved component whose package is on the deny list in EXTRA_EXCLUDE_COMPONENTS
     * and keeps the generic intent as the chooser target. It therefore always returns an intent,
     * even when every target is excluded.
     */
    private static Intent getChooserIntentOverAndroidN(List<ResolveInfo> resInfos,Intent shareIntent, String title, String[] excludeApplication) {
        List<ComponentName> excludeComponentNames = new ArrayList<ComponentName>();
        for (ResolveInfo resInfo : resInfos) {
            ComponentName resInfoCN = new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
            for (String application : excludeApplication) {
                if (application.equals(resInfo.activityInfo.packageName)) {
                    excludeComponentNames.add(resInfoCN);
                }
            }
        }

        Intent chooserIntent = Intent.createChooser(shareIntent, title);
        chooserIntent
                .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludeComponentNames.toArray(new Parcelable[] {}));

        return chooserIntent;
    }

    /**
     * Builds one explicit intent per allowed component, so denied packages never appear in the
     * chooser. Each clone keeps the type, extras, ClipData and flags of the shared intent.
     */
    private static Intent getChooserIntentUnderAndroidM(List<ResolveInfo> resInfos,Intent shareIntent, String title, String[] excludeApplication) {
        List<Intent> targetIntents = new ArrayList<Intent>();
        for (ResolveInfo resInfo : resInfos) {
            Intent targetIntent = (Intent) shareIntent.clone();
            String packageName = resInfo.activityInfo.packageName;

            boolean isDenied = false;
            for (String application : excludeApplication) {
                if (application.equals(packageName)) {
                    isDenied = true;
                    break;
                }
            }
            if (isDenied) continue;

            targetIntent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
            targetIntents.add(targetIntent);
        }

        // The first allowed target becomes the chooser base and the rest go in as initial intents.
        // If every target is excluded or none resolves, there is nothing to share with.
        if (targetIntents.isEmpty()) {
            return null;
        }
        Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[] {}));

        return chooserIntent;
    }

    /**
     * A minApkVersion of zero or less checks only that Play services are present and usable; a
     * positive value also requires at least that version. Only ConnectionResult.SUCCESS counts as
     * available.
     */
    public static boolean isGooglePlayServicesAvailable(int minApkVersion) {
        Activity activity = UnityPlayer.currentActivity;
        if(minApkVersion <= 0) {
            int googlePlayServiceCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            return googlePlayServiceCheck == ConnectionResult.SUCCESS;
        }else{
            int googlePlayServiceCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity, minApkVersion);
            return googlePlayServiceCheck == ConnectionResult.SUCCESS;
        }
    }

    /**
     * Reads the installed Play services version code: the long version code from Android 9 (P) on,
     * and the int versionCode below it. Both helpers return -1 when the package is not installed.
     */
    public static long GetGooglePlayServicesVersion() {
        long result = -1;
        Context context = UnityPlayer.currentActivity;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            result = getPlayServiceVersionApiLevelBelow28(context);
        }else {
            result = getPlayServiceVersion(context);
        }

        return result;
    }

    public static long getPlayServiceVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.google.android.gms", 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static long getPlayServiceVersionApiLevelBelow28(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Reports which package installed this app, through
     * InstallSourceInfo.getInstallingPackageName() from Android 11 (R) on and through
     * getInstallerPackageName() below it. A failed lookup leaves the result as the empty string.
     */
    public static String GetMarketInfo() {
        String marketId = "";
        Context context = UnityPlayer.currentActivity;
        String packageName = context.getApplicationContext().getPackageName();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                InstallSourceInfo info = context.getPackageManager().getInstallSourceInfo(packageName);
                if(info != null) {
                    marketId = info.getInstallingPackageName();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // market id stays empty
            }
        }else {
            marketId = getInstallerPackageNameApiLevelBelow30(context, packageName);
        }

        return marketId;
    }

    private static String getInstallerPackageNameApiLevelBelow30(Context context, String packageName) {
        try {
            return context.getPackageManager().getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Method names on the Unity object named by GET_AD_INFO_RECEIVER that receive the result; the
     * string argument is the id on success or an error tag on failure.
     */
    private final static String GET_AD_INFO_RESULT_SUCCESS = "OnSuccessGetAdInfo";
    private final static String GET_AD_INFO_RESULT_FAILED = "OnFailureGetAdInfo";
    private final static String GET_AD_INFO_RECEIVER = "AdInfoResultReceiver";
    /**
     * Fetches the advertising id on a new background thread, because AdvertisingIdClient blocks
     * and must not run on the main thread, and returns at once. The id is sent only when limit ad
     * tracking is off. Otherwise, and for each listed failure type, the failure method gets a
     * fixed error tag; any other exception is reported as UnknownError.
     */
    public static void getAdInfo() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
                    final String id = adInfo.getId();
                    final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                    if(!isLAT) {
                        UnityPlayer.UnitySendMessage(GET_AD_INFO_RECEIVER, GET_AD_INFO_RESULT_SUCCESS, id);
                    }else{
                        String errorId = "TrackingDisable";
                        UnityPlayer.UnitySendMessage(GET_AD_INFO_RECEIVER, GET_AD_INFO_RESULT_FAILED, errorId);
                    }
                } catch (GooglePlayServicesNotAvailableException e) {
                    String errorId = "GooglePlayServicesNotAvailable";
                    UnityPlayer.UnitySendMessage(GET_AD_INFO_RECEIVER, GET_AD_INFO_RESULT_FAILED, errorId);
                } catch (IOException e) {
                    String errorId = "GooglePlayServicesDisconnect";
                    UnityPlayer.UnitySendMessage(GET_AD_INFO_RECEIVER, GET_AD_INFO_RESULT_FAILED, errorId);
                } catch (GooglePlayServicesRepairableException e) {
                    String errorId = "GooglePlayServicesRepairable";
                    UnityPlayer.UnitySendMessage(GET_AD_INFO_RECEIVER, GET_AD_INFO_RESULT_FAILED, errorId);
                } catch (Exception e) {
                    String errorId = "UnknownError";
                    UnityPlayer.UnitySendMessage(GET_AD_INFO_RECEIVER, GET_AD_INFO_RESULT_FAILED, errorId);
                }
            }
        });
        thread.start();
    }
}
