/*
 * Static accessors over one private SharedPreferences file named "boxsp", holding the token,
 * account name, score, UI text, share data, URLs and the JSON backup rule. init must run with the
 * Application first; until then each preference getter returns null, 0 or false, and each setter
 * does nothing. Setters use apply, so later reads see a change at once while the disk write
 * happens asynchronously. A one-shot refresh flag lets one caller request a refresh and another
 * consume it. The disclaimer marker lives in the files directory instead of the preferences.
 */
package com.ixtatec.assistant;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class BoxPrefs {
    /**
     * Stays null until init runs, and every preference accessor checks for that.
     */
    private static SharedPreferences prefs;

    public static void init(Application application){
        // Takes the application context, so the stored reference does not hold on to an activity.
        prefs= application.getApplicationContext()
                .getSharedPreferences("boxsp", Context.MODE_PRIVATE);
    }

    /**
     * 获取token
     */
    public static String getToken(){
        // Returns null when no token has been saved.
        return prefs!=null?prefs.getString("token",null):null;
    }

    public static void setToken(String token){
        if(prefs!=null){
            prefs.edit().putString("token",token).apply();
        }
    }

    /**
     * 获取平台账号名
     */
    public static String getAccountName(){
        return prefs!=null?prefs.getString("accountName",null):null;
    }

    public static void setAccountName(String name){
        if(prefs!=null){
            prefs.edit().putString("accountName",name).apply();
        }
    }

    /**
     * 设置积分
     */
    public static void setScore(int score) {
        if(prefs!=null){
            prefs.edit().putInt("score",score).apply();
        }
    }

    /**
     * 获取积分
     */
    public static int getScore() {
        // Returns 0 both when no score is stored and before init.
        return prefs!=null?prefs.getInt("score",0):0;
    }

    private static void setRefresh(boolean isRefresh){
        if(prefs!=null){
            prefs.edit().putBoolean("isRefresh", isRefresh).apply();
        }
    }

    private static boolean isRefresh(){
        return prefs!=null?prefs.getBoolean("isRefresh",false):false;
    }

    /**
     * 请求刷新
     */
    public static void requestRefresh(){
        // Writes only when the flag is false, so several requests before a consume become a single
        // pending refresh.
        if(!isRefresh()){
            setRefresh(true);
        }
    }

    /**
     * 消耗刷新请求，检查后会把值设为false
     */
    public static boolean consumeRefresh(){
        // Gives true at most once per request: requestRefresh followed by two consumeRefresh calls
        // returns true, then false.
        if(isRefresh()){
            setRefresh(false);
            return true;
        }
        return false;
    }

    /**
     * 获取悬浮按钮标题
     */
    public static String getFloatWindowTitle(){
        return prefs!=null?prefs.getString("floatWindowTitle",null):null;
    }

    public static void setFloatWindowTitle(String title){
        if(prefs!=null){
            prefs.edit().putString("floatWindowTitle",title).apply();
        }
    }

    /**
     * 获取悬浮按钮描述
     */
    public static String getFloatWindowDesc(){
        return prefs!=null?prefs.getString("floatWindowDesc",null):null;
    }

    public static void setDataTransferTime(String bundleId){
        if(prefs!=null){
            // The key is per bundle id, e.g. "data_transfer_time_abc" for bundleId "abc", and the
            // value is the current wall-clock time in ms.
            prefs.edit().putLong("data_transfer_time_"+bundleId,System.currentTimeMillis()).apply();
        }
    }

    public static long getDataTransferTime(String bundleId){
        // 0 means no transfer time has been recorded for that id.
        return prefs!=null?prefs.getLong("data_transfer_time_"+bundleId,0):0;
    }

    public static void setFloatWindowDesc(String desc){
        if(prefs!=null){
            prefs.edit().putString("floatWindowDesc",desc).apply();
        }
    }

    /**
     * 获取是否显示新手悬浮引导窗
     */
    public static boolean isGuideWindow(){
        // Defaults to false when never set.
        return prefs!=null?prefs.getBoolean("GuideWindow",false):false;
    }

    public static void setGuideWindow(boolean isGuideWindow){
        if(prefs!=null){
            prefs.edit().putBoolean("GuideWindow", isGuideWindow).apply();
        }
    }

    public static long getExitGameTime(){
        // Returns 0 when no exit time is stored.
        return prefs!=null?prefs.getLong("exitGameTime",0):0;
    }

    public static void setExitGameTime(long time){
        if(prefs!=null){
            prefs.edit().putLong("exitGameTime", time).apply();
        }
    }


    public static String getAboutUsUrl(){
        return prefs!=null?prefs.getString("AboutUsUrl",null):null;
    }

    public static void setAboutUsUrl(String aboutUsUrl){
        if(prefs!=null){
            prefs.edit().putString("AboutUsUrl", aboutUsUrl).apply();
        }
    }

    public static String getDisclaimer(){
        return prefs!=null?prefs.getString("Disclaimer",null):null;
    }

    public static void setDisclaimer(String disclaimer){
        if(prefs!=null){
            prefs.edit().putString("Disclaimer", disclaimer).apply();
        }
    }

    public static boolean isShowDisclaimer(Context context){
        // The state is a marker on disk, not a preference, so it needs no init and is unaffected
        // by the "boxsp" values.
        File file=new File(context.getFilesDir(),"isShowDisclaimer");
        return file.exists();
    }

    public static boolean createDisclaimerMarker(Context context){
        File file=new File(context.getFilesDir(),"isShowDisclaimer");
        // Creates the marker as a directory; mkdirs returns false when it already exists.
        return file.mkdirs();
    }


    public static String getFbPageId(){
        // Returns an empty string when no value is stored but null before init, so callers must
        // check both.
        return prefs!=null?prefs.getString("fbPageId",""):null;
    }

    public static void setFbPageId(String fbPageId){
        if(prefs!=null){
            prefs.edit().putString("fbPageId", fbPageId).apply();
        }
    }

    public static String getFaceBookPage(){
        // Same default pattern: an empty string when unset, null before init.
        return prefs!=null?prefs.getString("FaceBookPage",""):null;
    }

    public static void setFaceBookPage(String faceBookPage){
        if(prefs!=null){
            prefs.edit().putString("FaceBookPage", faceBookPage).apply();
        }
    }


    public static String getBackupRule(){
        // The raw JSON read by BackupUtils.backupSandbox; null makes that backup return false.
        return prefs!=null?prefs.getString("BackupRule",null):null;
    }

    public static void setBackupRule(String backupRule){
        if(prefs!=null){
            prefs.edit().putString("BackupRule", backupRule).apply();
        }
    }

    public static boolean isSystemFloatWindow(){
        // Defaults to false when never set.
        return prefs!=null?prefs.getBoolean("SystemFloatWindow",false):false;
    }

    public static void setSystemFloatWindow(boolean isSystemFloatWindow){
        if(prefs!=null){
            prefs.edit().putBoolean("SystemFloatWindow", isSystemFloatWindow).apply();
        }
    }

    /**
     * 获取分享链接的Banner地址
     */
    public static String getShareBannerUrl(){
        // The key is lowercase "sharebannerurl"; keys must stay as they are so that values saved
        // earlier can still be read.
        return prefs!=null?prefs.getString("sharebannerurl",null):null;
    }

    public static void setShareBannerUrl(String shareBannerUrl){
        if(prefs!=null){
            prefs.edit().putString("sharebannerurl", shareBannerUrl).apply();
        }
    }


    public static String getShareTitle(){
        return prefs!=null?prefs.getString("shareTitle",null):null;
    }

    public static void setShareTitle(String shareTitle){
        if(prefs!=null){
            prefs.edit().putString("shareTitle", shareTitle).apply();
        }
    }

    public static String getShareDesc(){
        return prefs!=null?prefs.getString("shareDesc",null):null;
    }

    public static void setShareDesc(String shareDesc){
        if(prefs!=null){
            prefs.edit().putString("shareDesc", shareDesc).apply();
        }
    }

    public static String getShareIcon(){
        return prefs!=null?prefs.getString("shareIcon",null):null;
    }

    public static void setShareIcon(String shareIcon){
        if(prefs!=null){
            prefs.edit().putString("shareIcon", shareIcon).apply();
        }
    }


    public static String getShareUrl(){
        return prefs!=null?prefs.getString("shareurl",null):null;
    }

    public static void setShareUrl(String shareUrl){
        if(prefs!=null){
            prefs.edit().putString("shareurl", shareUrl).apply();
        }
    }

    /**
     * 获取关卡说明地址
     */
    public static String getLevelInstructionUrl(){
        // Returns null until a URL has been set.
        return prefs!=null?prefs.getString("levelInstructionUrl",null):null;
    }

    /**
     * 设置关卡说明地址
     */
    public static void setLevelInstructionUrl(String url){
        if(prefs!=null){
            prefs.edit().putString("levelInstructionUrl",url).apply();
        }
    }


    public static boolean isBuyTry(){
        // Defaults to false when the key is absent.
        return prefs!=null?prefs.getBoolean("isBuyTry",false):false;
    }

}
