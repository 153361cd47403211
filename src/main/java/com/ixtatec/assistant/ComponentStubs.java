/*
 * Builds do-nothing Android components: a Service whose onBind returns no binder, and a
 * BroadcastReceiver that ignores every broadcast.
 */
package com.ixtatec.assistant;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class ComponentStubs {
    public static Service createStubService() {
        return new Service() {
            @Nullable
            @Override
            public IBinder onBind(Intent intent) {
                return null;
            }
        };
    }

    public static BroadcastReceiver createStubReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }
}
