/*
 * Mutable record of one task: its uid, id, affinity, launch mode, base intent and an ordered list
 * of component records for its activities, starting empty. dump writes the task and then each
 * activity to the debug log, but only when given a null buffer.
 */
package com.melvabex.sandbox.hook;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.melvabex.sandbox.utilities.MyLog;

import java.util.ArrayList;
import java.util.List;

public class TaskRecord {
    public int uid;
    public int taskId;
    /**
     * Public and mutable; callers add and remove ComponentRecord entries directly.
     */
    public List<ComponentRecord> activities;
    public String affinity;
    public Intent baseIntent;
    public int launchMode;

    public TaskRecord(int uid, int taskId, String affinity, int launchMode, Intent baseIntent) {
        this.uid = uid;
        this.taskId = taskId;
        this.affinity = affinity;
        this.launchMode = launchMode;
        this.baseIntent = baseIntent;
        activities = new ArrayList<>();
    }

    /**
     * Maps a launch mode constant to a display name; for example, LAUNCH_SINGLE_TOP gives
     * SingleTop, and any value outside the four known modes gives Unknown.
     */
    private static String launchModeName(int launchMode) {
        String launchMode_s;
        switch (launchMode) {
            case ActivityInfo.LAUNCH_MULTIPLE:
                launchMode_s = "Standard";
                break;
            case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
                launchMode_s = "SingleInstance";
                break;
            case ActivityInfo.LAUNCH_SINGLE_TASK:
                launchMode_s = "SingleTask";
                break;
            case ActivityInfo.LAUNCH_SINGLE_TOP:
                launchMode_s = "SingleTop";
                break;
            default:
                launchMode_s = "Unknown";
                break;
        }
        return launchMode_s;
    }

    public void dump(StringBuffer buf) {
        if (buf == null) {
            MyLog.d("Task Stack # %d", taskId);
            MyLog.d("\tuid = %d", uid);
            MyLog.d("\taffinity = %s", affinity);
            MyLog.d("\tlaunchMode = %s", launchModeName(launchMode));
            MyLog.d("\tbaseIntent = %s", baseIntent);
            MyLog.d("\t%d activities", activities.size());
            // Activities are numbered by list position from 0, and each record's dump receives the
            // same null buffer so that it logs too.
            for (int i = 0; i < activities.size(); i++) {
                MyLog.d("\tActivity # %d", i);
                activities.get(i).dump(buf);
            }
        }
    }
}
