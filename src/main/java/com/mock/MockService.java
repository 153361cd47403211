package com.mock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service AltActivityManager.startMockService starts in the com.mock package.
 */
public class MockService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
