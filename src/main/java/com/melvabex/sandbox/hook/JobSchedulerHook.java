/*
 * Redirects JobScheduler binder calls through ContextHolder, which keeps the sandbox's own job
 * records. schedule registers the JobInfo with ContextHolder, then rewrites the job's id and
 * service component so the real scheduler runs a proxy class in the hosted package. cancel swaps
 * the caller's job id for the id ContextHolder maps it to. getAllPendingJobs answers from
 * ContextHolder alone. cancelAll clears ContextHolder's records before the real call. Because the
 * rewritten id from schedule is the one the system stores, cancel must translate ids the same way
 * or it would miss the job.
 */
package com.melvabex.sandbox.hook;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import com.ixtatec.assistant.ContextHolder;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.utilities.SandboxConstants;

import java.lang.reflect.Method;

@TargetApi(21)
public class JobSchedulerHook extends BinderHookHandler {

    protected JobSchedulerHook(Context context, IInterface original) {
        super(context, original, Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    protected boolean isEnabled() {
        // Guards against API levels below 21, where the job scheduler service is not present.
        return Build.VERSION.SDK_INT >= 21;
    }

    @Override
    protected void installHooks() {
        methodHooks.put("schedule", new ScheduleHook());
        methodHooks.put("cancel", new CancelHook());
        methodHooks.put("cancelAll", new CancelAllHook());
        methodHooks.put("getAllPendingJobs", new GetPendingJobsHook());

        // scheduleAsPackage is hooked only from API 24.
        if (Build.VERSION.SDK_INT >= 24) {
            methodHooks.put("scheduleAsPackage", new ScheduleAsPackageHook());
        }
    }

    private static class ScheduleHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {

            // Android 14 puts the job's namespace before it.
            int index = BinderHookHandler.indexOfInstance(args, JobInfo.class, 0);
            // indexOfInstance scans from index 0 for the first JobInfo. If none is found, the call
            // is left to the base hook unchanged.
            if (index >= 0) {
                JobInfo info = (JobInfo) args[index];

                // ContextHolder records the job and returns the id the system-side job will carry.
                int jobId = ContextHolder.getInstance().scheduleJob(info);

                // The id and service fields are written through mirror accessors because JobInfo
                // offers no setters. Both are changed on the same object that is then sent to the
                // system.
                com.melvabex.sandbox.mirror.android.app.job.JobInfo.jobId.set(info, jobId);

                // The job's service becomes the proxy class inside the hosted package, so the
                // system starts that proxy rather than the sandboxed app's own service.
                com.melvabex.sandbox.mirror.android.app.job.JobInfo.service.set(info,
                        new ComponentName(AltClientProcess.getHostedPackage(), SandboxConstants.JOB_PROXY_CLASS));

            } else {
                return super.beforeInvoke(who, method, args, context);
            }

            // Reached only after a JobInfo was rewritten. It returns false instead of the base
            // hook's value.
            return false;
        }

    }

    private static class CancelHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // The id is translated only when the first argument is an Integer. Other shapes reach
            // the base hook untouched.
            if (args != null && args.length > 0 && args[0] instanceof Integer) {
                int jobId = (int) args[0];

                int taskId = ContextHolder.getInstance().getTaskForApplication(jobId);

                args[0] = taskId;
            }

            return super.beforeInvoke(who, method, args, context);
        }

    }

    private static class GetPendingJobsHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // The pending list comes only from ContextHolder, and true is returned after the
            // result is stored.
            storeResult(ContextHolder.getInstance().getPendingJobs());

            return true;
        }
    }

    private static class CancelAllHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // ContextHolder's data is cleared first, then the call continues to the base hook.
            ContextHolder.getInstance().clearAppData();
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private class ScheduleAsPackageHook extends MethodHook {

        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            if (args != null) {
                // The first String argument is taken to be the package name and is replaced with
                // the hosted package.
                int index = BinderHookHandler.indexOfInstance(args, String.class, 0);

                if (index >= 0) {
                    args[index] = AltClientProcess.getHostedPackage();
                }
            }

            return super.beforeInvoke(who, method, args, context);
        }

    }

}
