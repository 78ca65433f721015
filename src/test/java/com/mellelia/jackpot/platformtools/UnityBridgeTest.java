package com.mellelia.jackpot.platformtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.jackpot.ResemaraDetectionIdentiferRequest;
import com.mellelia.testsupport.Game;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private JackpotActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Game.start();
    }

    private void installPlayServices(long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.setLongVersionCode(versionCode);
        shadowOf(mActivity.getPackageManager()).installPackage(info);
    }

    @Test
    public void theCarrierIsReadFromAReadySimOnly() {
        TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("44010");
        shadowOf(telephony).setSimOperatorName("Harbor Mobile");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("0", UnityBridge.getCarrierCode());
        assertEquals("", UnityBridge.getCarrierName());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("44010", UnityBridge.getCarrierCode());
        assertEquals("Harbor Mobile", UnityBridge.getCarrierName());
        shadowOf(telephony).setSimOperator("");
        assertEquals("0", UnityBridge.getCarrierCode());
    }

    /** The device's Wi-Fi levels: a level each 20 dBm above -100 dBm (Robolectric answers 0). */
    @Implements(WifiManager.class)
    public static class ShadowLeveledWifiManager extends ShadowWifiManager {
        @Implementation
        protected int calculateSignalLevel(int rssi) {
            return (rssi + 100) / 20;
        }
    }

    @Test
    @Config(shadows = ShadowLeveledWifiManager.class)
    public void theSignalsAreTheDevicesLevels() {
        // on mobile data with no signal strength known yet, both are 0
        assertEquals(0, UnityBridge.getWifiStrength());
        assertEquals(0, UnityBridge.getMobileSignal());
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-45);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(wifi);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertEquals(2, UnityBridge.getWifiStrength());

        TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSignalStrength(lteSignal(-100));
        assertEquals(50, UnityBridge.getMobileSignal());
        shadowOf(telephony).setSignalStrength(lteSignal(-80));
        assertEquals(100, UnityBridge.getMobileSignal());
    }

    private static SignalStrength lteSignal(int rsrp) {
        CellSignalStrengthLte lte = ReflectionHelpers.callConstructor(CellSignalStrengthLte.class,
                ClassParameter.from(int.class, -60), ClassParameter.from(int.class, rsrp), ClassParameter.from(int.class, -10),
                ClassParameter.from(int.class, 10), ClassParameter.from(int.class, 10), ClassParameter.from(int.class, 1));
        return ReflectionHelpers.callConstructor(SignalStrength.class,
                ClassParameter.from(CellSignalStrengthCdma.class, new CellSignalStrengthCdma()),
                ClassParameter.from(CellSignalStrengthGsm.class, new CellSignalStrengthGsm()),
                ClassParameter.from(CellSignalStrengthWcdma.class, new CellSignalStrengthWcdma()),
                ClassParameter.from(CellSignalStrengthTdscdma.class, new CellSignalStrengthTdscdma()),
                ClassParameter.from(CellSignalStrengthLte.class, lte),
                ClassParameter.from(CellSignalStrengthNr.class, new CellSignalStrengthNr()));
    }

    @Test
    public void aSharedFileGoesThroughTheProviderWithoutTheDeniedApps() throws Exception {
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.Composer");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        for (ComponentName app : new ComponentName[]{twitter, mail}) {
            shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("image/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(app, filter);
        }
        File shot = new File(mActivity.getCacheDir(), "shot.png");
        shot.createNewFile();

        UnityBridge.shareContents("My fleet", shot.getPath(), null, true, false, false);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://jp.mellelia.captain283.platformtools.fileprovider/cache/shot.png", uri.toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("My fleet", share.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS);
        assertArrayEquals(new Parcelable[]{twitter}, excluded);

        UnityBridge.shareContents("Just text", "", "Share", false, false, false);
        share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
    }

    @Test
    public void playServicesAvailabilityVersionAndMarket() {
        assertFalse(UnityBridge.isGooglePlayServicesAvailable(0));
        assertEquals(-1, UnityBridge.GetGooglePlayServicesVersion());
        installPlayServices(12000000);
        assertTrue(UnityBridge.isGooglePlayServicesAvailable(0));
        assertFalse(UnityBridge.isGooglePlayServicesAvailable(13000000));
        assertEquals(12000000, UnityBridge.GetGooglePlayServicesVersion());

        shadowOf(mActivity.getPackageManager()).setInstallSourceInfo(mActivity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", UnityBridge.GetMarketInfo());
    }

    @Test
    public void theAdInfoAndTheResemaraIdComeFromPlayServices() throws Exception {
        UnityBridge.getAdInfo();
        assertEquals("GooglePlayServicesNotAvailable", Game.awaitMessage("OnFailureGetAdInfo"));
        List<String> resemara = new ArrayList<>();
        new ResemaraDetectionIdentiferRequest((id, kind) -> resemara.add(id + ":" + kind)).createResemaraDetectionId();
        Game.await(() -> resemara.size() == 1);
        assertEquals(":2", resemara.get(0));

        installPlayServices(23000000);
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(mActivity).getId();
        UnityBridge.getAdInfo();
        assertEquals(adId, Game.awaitMessage("OnSuccessGetAdInfo"));
        new ResemaraDetectionIdentiferRequest((id, kind) -> resemara.add(id + ":" + kind)).createResemaraDetectionId();
        Game.await(() -> resemara.size() == 2);
        byte[] md5 = MessageDigest.getInstance("MD5").digest((adId + mActivity.getPackageName()).getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)) + ":0", resemara.get(1));

        Settings.Secure.putInt(mActivity.getContentResolver(), "limit_ad_tracking", 1);
        UnityBridge.getAdInfo();
        Game.await(() -> Game.messages("OnFailureGetAdInfo").size() == 2);
        assertEquals("TrackingDisable", Game.messages("OnFailureGetAdInfo").get(1));
    }

    @Test
    public void theSdctIsAttestedOrRetriedWithBackoff() throws Exception {
        SDCTClient.GetSDCT("nonce-of-the-game-server");
        assertEquals("GooglePlayServiceInvalid", Game.awaitMessage("OnFailureSDCT"));

        installPlayServices(23000000);
        SDCTClient.GetSDCT("nonce-of-the-game-server");
        String jws = Game.awaitMessage("OnSuccessSDCT");
        JSONObject payload = new JSONObject(new String(Base64.decode(jws.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("nonce-of-the-game-server", new String(Base64.decode(payload.getString("nonce"), 0), StandardCharsets.UTF_8));

        // a nonce shorter than 16 bytes is refused: retried after 1, 2 and 4 seconds, then reported
        SDCTClient.GetSDCT("short");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertEquals(1, Game.messages("OnFailureSDCT").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("GooglePlayServiceInvalid", "10"), Game.messages("OnFailureSDCT"));

        shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName())
                .applicationInfo.metaData.remove("com.mellelia.jackpot.platformtools.postAPIKey");
        SDCTClient.GetSDCT("nonce-of-the-game-server");
        assertEquals(List.of("GooglePlayServiceInvalid", "10", ""), Game.messages("OnFailureSDCT"));
    }
}
