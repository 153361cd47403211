/*
 * Mutable record of one started component: its task, hosting process, binder, name, affinity,
 * flags and launch mode, plus a marked flag that the constructor leaves false. dump writes these
 * fields to the debug log only when it is given a null buffer, which is how TaskRecord.dump calls
 * it for each activity.
 */
package com.melvabex.sandbox.hook;

import android.content.ComponentName;
import android.os.IBinder;

import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.MyLog;

public class ComponentRecord {
    public TaskRecord task;
    public AltActivityManager.ProcessRecord process;
    public IBinder binder;
    public ComponentName componentName;
    public String affinity;
    public int flags;
    public boolean marked;
    public int launchMode;

    public ComponentRecord(TaskRecord task, AltActivityManager.ProcessRecord process,
                           ComponentName componentName, IBinder binder, String affinity, int flags, int launchMode) {
        this.task = task;
        this.binder = binder;
        this.process = process;
        this.componentName = componentName;
        this.affinity = affinity;
        this.flags = flags;
        this.launchMode = launchMode;
    }

    /**
     * A non-null buffer is neither written to nor logged.
     */
    public void dump(StringBuffer buf) {
        if (buf == null) {
            MyLog.d("\t\tComponent Name = %s", componentName);
            MyLog.d("\t\tProcess = %s", process);
            MyLog.d("\t\tDefault affinity = %s", affinity);
            // Flags are printed in hex without a prefix, so 0x10000000 appears as 10000000.
            MyLog.d("\t\tFlags = %x", flags);
            MyLog.d("\t\tMarked = %b", marked);
        }
    }
}
