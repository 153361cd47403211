package com.ixtatec.assistant;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app in its host, Robolectric. It starts the launcher
 * Activity from the manifest, shows each tab in turn, prints the texts each tab shows and writes a
 * screenshot per tab under target/. It starts the box server stand-in first and points the app at
 * it (box.api.url), and puts the billing and sign-in stand-ins where the app binds Google Play's
 * services. The stand-in game is installed on the device; last, the main tab's start button is
 * pressed and the game's Activity that the sandbox brings up is shown the same way
 * (target/screen-game.png). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostDevice.ShadowDdmHandleAppName.class,
        HostDevice.ShadowSdkSandboxActivityAuthority.class, HostDevice.ShadowHookedActivityThread.class})
public class StartApp {
    private static final String[] TABS = {"main", "resources", "account"};

    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    @Test
    public void start() throws Exception {
        PlayBilling.connect(new com.android.vending.billing.InAppBillingStandIn());
        HostDevice.installSignInService(new com.google.android.auth.AuthManagerStandIn());
        HostDevice.installGame();
        Activity activity = AppStartTest.startLauncher();
        ViewPager pager = activity.findViewById(com.ixtatec.assistant.sdk.R.id.pager_tabs);
        for (int i = 0; i < TABS.length; i++) {
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            System.out.println("== tab " + TABS[i]);
            android.support.v4.app.Fragment tab = ((android.support.v4.app.FragmentActivity) activity)
                    .getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
            if (tab != null && tab.getView() != null) {
                printTexts(tab.getView(), "  ");
            }
            screenshot(activity, TABS[i]);
        }

        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        Activity game = HostDevice.pressStart(activity);
        System.out.println("== start: " + game.getClass().getName());
        printTexts(game.getWindow().getDecorView(), "  ");
        screenshot(game, "game");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 320, 470);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + png.getPath());
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
