package com.melvabex.sandbox.utilities;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

public class ContentProviderHelper {

    /**
     * Tries up to six times, the first at once and then five more 100 ms apart, so a null provider
     * blocks the caller about half a second before null is returned.
     */
    public static ContentProviderClient acquireClient(Context paramContext,
                                                       Uri paramUri) {
        ContentProviderClient client = openClient(paramContext, paramUri);
        int i = 0;
        while ((i < 5) && (client == null)) {
            SystemClock.sleep(100L);
            client = openClient(paramContext, paramUri);
            i++;
        }
        return client;
    }

    public static ContentProviderClient acquireClientByAuthority(Context paramContext,
                                                       String paramUri) {
        ContentProviderClient client = openClientByAuthority(paramContext, paramUri);
        int i = 0;
        while ((i < 5) && (client == null)) {
            SystemClock.sleep(100L);
            client = openClientByAuthority(paramContext, paramUri);
            i++;
        }
        return client;
    }




    /**
     * From API 17 the call goes through a client that is always released in finally. If no client
     * was acquired, the NullPointerException is caught and null is returned, as it is for any
     * other failure.
     */
    public static Bundle callProvider(Context paramContext, Uri paramUri,
                                      String paramString1, String paramString2, Bundle paramBundle) {
        if (android.os.Build.VERSION.SDK_INT >= 17)
        {
            ContentProviderClient localIContentProvider =null;
            try {
                localIContentProvider = acquireClient(paramContext, paramUri);
                return localIContentProvider.call(paramString1, paramString2, paramBundle);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (localIContentProvider != null) {
                    localIContentProvider.release();
                }
            }
            return null;
        }
        // Below API 17 exceptions from the resolver are not caught and reach the caller.
        return paramContext.getContentResolver().call(paramUri, paramString1,
                paramString2, paramBundle);
    }

    /**
     * From API 16 an unstable client is used, so the provider's process dying does not also kill
     * this process.
     */
    private static ContentProviderClient openClient(Context context, Uri uri) {
        if(android.os.Build.VERSION.SDK_INT >= 16) {
            return context.getContentResolver().acquireUnstableContentProviderClient(uri);
        }else {
            return context.getContentResolver().acquireContentProviderClient(uri);
        }
    }

    private static ContentProviderClient openClientByAuthority(Context context, String authority) {
        if(android.os.Build.VERSION.SDK_INT >= 16) {
            return context.getContentResolver().acquireUnstableContentProviderClient(authority);
        }else {
            return context.getContentResolver().acquireContentProviderClient(authority);
        }
    }

}
