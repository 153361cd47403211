package com.ixtatec.assistant.sdk;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the app as this BoxApplication (it takes "Test" + the manifest's Application
 * class when there is one). Its host answers like a device without Google Play services: binding
 * the advertising-id service, which the Facebook SDK tries before it queues app events, fails at
 * once. Robolectric would report that service bound and never connect it, and the SDK's event
 * thread would wait for it forever.
 */
public class TestBoxApplication extends BoxApplication {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
