package com.melvabex.sandbox.r.android.app.job;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.job.JobParameters}: its members as the engine reaches them by reflection (null where absent). */
public class JobParameters {
    public static Class<?> Class = RefClass.load(JobParameters.class, "android.app.job.JobParameters");
    public static RefObject<android.os.IBinder> callback;
    public static RefObject<Integer> jobId;
}
