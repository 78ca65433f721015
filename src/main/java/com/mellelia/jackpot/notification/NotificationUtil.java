/*
 * Stores scheduled local-notification records as JSON strings in the default SharedPreferences,
 * one entry per id plus a comma-joined list of every saved id, and builds the Intents and
 * PendingIntents that alarms fire. It also posts the notification itself. Saving writes the record
 * first and appends the id only after that commit succeeds; removing deletes the record first and
 * then drops the id. On Android 8.0 and above, notify needs the default channel to exist already
 * and otherwise returns without posting. With a summary id other than -1 on Android 7.0 and above,
 * the child notification joins a group and a group-summary notification is posted after it.
 */
package com.mellelia.jackpot.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mellelia.jackpot.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationUtil {

    /**
     * Extra keys shared by the alarm intent (getAlarmPendingIntent) and its reader
     * (TimerNotificationService.handleIntent), so a rename must be made on both sides at once.
     */
    public static final String INTENT_KEY = "jackpot_notification";
    public static final String INTENT_KEY_NOTIFICATION_ID = "jackpot_notification_id";
    public static final String INTENT_KEY_TITLE = "title";
    public static final String INTENT_KEY_MESSAGE = "message";
    public static final String INTENT_KEY_SOUND_NAME = "sound_name";
    public static final String INTENT_KEY_ATTACHMENT_NAME = "attachment_name";
    public static final String INTENT_KEY_USER_INFO = "user_info";
    public static final String INTENT_KEY_SUMMARY_NOTIFICATION_ID = "summary_notification_id";
    /**
     * Holds every saved id as one comma-joined string, for example "3,7,12"; an empty or absent
     * value means no ids.
     */
    private static final String PREF_KEY_NOTIFICATION_IDS = "JACKPOT_LOCAL_NOTIFICATION_IDS";
    /**
     * Per-record key is this prefix plus the decimal id, so id 7 is stored under
     * "JACKPOT_LOCAL_NOTIFICATION_7".
     */
    private static final String PREF_KEY_NOTIFICATION_PREFIX = "JACKPOT_LOCAL_NOTIFICATION_";
    /**
     * Field names of the stored JSON record; saveNotificationData and getNotificationData must use
     * the same set.
     */
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_DAYOFWEEK = "day_of_week";
    private static final String JSON_KEY_HOUR = "hour";
    private static final String JSON_KEY_MINUTES = "minutes";
    private static final String JSON_KEY_SECOND = "second";
    private static final String JSON_KEY_SOUND_NAME = "sound_name";
    private static final String JSON_KEY_ATTACHMENT_NAME = "attachment_name";
    private static final String JSON_KEY_IS_REPEAT = "is_repeat";
    private static final String JSON_KEY_USER_INFO = "user_info";
    private static final String JSON_KEY_SUMMARY_NOTIFICATION_ID = "summary_notification_id";

    /**
     * 恒常的BroadcastReceiver制御に伴い、BroadcastReceiver起動用インテントを生成する
     *
     * @param context  コンテキスト
     * @param isRepeat 繰り返し設定有かつAndroid 8.0未満の場合、Service起動用インテントを生成する
     * @return android.content.Intent
     */
    public static synchronized Intent getNotificationIntent(Context context, boolean isRepeat) {
        Intent intent;

        // Before Android 8.0 a repeating alarm targets the IntentService; every other case targets
        // the broadcast receiver. getPendingIntent must be given the same isRepeat so that it
        // wraps the intent with the matching getService or getBroadcast call.
        if (isRepeat && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // 繰り返し設定有り時
            // AndroidO未満ならサービスを利用する
            intent = new Intent(context, TimerNotificationService.class);
        } else {
            intent = new Intent(context, LocalNotificationReceiver.class);
        }

        // Both targets share this action. Intent matching ignores extras, so two alarms are told
        // apart only by the request code (the notification id) passed to getPendingIntent.
        intent.setAction("com.mellelia.jackpot.intent.action.LOCALPUSH");

        return intent;
    }

    /**
     * PendingIntent取得
     *
     * @param context        コンテキスト
     * @param intent         インテント
     * @param notificationId 通知ID
     * @param isRepeat       繰り返し設定有無
     * @return android.app.PendingIntent
     */
    public static synchronized PendingIntent getPendingIntent(Context context, Intent intent, int notificationId, boolean isRepeat) {
        PendingIntent pendingIntent;
        if (isRepeat && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent with this request code
            // before creating the new one, so the extras just put on the intent are the ones
            // delivered.
            pendingIntent = PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return pendingIntent;
    }


    /**
     * 通知データを保存する
     *
     * @param context             コンテキスト
     * @param notificationId      通知ID
     * @param title               通知のタイトル
     * @param message             通知のメッセージ
     * @param dayOfWeek           繰り返しタイミングとして指定曜日
     * @param hour                繰り返しタイミングとして指定時間
     * @param minutes             繰り返しタイミングとして指定分
     * @param second              繰り返しタイミングとして指定秒
     * @param fileName            効果音ファイルパス
     * @param attachmentFileName  添付ファイルの名前(リッチ通知で使用)
     * @param isRepeat            繰り返し有無
     * @param userInfoKeys        通知に記録する任意情報のキー
     * @param userInfoValues      通知に記録する任意情報の値
     * @param summaryNotificationId 同一の概要通知でまとめ表示する通知ID
     * @return boolean
     */
    public static synchronized boolean saveNotificationData(Context context, int notificationId, String title, String message, int dayOfWeek, int hour, int minutes,
                                                            int second, String fileName, String attachmentFileName, boolean isRepeat, String[] userInfoKeys, String[] userInfoValues, int summaryNotificationId) {
        // Builds the record that getNotificationData parses back.
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_TITLE, title);
            json.put(JSON_KEY_MESSAGE, message);
            json.put(JSON_KEY_DAYOFWEEK, dayOfWeek);
            json.put(JSON_KEY_HOUR, hour);
            json.put(JSON_KEY_MINUTES, minutes);
            json.put(JSON_KEY_SECOND, second);
            // JSONObject.put with a null value leaves the key out, so a null sound or attachment
            // name is simply absent, which the isNull checks in getNotificationData treat as
            // unset.
            json.put(JSON_KEY_SOUND_NAME, fileName);
            json.put(JSON_KEY_ATTACHMENT_NAME, attachmentFileName);
            json.put(JSON_KEY_IS_REPEAT, isRepeat);
            // User info is stored as one flat "key:value,key:value" string, not as a nested JSON
            // object.
            json.put(JSON_KEY_USER_INFO, convertJsonString(userInfoKeys, userInfoValues));
            json.put(JSON_KEY_SUMMARY_NOTIFICATION_ID, summaryNotificationId);
        } catch (JSONException ex) {
            Log.e(ex.getMessage());
            return false;
        }

        // Stays false unless both the record commit and the id-list commit succeed.
        boolean result = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editPref = pref.edit();

        String key = getNotificationDataKey(notificationId);
        editPref.putString(key, json.toString());
        // commit is synchronous, so the id is listed only once its record is on disk. The id is
        // appended without a duplicate check, so saving the same id twice lists it twice.
        if (editPref.commit()) {
            result = saveNotificationIds(context, notificationId);
        }

        return result;

    }

    /**
     * 通知データを取得する
     *
     * @param context        コンテキスト
     * @param notificationId 通知ID
     * @return NotificationData
     */
    public static synchronized NotificationData getNotificationData(Context context, int notificationId) {
        NotificationData data = null;

        String key = getNotificationDataKey(notificationId);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key and an empty stored string both yield null rather than an empty
        // NotificationData.
        if (!pref.contains(key)) {
            Log.e("shardPreferences is not contains:" + key);
            return null;
        }

        String strJson = pref.getString(key, "");
        if ("".equals(strJson)) {
            Log.e("shardPreferences has not data:" + key);
            return null;
        }

        data = new NotificationData();
        try {
            // getString, getBoolean and getInt throw when a key is missing or has the wrong type,
            // so any missing required field makes the whole lookup return null.
            JSONObject json = new JSONObject(strJson);
            data.setTitle(json.getString(JSON_KEY_TITLE));
            data.setMessage(json.getString(JSON_KEY_MESSAGE));
            data.setIsRepeat(json.getBoolean(JSON_KEY_IS_REPEAT));
            data.setDayOfWeek(json.getInt(JSON_KEY_DAYOFWEEK));
            data.setHour(json.getInt(JSON_KEY_HOUR));
            data.setMinutes(json.getInt(JSON_KEY_MINUTES));
            data.setSecond(json.getInt(JSON_KEY_SECOND));
            // Sound and attachment names are optional because saveNotificationData drops null
            // values; isNull also returns true for a missing key.
            if (!json.isNull(JSON_KEY_SOUND_NAME)) {
                data.setSoundName(json.getString(JSON_KEY_SOUND_NAME));
            }
            if (!json.isNull(JSON_KEY_ATTACHMENT_NAME)) {
                data.setAttachmentName(json.getString(JSON_KEY_ATTACHMENT_NAME));
            }
            // saveNotificationData always writes this key (possibly as an empty string), so
            // getString succeeds for records it wrote.
            data.setUserInfo(json.getString(JSON_KEY_USER_INFO));
            data.setSummaryNotificationId(json.getInt(JSON_KEY_SUMMARY_NOTIFICATION_ID));

        } catch (JSONException ex) {
            Log.e(ex.getMessage());
            return null;
        }
        return data;
    }

    /**
     * 通知IDに紐づく通知データを除去する
     *
     * @param context        コンテキスト
     * @param notificationId 通知ID
     * @return boolean
     */
    public static synchronized boolean removeNotificationData(Context context, int notificationId) {
        boolean result = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editPref = pref.edit();

        final String key = getNotificationDataKey(notificationId);
        // Removing a key that does not exist still commits successfully, so removing an unknown id
        // returns true once the id-list update also succeeds.
        editPref.remove(key);
        if (editPref.commit()) {
            result = removeNotificationId(context, notificationId);
        }
        return result;
    }

    /**
     * 通知を表示する。
     *
     * @param context             コンテキスト
     * @param notificationId      通知ID
     * @param title               通知のタイトル
     * @param message             通知のメッセージ
     * @param fileName            効果音ファイルパス
     * @param attachmentFileName  添付ファイルのパス
     * @param userInfo            通知に記録する任意情報
     * @param summaryNotificationId 同一の概要通知でまとめ表示する通知ID
     */
    public static void notify(Context context, Integer notificationId, String title, String message, String fileName, String attachmentFileName, String userInfo, Integer summaryNotificationId) {
        PendingIntent pendingIntent;
        PackageManager pkgManager = context.getPackageManager();
        // Tapping the notification opens the app's launcher activity; with SINGLE_TOP, an instance
        // already on top receives the intent instead of a new one being created.
        Intent launchIntent = pkgManager.getLaunchIntentForPackage(context.getPackageName());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These extras mirror the alarm intent's extras, but the summary id is not copied onto the
        // launch intent.
        launchIntent.putExtra(INTENT_KEY, true);
        launchIntent.putExtra(INTENT_KEY_NOTIFICATION_ID, notificationId);
        launchIntent.putExtra(INTENT_KEY_TITLE, title);
        launchIntent.putExtra(INTENT_KEY_MESSAGE, message);
        launchIntent.putExtra(INTENT_KEY_SOUND_NAME, fileName);
        launchIntent.putExtra(INTENT_KEY_ATTACHMENT_NAME, attachmentFileName);
        launchIntent.putExtra(INTENT_KEY_USER_INFO, userInfo);
        // Using the notification id as the request code keeps each notification's tap intent
        // separate, and FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same
        // id.
        pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final ApplicationInfo ai;
        try {
            // Manifest meta-data is read for the icons and colour; if the package lookup fails,
            // nothing is posted.
            ai = pkgManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e.getMessage());
            return;
        }

        // 小画像のリソース取得
        int iconSmallResId = getSmallIconResourceId(ai);
        android.util.Log.d("jackpot","iconSmallResId:" + iconSmallResId);
        // 小画像の色取得
        int smallIconColor = getSmallIconColor(context, ai);
        android.util.Log.d("jackpot","smallIconColor:" + smallIconColor);
        // 大画像のリソース取得
        int iconLargeResId = ai.metaData.getInt("com.mellelia.jackpot.notification.large_icon", 0);
        android.util.Log.d("jackpot","iconLargeResId:" + iconLargeResId);

        // バイブレーション・ライトの設定、効果音ファイルが無ければ既定の音も鳴らす
        int defaultFlags = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // Uri.EMPTY means no usable custom sound: the name was null or empty, or no file exists at
        // that path.
        Uri soundUri = getSoundUri(fileName);
        if (soundUri.equals(Uri.EMPTY)) {
            // The default sound is added only when no custom file is used, so a custom sound is
            // never layered over the default one.
            defaultFlags |= Notification.DEFAULT_SOUND;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getString(R.string.jackpot_default_notification_channel_id);
            builder = new Notification.Builder(context, channelId);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // The channel is created by UnityBridge.initialize; until then every post on Android
            // 8.0 and above stops here.
            if (channel == null) {
                Log.e("Initialization has not been performed.");
                return;
            }
            if (!soundUri.equals(Uri.EMPTY)) {
                channel.setSound(soundUri, getAudioAttributes());
            }
        } else {
            builder = new Notification.Builder(context);
        }

        // Auto-cancel removes the notification from the shade when its content intent is tapped.
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setTicker(title);
        builder.setSmallIcon(iconSmallResId);
        if (iconLargeResId != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconLargeResId));
        }
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());

        // イニシャライジングチャネルが呼ばれていない場合(AndroidO未満)、以下設定する
        // イニシャライジングチャネルが呼ばれている場合(AndroidO以上)の場合、チャネルの創設時に以下の設定を行う
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(defaultFlags);
            builder.setColor(smallIconColor);
            builder.setSound(soundUri, getAudioAttributes());
        } else {
            builder.setColor(smallIconColor);
        }

        //  画像付き通知
        if (attachmentFileName != null && !attachmentFileName.isEmpty()) {
            Bitmap bitmap;
            try {
                File tempFile = new File(attachmentFileName);
                Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
                Uri attachmentUri = Uri.fromFile(tempFile);
                InputStream inputStream = context.getContentResolver().openInputStream(attachmentUri);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                bufferedInputStream.close();

                bigPictureStyle.bigPicture(bitmap);
                bigPictureStyle.setBigContentTitle(title);

                builder.setStyle(bigPictureStyle);
            } catch (IOException e) {
                Log.e(e.getMessage());
            }
        }

        // -1 is the "no group" value, which is also the default that handleIntent uses. The group
        // key is the id as a decimal string, so summary id 100 gives group "100"; summaryNotify
        // must use the same key.
        if (summaryNotificationId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(summaryNotificationId.toString());
        }
        Notification notification = builder.build();

        // 通知を行う
        notificationManager.notify(notificationId, notification);

        // The summary is posted after the child. It reuses the child's tap intent, so tapping the
        // summary opens the app with the latest child's extras.
        if (summaryNotificationId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // グループ通知の親の通知を行う。
            summaryNotify(context, notificationManager, summaryNotificationId, pendingIntent, iconSmallResId, smallIconColor, defaultFlags, soundUri);
        }
    }


    /**
     * グルーピングされた通知の親通知を行う
     *
     * @param context             アプリコンテキスト
     * @param notificationManager NotificationManager
     * @param summaryNotificationId 同一の概要通知でまとめ表示する通知ID
     * @param pendingIntent       ペンディングインテント
     * @param iconSmallResId      スモールアイコンID
     * @param smallIconColor      スモールアイコンの色
     * @param defaultFlags        バイブレーション設定
     * @param soundUri            効果音のUri
     */
    private static void summaryNotify(Context context, NotificationManager notificationManager, Integer summaryNotificationId, PendingIntent pendingIntent, Integer iconSmallResId, Integer smallIconColor, Integer defaultFlags, Uri soundUri) {

        // The summary uses the same default channel as its children. Unlike notify, this method
        // does not check that the channel exists; it relies on notify having already returned if
        // the channel was missing.
        Notification.Builder summaryBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getString(R.string.jackpot_default_notification_channel_id);
            summaryBuilder = new Notification.Builder(context, channelId);
        } else {
            summaryBuilder = new Notification.Builder(context);
        }

        android.util.Log.d("jackpot summaryNotify","builder create.");
        // ユーザーへの通知設定
        // iconは必須
        // textは、グループ化の複数通知は子のテキストが表示されるので不要
        summaryBuilder.setContentIntent(pendingIntent);
        summaryBuilder.setAutoCancel(true);
        summaryBuilder.setSmallIcon(iconSmallResId);
        android.util.Log.d("jackpot summaryNotify","setSmallIcon:" + iconSmallResId);

        // イニシャライジングチャネルが呼ばれていない場合(AndroidO未満)、以下設定する
        // イニシャライジングチャネルが呼ばれている場合(AndroidO以上)の場合、チャネルの創設時に以下の設定を行う
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            summaryBuilder.setDefaults(defaultFlags);
            android.util.Log.d("jackpot summaryNotify ","setDefaults:" + defaultFlags);
            summaryBuilder.setColor(smallIconColor);
            android.util.Log.d("jackpot summaryNotify ","setColor:" + smallIconColor);
            summaryBuilder.setSound(soundUri, getAudioAttributes());
            android.util.Log.d("jackpot summaryNotify ","setSound:" + soundUri.toString());
        } else {
            summaryBuilder.setColor(smallIconColor);
            android.util.Log.d("jackpot summaryNotify ","setColor:" + smallIconColor);
        }

        // The group key must equal the one set on the child in notify, or the child will not be
        // bundled under this summary.
        summaryBuilder.setGroup(summaryNotificationId.toString());
        summaryBuilder.setGroupSummary(true);
        android.util.Log.d("jackpot summaryNotify ","setGroup:" + summaryNotificationId);


        Notification summaryNotification = summaryBuilder.build();
        // Summary and child notifications share one id space, so a child posted with the same
        // number as a summary id is replaced by the summary.
        notificationManager.notify(summaryNotificationId, summaryNotification);

        android.util.Log.d("jackpot summaryNotify ","notificationId:" + summaryNotificationId);
    }

    /**
     * 通知IDを保存する
     *
     * @param context        コンテキスト
     * @param notificationId 通知ID
     * @return boolean
     */
    public static boolean saveNotificationIds(Context context, int notificationId) {
        // No saved ids (null) is treated as an empty list before the new id is appended.
        String[] arr = getNotificationIds(context);
        if (arr == null) {
            arr = new String[0];
        }
        ArrayList<String> idList = new ArrayList<>(Arrays.asList(arr));

        idList.add(String.valueOf(notificationId));
        StringBuilder sb = new StringBuilder();
        for (String s : idList) {
            sb.append(s);
            sb.append(",");
        }

        // Strips the trailing comma; the list holds at least the new id, so the builder is never
        // empty here. For example, "3,7" plus id 12 is stored as "3,7,12".
        String joinedIds = sb.substring(0, sb.length() - 1);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editPref = pref.edit();

        editPref.putString(PREF_KEY_NOTIFICATION_IDS, joinedIds);
        return editPref.commit();
    }

    /**
     * 通知IDを除去する
     *
     * @param context        コンテキスト
     * @param notificationId 通知ID
     * @return boolean
     */
    public static boolean removeNotificationId(Context context, int notificationId) {
        String[] arr = getNotificationIds(context);
        // With nothing stored, there is nothing to remove and no write happens; this counts as
        // success.
        if (arr == null || arr.length == 0) {
            return true;
        }

        StringBuilder sb = new StringBuilder();
        for (String s : arr) {
            // Every copy of the id is dropped, so duplicates left by repeated saves all go. For
            // example, removing 7 from "3,7,12" leaves "3,12".
            if (!String.valueOf(notificationId).equals(s)) {
                sb.append(s);
                sb.append(",");
            }
        }
        String joinedIds = "";
        // Removing the last id stores "", which getNotificationIds reports as no ids (null).
        if (sb.length() > 0) {
            joinedIds = sb.substring(0, sb.length() - 1);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editPref = pref.edit();

        editPref.putString(PREF_KEY_NOTIFICATION_IDS, joinedIds);
        return editPref.commit();
    }

    /**
     * 全ての通知IDを除去する
     *
     * @param context コンテキスト
     */
    public static void removeAllNotificationIds(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editPref = pref.edit();
        editPref.remove(PREF_KEY_NOTIFICATION_IDS);
        // Only the id list is cleared, asynchronously via apply; the per-id JSON records under the
        // prefix key stay in preferences.
        editPref.apply();
    }

    /**
     * 保存されている通知IDの配列を取得
     *
     * @param context コンテキスト
     * @return java.lang.String[]
     */
    public static String[] getNotificationIds(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String strList = pref.getString(PREF_KEY_NOTIFICATION_IDS, "");
        // Returns null rather than an empty array when nothing is saved, so every caller must
        // check for null.
        if (strList.length() != 0) {
            return strList.split(",");
        } else {
            return null;
        }
    }

    /**
     * The name is treated as a filesystem path; the sound is used only if the file exists when the
     * notification is posted.
     */
    private static Uri getSoundUri(String fileName) {
        if (fileName == null || fileName.equals("")) {
            return Uri.EMPTY;
        }

        File sound = new File(fileName);
        if (!sound.exists()) {
            return Uri.EMPTY;
        }

        return Uri.fromFile(sound);
    }

    /**
     * @param notificationId 通知ID
     * @return String
     */
    private static String getNotificationDataKey(int notificationId) {
        return PREF_KEY_NOTIFICATION_PREFIX + String.valueOf(notificationId);
    }

    /**
     * @param keys   キー配列
     * @param values 値配列
     * @return String
     */
    private static String convertJsonString(String[] keys, String[] values) {
        // Pairs keys and values by index into "k:v" items joined by commas, for example ["a","b"]
        // and ["1","2"] give "a:1,b:2". values must be at least as long as keys.
        // UnityBridge.getJsonString splits on ',' and ':', so neither may appear inside a key or
        // value.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            builder.append(keys[i]);
            builder.append(":");
            builder.append(values[i]);
            if (i < keys.length - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * 音の属性を取得する
     *
     * @return android.media.AudioAttributes
     */
    private static AudioAttributes getAudioAttributes() {
        // Marks the sound as a notification sound, mapped to the notification stream on older
        // platforms.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .build();
    }

    /**
     * 通知チャネルを作成
     *
     * @param context     コンテキスト
     * @param channelId   チャネルID
     * @param description チャネルの説明
     * @return android.app.NotificationChannel
     */
    protected static NotificationChannel createNotificationChannel(Context context, String channelId, String description) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Lights and vibration are enabled here because, on Android 8.0 and above, notify does not
        // set these defaults per notification. Its caller in UnityBridge creates the channel only
        // when none exists under this id.
        NotificationChannel channel = new NotificationChannel(channelId, description, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
        return channel;
    }

    /**
     * 小アイコンのリソースID取得する
     *
     * @param ai ApplicationInfo
     * @return int
     */
    private static int getSmallIconResourceId(ApplicationInfo ai) {
        // Three-step fallback: the library's own small-icon meta-data, then a second default-icon
        // key, then the application icon.
        int result = ai.metaData.getInt("com.mellelia.jackpot.notification.small_icon", 0);
        if (result == 0) {
            result = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
        }
        if (result == 0) {
            result = ai.icon;
        }
        return result;
    }

    /**
     * 小アイコンの色を取得する
     *
     * @param context コンテキスト
     * @param ai      ApplicationInfo
     * @return int
     */
    private static int getSmallIconColor(Context context, ApplicationInfo ai) {
        //　小画像の色取得
        int smallIconColor = -1;
        try {
            int smallIconColorId = ai.metaData.getInt("com.mellelia.jackpot.notification.small_icon_color", 0);
            if (smallIconColorId != 0) {
                // The meta-data holds a resource id, and the colour is read as an integer
                // resource; a missing resource is logged and the next source is tried.
                smallIconColor = context.getResources().getInteger(smallIconColorId);
            }
        } catch (Resources.NotFoundException e) {
            Log.e(e.getMessage());
        }

        if (smallIconColor == -1) {
            try {
                int smallIconColorId = ai.metaData.getInt("com.google.firebase.messaging.default_notification_color", 0);
                if (smallIconColorId != 0) {
                    smallIconColor = context.getResources().getInteger(smallIconColorId);
                }
            } catch (Resources.NotFoundException e) {
                Log.e(e.getMessage());
            }
        }

        if (smallIconColor == -1) {
            // Gray is used when neither meta-data key gives a colour.
            smallIconColor = Color.GRAY;
        }
        return smallIconColor;
    }
}
