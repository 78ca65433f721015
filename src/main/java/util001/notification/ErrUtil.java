/*
 * Holds the error-report notification options as static ints and gives helpers that check API
 * levels, notification permission and whether the app is in the foreground. setOption reads int
 * fields from a config class by reflection and checks every one of them. It then applies a preset
 * chosen by optMode and lets each config value override the preset. Two other reflective calls
 * fetch strings from a second class and return "" when they get no string.
 */
package util001.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class ErrUtil {
    static public final boolean NOTIFICATION_INVALID=false;

    static public final int MINAARSUPPORTAPI = 21; //アプリでサポートする最小のAPI(AndroidRuntime)
    /**
     * Both class names are looked up by reflection. If a class is absent, setOption keeps the
     * defaults and the string getters return "".
     */
    static public final String configClass="util001.notification.CustomOption";
    static public final String getDataClass="util001.notification.ErrReportCustom";

    //----------------------------------------
    // customパラメータのオーバーライド、ちょっとだけん
    //----------------------------------------
    public static int optMode=0;
    /**
     * A minimum API of 0 means "never". isApiAtLeast returns false for 0, so minApiNewNotif=0
     * disables the check on any device, while 33 enables it on API 33 and up.
     */
    public static int minApiNewNotif=0;
        public static int minApiNewFinMethods=0;
        public static int useOldFinMethodsPartly=0;
    public static int useBackGroundNotif=1;
        public static int useDirectNotif=0;
        public static int useToast=0;
     /**
      * The notification minimum API defaults to the app's lowest supported API, 21.
      */
     public static int minApiNotif=MINAARSUPPORTAPI;
     public static int addErrLog=0;
     public static int useCustomToast=0;

     /**
      * These are the results of isAppStatus: DEFAULT when no application context exists yet, and
      * FOREGROUND or BACKGROUND otherwise.
      */
     static public final int APPSTATUS_DEFAULT=0;
     static public final int APPSTATUS_FOREGROUND=1;
     static public final int APPSTATUS_BACKGROUND=2;
     static public final int DIRECT_NOTIFY_WAIT=2000;
     //----------------------------------------

    static public final boolean NOTIFICATION_VALID=true;

    /**
     * callGetErrLogString uses this limit. A 150-character log string comes back as its first 100
     * characters.
     */
    static public final int ERRLOG_STRINGLIMIT=100; //エラーログはこの文字数で切り詰める

    /**
     * These are the exact method names invoked on the data class. Renaming those methods makes the
     * getters return "".
     */
    static public final String getCustomToastMessage="getCustomToastMessage";
    static public final String getErrLogString= "getErrLogString";

    // 通知が許可されているかを返す。
    static public boolean isNotification(){
        // Below API 24, and when there is no context or NotificationManager, the method reports
        // notifications as allowed without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API24以上で有効となる
            Context context = ErrReport.getApplicationContext();
            if (context != null) {
                NotificationManager nmgr =
                        (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                if (nmgr != null) {
                    return nmgr.areNotificationsEnabled();
                }
            }
        }
        return NOTIFICATION_VALID;
    }

    /**
     * The three public checks differ only in name. Each passes its API to isApiAtLeast.
     */
    static public boolean isNewFinishMethods(int checkApi){
        return isApiAtLeast(checkApi);
    }

    static private boolean isApiAtLeast(int checkApi){
        // For example, on an API 34 device checkApi=33 gives true, checkApi=35 gives false and
        // checkApi=0 gives false.
        if(checkApi==0) return false;
        return (Build.VERSION.SDK_INT>=checkApi);
    }

    static public boolean isNewNotification(int checkApi){
        return isApiAtLeast(checkApi);
    }

    static public boolean isErrorReportInit(int checkApi){
        return isApiAtLeast(checkApi);
    }


    private static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Only the process whose name equals the package name matches, so a secondary process named
     * with a ":suffix" is not found and null is returned.
     */
    private static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo(Context context){
        ActivityManager.RunningAppProcessInfo currentProcessInfo = null;
        List<ActivityManager.RunningAppProcessInfo> processes = getActivityManager(context).getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(context.getPackageName())) {
                currentProcessInfo = info;
                break;
            }
        }
        return currentProcessInfo;
    }

    static public int isAppStatus(){
        int ret=APPSTATUS_DEFAULT;
        Context context= ErrReport.getApplicationContext();
        if (context != null) {
            ret=APPSTATUS_BACKGROUND;
            //アプリケーションの実行状態をチェック
            ActivityManager.RunningAppProcessInfo info = getCurrentProcessInfo(context);
            // Equality with IMPORTANCE_FOREGROUND is required. Any other importance, such as a
            // foreground service or visible state, counts as background, as does a null process
            // info.
            boolean isForeground = (info != null && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            if(isForeground){
                ret=APPSTATUS_FOREGROUND;
            }
        }
        return ret;
    }

    /**
     * Only 1 enables an option. 0, 2 and every other value give false.
     */
    static public boolean isOptionEnable(int mode){
        boolean ret=false;
        switch (mode) {
            case 1:
                ret = true;
                break;
            case 0:
            default:
                break;
        }
        return ret;
    }

    static public void setOption(){
        // The keys list the only config fields setOption accepts. The null values stand for fields
        // the config class does not declare.
        HashMap<String, Object> optionMap = new HashMap<String, Object>();
        optionMap.put("optMode",null);
        optionMap.put("minApiNewNotif",null);
        optionMap.put("minApiNewFinMethods",null);
        optionMap.put("useOldFinMethodsPartly",null);
        optionMap.put("useBackGroundNotif",null);
        optionMap.put("useDirectNotif",null);
        optionMap.put("useToast",null);
        optionMap.put("minApiNotif",null);
        optionMap.put("addErrLog",null);
        optionMap.put("useCustomToast",null);

        // The steps run in this order: validate every config field, copy the values, set optMode,
        // apply its preset, then override single fields. An explicit config value therefore beats
        // the preset value.
        if(hasAllOptionFields(optionMap)){
            if(fillOptionMap(optionMap)){
                // Keys the config class does not declare stay null, so those options keep their
                // current values.
                if(optionMap.get("optMode")!=null){
                    // Reading an int field reflectively yields a boxed Integer, so the cast holds
                    // after validation.
                    optMode=(Integer)optionMap.get("optMode");
                }
                // For an unknown optMode the preset returns false and no other option is
                // overridden, though optMode itself already holds the unknown value.
                if(applyOptionMode()){
                    if(optionMap.get("minApiNewNotif")!=null){
                        minApiNewNotif=(Integer)optionMap.get("minApiNewNotif");
                    }
                    if(optionMap.get("minApiNewFinMethods")!=null){
                        minApiNewFinMethods=(Integer)optionMap.get("minApiNewFinMethods");
                    }
                    if(optionMap.get("useOldFinMethodsPartly")!=null){
                        useOldFinMethodsPartly=(Integer)optionMap.get("useOldFinMethodsPartly");
                    }
                    if(optionMap.get("useBackGroundNotif")!=null){
                        useBackGroundNotif=(Integer)optionMap.get("useBackGroundNotif");
                    }
                    if(optionMap.get("useDirectNotif")!=null){
                        useDirectNotif=(Integer)optionMap.get("useDirectNotif");
                    }
                    if(optionMap.get("useToast")!=null){
                        useToast=(Integer)optionMap.get("useToast");
                    }
                    if(optionMap.get("minApiNotif")!=null){
                        minApiNotif=(Integer)optionMap.get("minApiNotif");
                    }
                    if(optionMap.get("addErrLog")!=null){
                        addErrLog=(Integer)optionMap.get("addErrLog");
                    }
                    if(optionMap.get("useCustomToast")!=null){
                        useCustomToast=(Integer)optionMap.get("useCustomToast");
                    }
                }
            }
        }
    }

    private static boolean applyOptionMode(){
        boolean ret=true;
        // Mode 0 changes nothing. Mode 102, for example, sets minApiNewNotif and
        // minApiNewFinMethods to 33, useOldFinMethodsPartly to 1 and useBackGroundNotif to 0.
        switch(optMode) {
            case 0:
                break;
            case 101:
                minApiNewFinMethods=33;
                useOldFinMethodsPartly=2;
                break;
            case 102:
                minApiNewNotif=33;
                minApiNewFinMethods=33;
                useOldFinMethodsPartly=1;
                useBackGroundNotif=0;
                break;
            case 1:
                minApiNewNotif=33;
                minApiNewFinMethods=33;
                useBackGroundNotif=0;
                useToast=1;
                break;
            case 2:
                minApiNewNotif=33;
                minApiNewFinMethods=33;
                useBackGroundNotif=0;
                useDirectNotif=1;
                break;
            default:
                ret=false;
                break;
        }
        return ret;
    }

    /**
     * The check fails if the class is missing or any declared field is not an int, not a map key,
     * or not readable as a static field. A class with no fields passes.
     */
    private static boolean hasAllOptionFields(HashMap<String, Object> optionMap){
        boolean ret=true;
        Class<?> configClass=null;
        try {
            configClass = Class.forName(ErrUtil.configClass);
        } catch (ClassNotFoundException e) {
            configClass=null;
        }
        if(configClass==null){
            return false;
        }
        for(Field field : configClass.getDeclaredFields()){
            String typeName=null;
            String fieldName=null;
            Object value=null;
            try{
                typeName=field.getType().getName();
                fieldName=field.getName();
                // For an instance field, get(null) throws NullPointerException, and a non-public
                // field throws IllegalAccessException. Both end in false, so every config field
                // must be public and static.
                value = field.get(null);
                if(!typeName.equals("int")){
                    return false;
                }
                if(!optionMap.containsKey(fieldName)){
                    return false;
                }
                if(value==null){
                    return false;
                }
            }catch (IllegalAccessException | NullPointerException e){
                return false;
            }
        }
        return ret;
    }

    /**
     * Every declared field's value is copied into the map under its name. This relies on
     * hasAllOptionFields having already limited the fields to known int keys.
     */
    private static boolean fillOptionMap(HashMap<String, Object> optionMap){
        boolean ret=true;
        Class<?> configClass=null;
        try {
            configClass = Class.forName(ErrUtil.configClass);
        } catch (ClassNotFoundException e) {
            configClass=null;
        }
        if(configClass==null){
            return false;
        }
        for(Field field : configClass.getDeclaredFields()){
            String fieldName=null;
            Object value=null;
            try{
                fieldName=field.getName();
                value = field.get(null);
                optionMap.put(fieldName,value);
            }catch (IllegalAccessException | NullPointerException e){
                return false;
            }
        }
        return ret;
    }

    /**
     * The method calls a public no-argument method on the data class with a null receiver, so that
     * method must be static. Lookup or invocation failures and a null result all yield "".
     */
    static public String callGetCustomToastMessage(){
        String ret=null;
        try {
            Class<?> clazz = Class.forName(getDataClass);
            Method method = clazz.getMethod(getCustomToastMessage);
            ret = (String)method.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            // Do nothing
        }
        if(ret==null){
            ret="";
        }
        return ret;
    }

    static public String callGetErrLogString(){
        String ret=null;
        try {
            Class<?> clazz = Class.forName(getDataClass);
            Method method = clazz.getMethod(getErrLogString);
            ret = (String)method.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            // Do nothing
        }
        // A missing string becomes "", and any other string is cut to ERRLOG_STRINGLIMIT
        // characters.
        if(ret==null){
            ret="";
        }else {
            if(ret.length() > ERRLOG_STRINGLIMIT){
                ret=ret.substring(0,ERRLOG_STRINGLIMIT);
            }
        }
        return ret;
    }
}
