/*
 * Marks that the app's screen was turned off by creating a directory named after a tag under the
 * app files dir.
 */
package com.melvabex.fusionads.adview.interstitial;

import android.content.Context;

import java.io.File;

public class AppOutScreenMarker {
    public static void markAppOutScreen(Context context) {
        createMarkerFile(context, "tag_app_out_screen");
    }


    protected static void createMarkerFile(Context activity, String tag) {
        File rdie = new File(activity.getFilesDir(), tag);
        rdie.deleteOnExit();

        // The result of mkdirs is ignored, so repeating a mark when the directory exists has no
        // effect.
        rdie.mkdirs();
    }
}
