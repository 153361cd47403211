package com.ixtatec.assistant;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class TbsDebugConfig {

    /**
     * Only the WeChat package gets the TBS config written. Other packages return untouched.
     */
    public static void configureWebViewForWeChat(Context context) {
        String pkgName = context.getPackageName();
        if ("com.tencent.mm".equals(pkgName)) {
            // use android webview for weixin
            writeTbsDebugConfig(context);
        }
    }

    /**
     * Loads any existing debug.conf so its other keys survive, then forces the system WebView
     * flags. A missing file, or a failed read or write, is silently ignored.
     */
    private static void writeTbsDebugConfig(Context context) {
        File dir = context.getDir("tbs", 0);
        File tbsCoreDir = new File(dir, "core_private");
        if (!tbsCoreDir.exists()) {
            tbsCoreDir.mkdirs();
        }

        File conf = new File(tbsCoreDir, "debug.conf");
        Properties props = new Properties();
        try {
            FileInputStream fis = new FileInputStream(conf);
            try {
                props.load(fis);
            } finally {
                fis.close();
            }
        } catch (Exception x) {
        }
        props.setProperty("setting_forceUseSystemWebview", Boolean.toString(true));
        props.setProperty("result_systemWebviewForceUsed", Boolean.toString(true));

        try {
            FileOutputStream fos = new FileOutputStream(conf);
            try {
                props.store(fos, null);
            } finally {
                fos.close();
            }
        } catch (Exception x) {
        }
    }
}
