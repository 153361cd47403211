/*
 * Opens content provider clients with a short retry loop and uses them to call provider methods.
 * The acquire methods try once, then retry up to five more times 100 ms apart, returning null if
 * every attempt fails. callProvider acquires a client this way and releases it once the call ends.
 */
package com.melvabex.sandbox.utilities;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

public class ContentProviderHelper {

    /**
     * In the worst case this makes six attempts and sleeps about 500 ms in total, blocking the
     * calling thread throughout.
     */
    public static ContentProviderClient acquireClient(Context context,
                                                       Uri uri) {
        ContentProviderClient client = openClient(context, uri);
        int i = 0;
        while ((i < 5) && (client == null)) {
            SystemClock.sleep(100L);
            client = openClient(context, uri);
            i++;
        }
        return client;
    }

    public static ContentProviderClient acquireClientByAuthority(Context context,
                                                       String authority) {
        ContentProviderClient client = openClientByAuthority(context, authority);
        int i = 0;
        while ((i < 5) && (client == null)) {
            SystemClock.sleep(100L);
            client = openClientByAuthority(context, authority);
            i++;
        }
        return client;
    }




    public static Bundle callProvider(Context context, Uri uri,
                                      String method, String arg, Bundle extras) {
        // On API 17 and later, any exception is printed and null is returned. That includes the
        // NullPointerException raised when every attempt failed and the client is null. Below API
        // 17, ContentResolver.call is used directly, and its exceptions reach the caller.
        if (android.os.Build.VERSION.SDK_INT >= 17)
        {
            ContentProviderClient client =null;
            try {
                client = acquireClient(context, uri);
                return client.call(method, arg, extras);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The client is released even when call throws, so each acquire is matched by a
                // release.
                if (client != null) {
                    client.release();
                }
            }
            return null;
        }
        return context.getContentResolver().call(uri, method,
                arg, extras);
    }

    private static ContentProviderClient openClient(Context context, Uri uri) {
        // On API 16 and later an unstable client is used. With it, the caller's process is not
        // killed along with the provider's process if that process dies.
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
