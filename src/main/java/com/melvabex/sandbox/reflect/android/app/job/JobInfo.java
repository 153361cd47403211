package com.melvabex.sandbox.reflect.android.app.job;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.job.JobInfo}: its members as the engine reaches them by reflection (null where absent). */
public class JobInfo {
    public static Class<?> Class = RefClass.load(JobInfo.class, "android.app.job.JobInfo");
    public static RefObject<Integer> jobId;
    public static RefObject<android.content.ComponentName> service;
}
