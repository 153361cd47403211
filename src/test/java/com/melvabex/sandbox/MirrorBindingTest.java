package com.melvabex.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.UserInfo;
import android.os.IBinder;

import com.melvabex.sandbox.r.android.app.ActivityManagerNative;
import com.melvabex.sandbox.r.android.app.ActivityThread;
import com.melvabex.sandbox.r.android.app.HWLoadedApk;
import com.melvabex.sandbox.r.android.os.ServiceManager;
import com.melvabex.sandbox.r.android.os.UserHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The mirrors bind by name to Android 15's own classes and members; what Android 15 lacks stays
 * null, as the engine's version checks expect.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorBindingTest {

    @Test
    public void membersThatExistAreReachedOnRealObjects() {
        // A static field, read and written.
        Map<String, IBinder> cache = ServiceManager.sCache.get();
        assertNotNull(cache);
        ServiceManager.sCache.set(null);
        assertNull(ServiceManager.sCache.get());
        ServiceManager.sCache.set(cache);

        // An instance field of a live Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        com.melvabex.sandbox.r.android.app.Activity.mFinished.set(activity, true);
        assertTrue(activity.isFinishing());

        // Static methods, an overload chosen by its arguments, and a constructor.
        assertSame(android.app.ActivityThread.currentActivityThread(), ActivityThread.currentActivityThread.invoke());
        assertEquals(Integer.valueOf(10), UserHandle.getUserId.invoke(10 * 100000 + 57));
        UserInfo user = com.melvabex.sandbox.r.android.content.pm.UserInfo.ctor.newInstance(5, "guest", 0);
        assertEquals(5, user.id);
        assertEquals("guest", user.name);
    }

    @Test
    public void membersAndClassesAndroid15LacksStayNull() {
        assertNotNull(ActivityManagerNative.Class);
        assertNull(ActivityManagerNative.gDefault); // gone since Android 8
        assertNotNull(ActivityManagerNative.getDefault);
        assertNull(ActivityThread.H.LAUNCH_ACTIVITY); // gone since Android 9
        assertNull(HWLoadedApk.Class); // a vendor class
        assertNull(HWLoadedApk.mReceiverResource);
    }
}
