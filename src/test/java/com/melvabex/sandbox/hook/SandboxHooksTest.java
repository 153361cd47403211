package com.melvabex.sandbox.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.melvabex.sandbox.r.android.app.ApplicationPackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * The redirect rules the service hooks share: the calling package a call names is swapped (for
 * the host's, or for the sandboxed package that serves a provider), and a call no hook handles
 * passes through untouched. HookManager puts its proxies in place on the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SandboxHooksTest {

    /** A binder interface shaped like the services' AIDL: the calling package comes first. */
    public interface FakeService extends IInterface {
        String query(String callingPackage, String arg);

        String echo(String callingPackage, String arg);

        int vibrate(int uid, String opPackage);
    }

    private static class RecordingService implements FakeService {
        String lastPackage;
        String lastArg;
        int lastUid;
        private final IBinder binder = new Binder();

        @Override
        public String query(String callingPackage, String arg) {
            lastPackage = callingPackage;
            lastArg = arg;
            return "result";
        }

        @Override
        public String echo(String callingPackage, String arg) {
            lastPackage = callingPackage;
            lastArg = arg;
            return arg;
        }

        @Override
        public int vibrate(int uid, String opPackage) {
            lastUid = uid;
            lastPackage = opPackage;
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }
    }

    private static FakeService proxy(BinderHookHandler handler) {
        FakeService proxy = (FakeService) Proxy.newProxyInstance(FakeService.class.getClassLoader(),
                new Class[]{FakeService.class}, handler);
        handler.replaceBinder(proxy);
        return proxy;
    }

    @Test
    public void providerCallsNameTheHostPackage() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingService service = new RecordingService();
        FakeService proxy = proxy(new ContentProviderHook(app, service));

        assertEquals("result", proxy.query("com.mojang.minecraftpe", "content://x"));
        assertEquals(app.getPackageName(), service.lastPackage);
        assertEquals("content://x", service.lastArg);

        // A null calling package is filled in the same way.
        proxy.query(null, "content://y");
        assertEquals(app.getPackageName(), service.lastPackage);
    }

    @Test
    public void sandboxServedProviderCallsNameTheSandboxedPackage() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingService service = new RecordingService();
        FakeService proxy = proxy(new PackageNameProviderHook(app, service, "com.mojang.minecraftpe"));

        proxy.query(app.getPackageName(), "content://x");
        assertEquals("com.mojang.minecraftpe", service.lastPackage);
    }

    @Test
    public void callsNoHookHandlesPassThroughUntouched() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingService service = new RecordingService();
        FakeService proxy = proxy(new ContentProviderHook(app, service));

        assertEquals("a", proxy.echo("com.mojang.minecraftpe", "a"));
        assertEquals("com.mojang.minecraftpe", service.lastPackage);

        // A package that is not a sandboxed one keeps its name and its uid.
        proxy = proxy(new VibratorHook(app, service));
        proxy.vibrate(12345, "com.example.other");
        assertEquals(12345, service.lastUid);
        assertEquals("com.example.other", service.lastPackage);
    }

    @Test
    public void theProxysBinderLeadsBackToTheProxy() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingService service = new RecordingService();
        FakeService proxy = proxy(new ContentProviderHook(app, service));

        IBinder binder = proxy.asBinder();
        assertTrue(binder instanceof BinderHookHandler.BinderDelegate);
        assertSame(proxy, binder.queryLocalInterface("any"));
    }

    @Test
    public void registerHooksPutsThePackageManagerProxyInPlace() {
        Application app = RuntimeEnvironment.getApplication();
        HookManager.registerHooks(app, null);

        Object packageManagerService = ApplicationPackageManager.mPM.get(app.getPackageManager());
        assertTrue(Proxy.isProxyClass(packageManagerService.getClass()));
        assertTrue(Proxy.getInvocationHandler(packageManagerService) instanceof PackageHook);
    }
}
