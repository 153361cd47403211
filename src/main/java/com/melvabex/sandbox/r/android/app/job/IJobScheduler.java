package com.melvabex.sandbox.r.android.app.job;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.job.IJobScheduler}: its members as the engine reaches them by reflection (null where absent). */
public class IJobScheduler {
    public static Class<?> Class = RefClass.load(IJobScheduler.class, "android.app.job.IJobScheduler");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IJobScheduler.Stub.class, "android.app.job.IJobScheduler$Stub");
        public static RefStaticMethod<android.app.job.IJobScheduler> asInterface;
    }
}
