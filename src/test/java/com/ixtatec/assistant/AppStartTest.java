package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ixtatec.assistant.sdk.BoxApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the manifest's launcher Activity, as a launcher would. */
    static Activity startLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, main).setup().get();
    }

    @Test
    public void appStartsAndShowsItsThreeTabs() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BoxApplication);
        Activity activity = startLauncher();
        ViewPager pager = activity.findViewById(com.ixtatec.assistant.sdk.R.id.pager_tabs);
        assertEquals(3, pager.getAdapter().getCount());
        TextView resourceTab = activity.findViewById(com.ixtatec.assistant.sdk.R.id.tab_resource);
        assertTrue(activity.findViewById(com.ixtatec.assistant.sdk.R.id.tab_main).isSelected());

        resourceTab.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(resourceTab.isSelected());

        activity.sendBroadcast(new Intent("changeTabResource"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
    }
}
