/*
 * Models the stacks of sandboxed activities and maps each sandboxed activity launch onto real host
 * tasks. The model is a SparseArray of TaskRecords keyed by system task id, each holding
 * ComponentRecords in stack order (bottom first). addRecord and removeRecord keep the model
 * current as activities register and go away. The launch entry points lock on tasks, pick a target
 * task from the launch flags, launch mode and affinity, and then do one of four things: start a
 * fresh task themselves, hand the intent to a live record's process client, return a wrapped
 * intent for the caller to start, or return null when the launch is already handled or denied.
 * Stale records are only flagged through their marked fields; scheduleCleanup later prunes them on
 * the main thread. getRunningTasks and getRecentTasks rewrite the system task lists so that
 * host-package components show as the tracked sandboxed ones.
 */
package com.melvabex.sandbox.hook;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melvabex.sandbox.r.com.android.internal.R_ALT;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltActivityManager.ProcessRecord;
import com.melvabex.sandbox.service.ResourceCache;
import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.SandboxIntents;

import java.util.ArrayList;
import java.util.List;

public class AltActivityStarter
{
	/**
	 * What value of Message.what asks TaskHandler to run pruneDeadRecords.
	 */
	private static final int MESSAGE_CLEANUP = 0;
	
	private AltActivityManager service;
	private ActivityManager activityManager;
	/**
	 * Keyed by the system task id passed to addRecord; every public method that reads or changes
	 * it holds this object's monitor.
	 */
	private SparseArray<TaskRecord> tasks;
	/**
	 * Bound to the main looper, so pruning always runs on the main thread, outside the caller's
	 * lock.
	 */
	private TaskHandler handler;
	
	public AltActivityStarter(AltActivityManager service)
	{
		this.service = service;
		this.activityManager = (ActivityManager) service.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		tasks = new SparseArray<TaskRecord>();
		handler = new TaskHandler(Looper.getMainLooper());
	}
	
	/**
	 * Returns null when queryPermission gives a negative process id, which means the target
	 * process may not be started. When a source record exists, its process vuid overrides userId.
	 * The ClearScope ordinal is carried inside the wrapped intent and decoded again in addRecord.
	 */
	private Intent createLaunchIntent(int userId, ComponentRecord record, Intent intent,
			ActivityInfo info, String affinity, Intent baseIntent, ClearScope clearScope,
			boolean forResult)
	{
		Intent launchIntent = null;
		
		if (record != null)
		{
			userId = record.process.vuid;
		}
		
		int userProcessId = service.queryPermission(
				userId,
				info.packageName,
				info.processName,
				true, SandboxIntents.describeActivity(info, intent));
		
		if (userProcessId >= 0)
		{
			launchIntent = SandboxIntents.wrapActivityIntent(
					userId,
					userProcessId,
					intent,
					record != null ? record.componentName.getPackageName() : null,
					record != null ? record.componentName.getClassName() : null,
					info,
					affinity,
					baseIntent,
					isInfoFloating(info),
					clearScope.ordinal());
			
			// Only FORWARD_RESULT and RESET_TASK_IF_NEEDED are carried over from the caller's
			// flags.
			copyTaskFlags(launchIntent, intent);
		}
		
		return launchIntent;
	}
	
	/**
	 * Returns a wrapped intent that the caller must start. It returns null when the launch was
	 * done here (a new task, or delivery to an existing record) or when createLaunchIntent was
	 * denied. Example: with NEW_TASK set and no MULTIPLE_TASK on a standard activity, association
	 * is AFFINITY. If no task of this user has that affinity, startNewActivity runs and null is
	 * returned.
	 */
	private Intent launchInTask(int userId,
			TaskRecord task,
			ComponentRecord record,
			Intent intent,
			ActivityInfo info,
			Bundle options,
			int requestCode)
	{
		Intent launchIntent = null;
		boolean forResult = (requestCode >= 0);
		TaskAssociation association = TaskAssociation.CURRENT;
		ClearScope clearScope = ClearScope.NOTHING;
		boolean startNew = false;
		boolean multipleTask = false;
		boolean clearTaskFlag = false;
		
		// A result is only expected without FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP
		forResult &= !hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK)
				&& !hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Component and task matching below compare ComponentNames, so an implicit intent is made
		// explicit from the resolved info.
		if (intent.getComponent() == null)
		{
			intent.setComponent(new ComponentName(info.packageName, info.name));
		}
		
		// An activity launched from a singleInstance task must leave that task, just as the
		// platform requires.
		if ((task != null) && (task.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP))
		{
			removeFlags(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			clearScope = ClearScope.TOP;
		}
		
		// CLEAR_TASK only has meaning together with NEW_TASK, so without it the flag is stripped
		// and the scope stays unchanged.
		if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK))
		{
			if (hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK))
			{
				clearScope = ClearScope.TASK;
			}
			else
			{
				removeFlags(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
		}
		
		if (Build.VERSION.SDK_INT >= 21)
		{
			switch (info.documentLaunchMode)
			{
				case ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING:
					association = TaskAssociation.DOCUMENT;
					clearScope = ClearScope.TASK;
					break;
				case ActivityInfo.DOCUMENT_LAUNCH_ALWAYS:
					association = TaskAssociation.MULTIPLE;
					break;
			}
		}
		
		if (hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK))
		{
			startNew = true;
			if (hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
			{
				association = TaskAssociation.MULTIPLE;
			}
			else
			{
				association = TaskAssociation.AFFINITY;
			}
		}
		
		if (hasFlag(intent, Intent.FLAG_ACTIVITY_SINGLE_TOP))
		{
			multipleTask = true;
		}
		
		// singleTask and singleInstance override the flag-based choices made above and always
		// clear to TOP within the affinity task. singleInstance ignores MULTIPLE_TASK because its
		// affinity from getTaskAffinity is unique per activity.
		if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
		{
			multipleTask = true;
		}
		else if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
		{
			startNew = true;
			multipleTask = true;
			clearScope = ClearScope.TOP;
			association = hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK) ? TaskAssociation.MULTIPLE : TaskAssociation.AFFINITY;
		}
		else if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)
		{
			startNew = true;
			multipleTask = true;
			clearScope = ClearScope.TOP;
			association = TaskAssociation.AFFINITY;
		}
		
		// REORDER_TO_FRONT only counts when nothing stronger was chosen; it removes other
		// instances of the same activity.
		if (clearScope == ClearScope.NOTHING)
		{
			if (hasFlag(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
			{
				clearScope = ClearScope.ACTIVITY;
			}
		}
		
		// Only a RESET_TASK_IF_NEEDED launch pulls reparentable activities with this affinity out
		// of other tasks.
		if (hasFlag(intent, Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
		{
			clearTaskFlag = true;
		}
		
		if (task == null)
		{
			// Without a current task, look the task up by affinity.
			if (association == TaskAssociation.CURRENT)
			{
				association = TaskAssociation.AFFINITY;
			}
		}
		
		String affinity = getTaskAffinity(info);
		TaskRecord reuseTask = null;
		
		// MULTIPLE is never looked up, so reuseTask stays null and a new task is always started.
		if (association == TaskAssociation.AFFINITY)
		{
			reuseTask = findTaskByAffinity(userId, affinity);
		}
		else if (association == TaskAssociation.DOCUMENT)
		{
			reuseTask = findTaskByComponent(userId, intent);
		}
		else if (association == TaskAssociation.CURRENT)
		{
			reuseTask = task;
		}
		
		boolean schedule = false;
		boolean skipIntent = false;
		
		if (clearTaskFlag)
		{
			schedule |= markAffinityStale(userId, reuseTask, affinity);
		}
		
		if (reuseTask == null)
		{
			startNewActivity(userId, record, intent, info, affinity, options);
			skipIntent = true;
		}
		else if (reuseTask == task)
		{
			activityManager.moveTaskToFront(reuseTask.taskId, 0);
			
			// This case only arises through NEW_TASK, because singleTask and singleInstance set
			// the scope to TOP. A re-launch of the task's own base intent only brings the task to
			// the front, as long as the task still has a live record.
			if (startNew && !forResult && clearScope != ClearScope.TOP && reuseTask.baseIntent != null &&
					intentMatches(reuseTask.baseIntent, intent))
			{
				if (findTopRecord(reuseTask) != null)
				{
					skipIntent = true;
				}
			}
			
			// markRecordsCleared gets multipleTask true here. So for a stack [A,B,C,D] with target
			// B, only C and D are marked, and findTopRecord then returns B. B matches the
			// component, so B receives the intent through deliverNewIntent.
			if (multipleTask)
			{
				if (clearScope == ClearScope.TOP)
				{
					schedule |= markRecordsCleared(reuseTask, clearScope, intent.getComponent(), multipleTask);
				}
				
				if (!forResult)
				{
					ComponentRecord another = findTopRecord(reuseTask);
					if (another != null)
					{
						if (intent.getComponent().equals(another.componentName))
						{
							deliverNewIntent(record, another, intent);
							skipIntent = true;
						}
					}
				}
			}
		}
		else
		{
			activityManager.moveTaskToFront(reuseTask.taskId, 0);
			
			if (multipleTask)
			{
				if (clearScope == ClearScope.TOP)
				{
					schedule |= markRecordsCleared(reuseTask, clearScope, intent.getComponent(), multipleTask);
				}
				
				ComponentRecord another = findTopRecord(reuseTask);
				if (another != null)
				{
					if (intent.getComponent().equals(another.componentName))
					{
						deliverNewIntent(record, another, intent);
						skipIntent = true;
					}
				}
			}
			
			if (!skipIntent)
			{
				if (clearScope != ClearScope.TOP && reuseTask.baseIntent != null
						&& intentMatches(reuseTask.baseIntent, intent))
				{
					skipIntent = true;
				}
				
				if (!skipIntent)
				{
					// The launch is handed to the top live record of the other task. Failure
					// leaves skipIntent false, so a wrapped intent is returned for the caller to
					// start instead.
					if (!startOnTaskRecords(reuseTask, intent, info, reuseTask.affinity, options))
					{
						MyLog.e("<AltTaskStack> Failed to start activity %s on task %d with affinity %s",
								intent,
								reuseTask.taskId,
								reuseTask.affinity);
						schedule = true;
					}
					else
					{
						skipIntent = true;
					}
				}
			}
		}
		
		if (schedule)
		{
			scheduleCleanup();
		}
		
		// This point is only reached with a non-null reuseTask, because a null reuseTask sets
		// skipIntent above.
		if (!skipIntent)
		{
			ComponentRecord tail = findTopRecord(reuseTask);
			// When the task has no live record left, the new intent becomes the base, and the
			// added NEW_TASK and MULTIPLE_TASK flags make the system open a fresh task for it.
			boolean usingBaseIntent = (tail == null);
			launchIntent = createLaunchIntent(userId,
					record,
					intent,
					info,
					reuseTask.affinity,
					usingBaseIntent ? intent : reuseTask.baseIntent,
					clearScope,
					forResult);
			
			if (launchIntent != null && usingBaseIntent)
			{
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			}
		}
		
		return launchIntent;
	}
	
	/**
	 * Walks from the top of the stack down and skips records marked themselves or whose process is
	 * marked. Returns null for an empty or fully marked task; task must not be null.
	 */
	private ComponentRecord findTopRecord(TaskRecord task)
	{
		for (int i = task.activities.size() - 1; i >= 0; --i)
		{
			ComponentRecord record = task.activities.get(i);
			if (!record.marked && !record.process.marked)
			{
				return record;
			}
		}
		return null;
	}
	
	/**
	 * Binders are compared by identity, and only tasks whose uid equals the process vuid are
	 * searched. Returns null for a null process or binder.
	 */
	private ComponentRecord findRecordByToken(ProcessRecord process, IBinder binder)
	{
		if (process != null && binder != null)
		{
			for (int i = 0; i < tasks.size(); ++i)
			{
				TaskRecord task = tasks.valueAt(i);
				if (task.uid == process.vuid)
				{
					for (int j = 0; j < task.activities.size(); ++j)
					{
						ComponentRecord cr = task.activities.get(j);
						if (cr.binder == binder)
						{
							return cr;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first match in ascending task-id order (the SparseArray order), so the lowest
	 * task id wins when several tasks share the component.
	 */
	private TaskRecord findTaskByComponent(int userId, Intent intent)
	{
		TaskRecord ret = null;
		for (int i = 0; i < tasks.size(); ++i)
		{
			TaskRecord other = tasks.valueAt(i);
			if (userId == other.uid && other.baseIntent != null
					&& intent.getComponent().equals(other.baseIntent.getComponent()))
			{
				ret = other;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Like findTaskByComponent, the lowest task id wins among tasks of this user with an equal
	 * affinity.
	 */
	private TaskRecord findTaskByAffinity(int userId, String affinity)
	{
		TaskRecord ret = null;
		for (int i = 0; i < tasks.size(); ++i)
		{
			TaskRecord other = tasks.valueAt(i);
			if (userId == other.uid && affinity.equals(other.affinity))
			{
				ret = other;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * A singleInstance activity gets an affinity unique to itself, so it never shares a task.
	 * Otherwise the order is the activity's own affinity, then the application's, then the package
	 * name. Example: activity affinity null and application affinity "a.b" gives "a.b".
	 */
	public static String getTaskAffinity(ActivityInfo info)
	{
		String affinity = info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE ? "SINGLE_INSTANCE_"
				+ info.packageName + "/" + info.name :
				(info.taskAffinity == null && info.applicationInfo.taskAffinity == null) ? info.packageName
						: (info.taskAffinity != null ? info.taskAffinity
								: info.applicationInfo.taskAffinity);
		return affinity;
	}
	
	/**
	 * The launch always goes through the host context into a new task, with the intent as its own
	 * base intent. Options are passed only from API 16, where startActivity with a Bundle exists.
	 * A denied launch starts nothing.
	 */
	private void startNewActivity(int userId, ComponentRecord record, Intent intent,
			ActivityInfo info, String affinity, Bundle options)
	{
		Intent launchIntent = createLaunchIntent(userId, record, intent, info, affinity, intent,
				ClearScope.NOTHING, false);
		if (launchIntent != null)
		{
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			if (Build.VERSION.SDK_INT >= 16)
			{
				service.getContext().startActivity(launchIntent, options);
			}
			else
			{
				service.getContext().startActivity(launchIntent);
			}
		}
	}
	
	/**
	 * Example: from flags NEW_TASK|FORWARD_RESULT only FORWARD_RESULT is added to the target.
	 */
	public static void copyTaskFlags(Intent to, Intent from)
	{
		addFlags(to, (from.getFlags() & (Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)));
	}
	
	/**
	 * The intent goes to the process client of the record being reused. The calling package is the
	 * source record's package, or the host's package when there is no source. A RemoteException is
	 * only printed, so callers still treat the intent as delivered.
	 */
	private void deliverNewIntent(ComponentRecord record, ComponentRecord another,
			Intent intent)
	{
		String callingPackage = record != null ? record.componentName.getPackageName()
				: service.getContext().getPackageName();
		try
		{
			another.process.client.bindService(callingPackage,
					another.binder, intent);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Used by addRecord before the new record is pushed, so the new record itself is never marked.
	 * TOP marks the matching record too. Example: stack [A,B,C] with a new B and scope TOP marks
	 * the old B and C. The new B then sits on top. A cleanup is scheduled whenever something was
	 * marked.
	 */
	private void markRecordsStale(TaskRecord task, ComponentRecord record, ClearScope scope)
	{
		boolean schedule = false;
		if (task != null)
		{
			if (scope == ClearScope.TASK)
			{
				for (int i = 0; i < task.activities.size(); ++i)
				{
					ComponentRecord x = task.activities.get(i);
					x.marked = true;
					schedule = true;
				}
			}
			else if (scope == ClearScope.ACTIVITY)
			{
				for (int i = 0; i < task.activities.size(); ++i)
				{
					ComponentRecord x = task.activities.get(i);
					if (x.componentName.equals(record.componentName))
					{
						x.marked = true;
						schedule = true;
					}
				}
			}
			else if (scope == ClearScope.TOP)
			{
				int index = -1;
				for (int i = task.activities.size() - 1; i >= 0; --i)
				{
					ComponentRecord x = task.activities.get(i);
					if (x.componentName.equals(record.componentName))
					{
						index = i;
						break;
					}
				}
				if (index >= 0)
				{
					for (int x = index; x < task.activities.size(); ++x)
					{
						task.activities.get(x).marked = true;
						schedule = true;
					}
				}
			}
		}
		if (schedule)
		{
			scheduleCleanup();
		}
	}
	
	/**
	 * Marks, in every other task of the same user, the records that allow task reparenting and
	 * carry the same affinity. Returns true if any record was marked, so the caller knows to
	 * schedule a cleanup. An exclude of null skips no task.
	 */
	private boolean markAffinityStale(int userId, TaskRecord exclude, String affinity)
	{
		boolean ret = false;
		
		for (int i = 0; i < tasks.size(); ++i)
		{
			TaskRecord other = tasks.valueAt(i);
			if (other != exclude && other.uid == userId)
			{
				for (ComponentRecord activity : other.activities)
				{
					if ((activity.flags & ActivityInfo.FLAG_ALLOW_TASK_REPARENTING) != 0)
					{
						if (TextUtils.equals(activity.affinity, affinity))
						{
							ret = activity.marked = true;
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	private boolean isOwnPackage(ComponentName aComponent)
	{
		return (aComponent != null && TextUtils.equals(aComponent.getPackageName(),
				service.getContext().getPackageName()));
	}
	
	/**
	 * True if any bit of flag is set on the intent.
	 */
	public static boolean hasFlag(Intent intent, int flag)
	{
		return hasFlagBits(intent.getFlags(), flag);
	}
	
	/**
	 * Returns the client's answer, or false when no live record was left or the launch was denied.
	 */
	private boolean startOnTaskRecords(TaskRecord task, Intent intent, ActivityInfo info,
			String affinity, Bundle options)
	{
		boolean useIntent = false;
		// Each failed start marks the current top record, so the next findTopRecord returns the
		// record below it. The loop ends once a start succeeds, every record is marked or killed,
		// or the target's process can't be started (no launch intent).
		while (true)
		{
			ComponentRecord record = findTopRecord(task);
			if (record == null)
			{
				break;
			}
			
			Intent launchIntent = createLaunchIntent(record.process.vuid, record,
					intent, info, affinity, task.baseIntent, ClearScope.NOTHING, false);
			
			if (launchIntent == null)
			{
				break;
			}
			else
			{
				try
				{
					useIntent = record.process.client.startService(record.binder,
							launchIntent, options);
					break;
				}
				catch (DeadObjectException e)
				{
					// We handle this gracefully. Retry with another Activity.
					record.marked = true;
					record.process.marked = true;
				}
				catch (RemoteException e)
				{
					record.marked = true;
					MyLog.wtf_e("<AltTaskStack> startActivityBy ... exception", e);
					
					try
					{
						// The failed record is passed back to its client; an error there is
						// ignored, and the loop goes on with the next record.
						record.process.client.registerClient(record.binder);
					}
					catch (RemoteException e2)
					{
					}
				}
			}
		}
		return useIntent;
	}
	
	/**
	 * Returns true if any record was marked. Unlike markRecordsStale, TOP with multipleTask starts
	 * one past the match, so the matching record survives to receive the intent.
	 */
	private boolean markRecordsCleared(TaskRecord otherTask, ClearScope clearScope,
			ComponentName componentName, boolean multipleTask)
	{
		boolean ret = false;
		if (clearScope == ClearScope.TASK)
		{
			for (ComponentRecord record : otherTask.activities)
			{
				record.marked = true;
				ret = true;
			}
		}
		else if (clearScope == ClearScope.ACTIVITY)
		{
			for (ComponentRecord record : otherTask.activities)
			{
				if (record.componentName.equals(componentName))
				{
					record.marked = true;
					ret = true;
				}
			}
		}
		else if (clearScope == ClearScope.TOP)
		{
			int index = -1;
			for (int i = otherTask.activities.size() - 1; i >= 0; --i)
			{
				ComponentRecord record = otherTask.activities.get(i);
				if (record.componentName.equals(componentName))
				{
					index = i;
					break;
				}
			}
			if (index >= 0)
			{
				index = multipleTask ? (index + 1) : index;
				for (int i = index; i < otherTask.activities.size(); ++i)
				{
					ComponentRecord record = otherTask.activities.get(i);
					record.marked = true;
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Only the top live record is asked to start the whole batch. Returns false when there is none
	 * or the call fails, so the caller can fall back to the host context.
	 */
	private boolean startActivitiesInTask(TaskRecord task, Intent[] intents, Bundle options)
	{
		boolean ret = false;
		ComponentRecord record = findTopRecord(task);
		if (record != null)
		{
			try
			{
				ret = record.process.client.startServices(record.binder,
						intents, options);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	private static boolean objectsEqual(Object same, Object other)
	{
		return same == null ? other == null : same.equals(other);
	}
	
	/**
	 * Reads the theme's window attributes through the resource cache. The result is true if the
	 * theme is floating, translucent or shows the wallpaper, and false when the attributes cannot
	 * be obtained.
	 */
	private boolean isFloatingOrTranslucent(String packageName, int theme)
	{
		boolean ret = false;
		ResourceCache.CachedAttributes attrs = ResourceCache.getInstance()
				.obtainAttributes(packageName, theme, R_ALT.styleable.Window.get());
		if (attrs != null && attrs.typedArray != null)
		{
			ret = attrs.typedArray.getBoolean(R_ALT.styleable.Window_windowIsFloating.get(), false)
					|| attrs.typedArray.getBoolean(R_ALT.styleable.Window_windowIsTranslucent.get(), false)
					|| attrs.typedArray.getBoolean(R_ALT.styleable.Window_windowShowWallpaper.get(), false);
		}
		return ret;
	}
	
	/**
	 * Denied entries are dropped, so the result may be shorter than the input. Every wrapped
	 * intent takes intents[0] as its base intent and ClearScope NOTHING (ordinal 0).
	 */
	private Intent[] buildIntents(int userId, ComponentRecord source, Intent[] intents,
			ActivityInfo infos[], String affinity)
	{
		if (source != null)
		{
			userId = source.process.vuid;
		}
		List<Intent> result = new ArrayList<Intent>();
		for (int i = 0; i < intents.length; ++i)
		{
			int userProcessId = service.queryPermission(
					userId,
					infos[i].packageName,
					infos[i].processName,
					true,
					SandboxIntents.describeActivity(infos[i], intents[i]));
			if (userProcessId >= 0)
			{
				Intent finalIntent = SandboxIntents.wrapActivityIntent(
						userId,
						userProcessId,
						intents[i],
						source != null ? source.componentName.getPackageName() : null,
						source != null ? source.componentName.getClassName() : null,
						infos[i], affinity, intents[0], isInfoFloating(infos[i]), 0);
				copyTaskFlags(finalIntent, intents[i]);
				result.add(finalIntent);
			}
		}
		return result.toArray(new Intent[0]);
	}
	
	/**
	 * Only the first intent and info decide the target task. Returns null when the batch was
	 * started here. It returns the wrapped intents only when the target is the caller's own task,
	 * leaving the caller to start them. Unlike launchInTask, it neither marks records nor brings a
	 * task to the front.
	 */
	private Intent[] startActivitiesLocked(int userId, TaskRecord task, ComponentRecord record,
			Intent[] intents, ActivityInfo infos[], Bundle options)
	{
		Intent[] candidateIntents = null;
		TaskAssociation association = TaskAssociation.CURRENT;
		Intent intent = intents[0];
		ActivityInfo info = infos[0];
		if (intent.getComponent() == null)
		{
			intent.setComponent(new ComponentName(info.packageName, info.name));
		}
		
		if ((task != null) && (task.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP))
		{
			removeFlags(intent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		
		if (hasFlag(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK))
		{
			if (!hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK))
			{
				removeFlags(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
		}
		
		if (Build.VERSION.SDK_INT >= 21)
		{
			switch (info.documentLaunchMode)
			{
				case ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING:
					association = TaskAssociation.DOCUMENT;
					break;
				case ActivityInfo.DOCUMENT_LAUNCH_ALWAYS:
					association = TaskAssociation.MULTIPLE;
					break;
			}
		}
		
		if (hasFlag(intent, Intent.FLAG_ACTIVITY_NEW_TASK))
		{
			if (hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
			{
				association = TaskAssociation.MULTIPLE;
			}
			else
			{
				association = TaskAssociation.AFFINITY;
			}
		}
		else if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
		{
			if (hasFlag(intent, Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
			{
				association = TaskAssociation.MULTIPLE;
			}
			else
			{
				association = TaskAssociation.AFFINITY;
			}
		}
		
		if (task == null)
		{
			if (association == TaskAssociation.CURRENT)
			{
				association = TaskAssociation.AFFINITY;
			}
		}
		String affinity = getTaskAffinity(info);
		
		TaskRecord taskToStartOn = null;
		if (association == TaskAssociation.AFFINITY)
		{
			taskToStartOn = findTaskByAffinity(userId, affinity);
		}
		else if (association == TaskAssociation.DOCUMENT)
		{
			taskToStartOn = findTaskByComponent(userId, intent);
		}
		else if (association == TaskAssociation.CURRENT)
		{
			taskToStartOn = task;
		}
		
		candidateIntents = buildIntents(userId, record, intents, infos,
				(taskToStartOn != null) ? taskToStartOn.affinity : affinity);
		
		if (taskToStartOn == null)
		{
			if (Build.VERSION.SDK_INT >= 16)
			{
				service.getContext().startActivities(candidateIntents, options);
			}
			else
			{
				service.getContext().startActivities(candidateIntents);
			}
			candidateIntents = null;
		}
		else if (taskToStartOn != task)
		{
			if (!startActivitiesInTask(taskToStartOn, candidateIntents, options))
			{
				if (Build.VERSION.SDK_INT >= 16)
				{
					service.getContext().startActivities(candidateIntents, options);
				}
				else
				{
					service.getContext().startActivities(candidateIntents);
				}
			}
			candidateIntents = null;
		}
		return candidateIntents;
	}
	
	/**
	 * Looks up the task in the system recent list and returns the original intent decoded from its
	 * wrapped base intent. Returns null when the task is not listed or its base intent does not
	 * decode.
	 */
	private Intent getRecentBaseIntent(int taskId)
	{
		List<RecentTaskInfo> recentTasks = activityManager.getRecentTasks(Integer.MAX_VALUE,
				ActivityManager.RECENT_WITH_EXCLUDED | ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		for (int i = 0; i < recentTasks.size(); ++i)
		{
			RecentTaskInfo info = recentTasks.get(i);
			if (info.id == taskId && info.baseIntent != null)
			{
				SandboxIntents.ResolvedIntent resolved = SandboxIntents.decodeActivityIntent(info.baseIntent);
				if (resolved != null)
				{
					return resolved.intent;
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs on the main thread with the tasks monitor held. Records of a marked process are removed
	 * outright. Records only marked themselves stay in the list and are handed to their client.
	 */
	private void pruneDeadRecords()
	{
		ComponentName justKilled = null;
		
		for (int i = 0; i < tasks.size(); ++i)
		{
			TaskRecord task = tasks.valueAt(i);
			for (int j = 0; j < task.activities.size(); ++j)
			{
				ComponentRecord submaybeDead = task.activities.get(j);
				if (submaybeDead.process.marked)
				{
					justKilled = submaybeDead.componentName;
					// The index steps back after removal so the record that slides into slot j is
					// not skipped.
					task.activities.remove(j--);
				}
				else if (submaybeDead.marked)
				{
					// Finish records marked as stale.
					try
					{
						submaybeDead.process.client.registerClient(
								submaybeDead.binder);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// justKilled is not reset per task, so it holds the last component removed so far in
			// this pass, or null.
			if (task.activities.size() == 0)
			{
				tasks.removeAt(i--);
				if (AltActivityManager.getInstance() != null)
				{
					AltActivityManager.getInstance().onTaskRemoved(justKilled);
				}
			}
		}
		
		// Use this opportunity to dump the current status of the ActivityStack
		dump(null);
	}
	
	public static void removeFlags(Intent intent, int flags)
	{
		intent.setFlags(clearFlagBits(intent.getFlags(), flags));
	}
	
	public static boolean hasFlagBits(int intentFlag, int flag)
	{
		return ((intentFlag & flag) != 0);
	}
	
	/**
	 * A null on either side counts as a match. The package is compared after falling back to the
	 * component's package. Example: setPackage("a.b") matches an intent with component a.b/.X and
	 * no package.
	 */
	private boolean intentMatches(Intent record, Intent intent)
	{
		if (record == null || intent == null)
		{
			return true;
		}
		
		if (!objectsEqual(record.getAction(), intent.getAction())) { return false; }
		if (!objectsEqual(record.getData(), intent.getData())) { return false; }
		if (!objectsEqual(record.getType(), intent.getType())) { return false; }
		if (!objectsEqual((record.getPackage() == null && record.getComponent() != null) ? record.getComponent().getPackageName() : record.getPackage(),
				(intent.getPackage() == null && intent.getComponent() != null) ? intent.getComponent().getPackageName() : intent.getPackage()))
		{
			return false;
		}
		if (!objectsEqual(record.getComponent(), intent.getComponent())) { return false; }
		if (!objectsEqual(record.getCategories(), intent.getCategories())) { return false; }
		
		return true;
	}
	
	private boolean isInfoFloating(ActivityInfo info)
	{
		return isFloatingOrTranslucent(info.packageName, info.theme);
	}
	
	public static int clearFlagBits(int intentFlags, int flagsToRemove)
	{
		return (intentFlags & ~flagsToRemove);
	}
	
	public static void addFlags(Intent intent, int flags)
	{
		intent.setFlags(intent.getFlags() | flags);
	}
	
	/**
	 * Finds the record whose binder is origB, then reads the launch mode of the record delta
	 * positions away. Example: stack [A,B,C], origB belongs to C, delta -1 gives B's launchMode.
	 * Returns -1 when nothing is found, the offset falls outside the stack, or safe is set and the
	 * two records come from different packages.
	 */
	public int getAdjacentRecordId(int userId, IBinder origB, int delta, 
			boolean safe)
	{
		int launchMode = -1;
		synchronized (tasks)
		{
			// The lookup key here is the userId argument.
			TaskRecord task = tasks.get(userId);
			if (task != null)
			{
				int index = -1;
				
				for (int i = task.activities.size() - 1; i > -1; --i)
				{
					ComponentRecord contender = task.activities.get(i);
					if (contender.binder == origB)
					{
						index = i;
						break;
					}
				}
				if (index > -1)
				{
					ComponentRecord origR = task.activities.get(index);
					if (index + delta > -1 && (index + delta) < task.activities.size())
					{
						ComponentRecord record = task.activities.get(index + delta);
						if (safe && !TextUtils.equals(origR.componentName.getPackageName(), record.componentName.getPackageName()))
						{
							return -1;
						}
						launchMode = task.activities.get(index + delta).launchMode;
					}
				}
			}
		}
		return launchMode;
	}
	
	/**
	 * The token's task id is found in the model, and the matching entry is then taken from the
	 * filtered list of getRunningTasks. Returns null if the token is unknown or its task is not
	 * listed.
	 */
	public RunningTaskInfo getRunningTaskInfo(int userId, IBinder token)
	{
		RunningTaskInfo ret = null;
		int taskId = -1;
		synchronized (tasks)
		{
			for (int i = 0; i < tasks.size(); ++i)
			{
				TaskRecord task = tasks.valueAt(i);
				for (int j = 0; j < task.activities.size(); ++j)
				{
					ComponentRecord record = task.activities.get(j);
					if (record.binder == token)
					{
						taskId = record.task.taskId;
						break;
					}
				}
			}
		}
		
		if (taskId > 0)
		{
			List<RunningTaskInfo> infos = getRunningTasks(userId, Integer.MAX_VALUE);
			for (RunningTaskInfo info : infos)
			{
				if (info.id == taskId)
				{
					ret = info;
					break;
				}
			}
		}
		return ret;
	}
	
	public ComponentName getTopComponent(int userId)
	{
		ComponentName ret = null;
		
		List<RunningTaskInfo> infos = activityManager
				.getRunningTasks(1);
		
		synchronized (tasks)
		{
			if (infos != null && infos.size() >= 1)
			{
				RunningTaskInfo info = infos.get(0);
				
				TaskRecord task = tasks.get(info.id);
				if (task == null || userId == task.uid)
				{
					if (isOwnPackage(info.topActivity))
					{
						if (task == null || ((task.baseIntent == null || task.baseIntent.getComponent() == null) && task.activities.size() == 0))
						{
							// There is no entry in our list for this component
							// task. Ignore the 'top' prop.
						}
						else
						{
							ret = task.activities.get(task.activities.size() - 1).componentName;
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * The caller's record is found from its binder. An unknown caller means no current task, which
	 * launchInTask treats as an affinity lookup.
	 */
	public Intent startActivity2(final int userId, final ProcessRecord process,
			IBinder nativeBinder, final Intent nativeIntent, final ActivityInfo info,
			Bundle options, final int requestCode)
	{
		Intent result = null;
		
		synchronized (tasks)
		{
			ComponentRecord record = findRecordByToken(process, nativeBinder);
			TaskRecord task = (record != null) ? record.task : null;
			result = launchInTask(userId, task, record, nativeIntent, info, options,
					requestCode);
		}
		
		return result;
	}
	
	public List<RunningTaskInfo> getRunningTasks(int userId, int x)
	{
		
		List<RunningTaskInfo> infos = activityManager.getRunningTasks(Integer.MAX_VALUE);
		
		synchronized (tasks)
		{
			for (int loop = 0; loop < infos.size(); ++loop)
			{
				RunningTaskInfo info = infos.get(loop);
				
				TaskRecord task = tasks.get(info.id);
				if (task == null || userId == task.uid)
				{
					if (isOwnPackage(info.baseActivity))
					{
						if (task == null || task.baseIntent == null || task.baseIntent.getComponent() == null)
						{
							// There is no entry in our list for this component
							// task. Ignore this task.
							infos.remove(loop--);
							continue;
						}
						else
						{
							info.baseActivity = task.baseIntent.getComponent();
						}
					}
					
					if (isOwnPackage(info.topActivity))
					{
						if (task == null || ((task.baseIntent == null || task.baseIntent.getComponent() == null) && task.activities.size() == 0))
						{
							// There is no entry in our list for this component
							// task. Ignore this task.
							infos.remove(loop--);
							continue;
						}
						else
						{
							if (task.activities.size() == 0)
							{
								info.topActivity = task.baseIntent.getComponent();
							}
							else
							{
								info.topActivity = task.activities.get(task.activities.size() - 1).componentName;
							}
						}
					}
				}
				else
				{
					infos.remove(loop--);
				}
			}
		}
		
		// Example: x 2 and five entries removes index 2 three times, leaving two.
		if (infos.size() > x)
		{
			for (int i = x; i < infos.size(); ++i)
			{
				infos.remove(i--);
			}
		}
		
		return infos;
	}
	
	/**
	 * Entries not running (id -1) are hidden when they wrap a sandboxed activity, and from API 23
	 * also when they show host components. Running entries of this user are rewritten like in
	 * getRunningTasks, but only from API 23, and get their decoded original base intent. The list
	 * is then cut to x entries.
	 */
	public List<RecentTaskInfo> getRecentTasks(int userId, int x, int flags)
	{
		List<RecentTaskInfo> infos = activityManager.getRecentTasks(Integer.MAX_VALUE, flags);
		
		synchronized (tasks)
		{
			for (int loop = 0; loop < infos.size(); ++loop)
			{
				RecentTaskInfo info = infos.get(loop);
				
				if (info.id == -1)
				{
					// This task is not running
					if (isOwnPackage(info.origActivity))
					{
						info.origActivity = null;
					}
					
					if (Build.VERSION.SDK_INT >= 23)
					{
						if (isOwnPackage(info.baseActivity) || isOwnPackage(info.topActivity))
						{
							infos.remove(loop--);
							continue;
						}
					}
					
					SandboxIntents.ResolvedIntent resolved = SandboxIntents.decodeActivityIntent(info.baseIntent);
					if (resolved != null)
					{
						infos.remove(loop--);
						continue;
					}
				}
				else
				{
					TaskRecord task = tasks.get(info.id);
					if (task == null || userId == task.uid)
					{
						if (isOwnPackage(info.origActivity))
						{
							info.origActivity = null;
						}
						
						if (Build.VERSION.SDK_INT >= 23)
						{
							if (isOwnPackage(info.baseActivity))
							{
								if (task == null || task.baseIntent == null || task.baseIntent.getComponent() == null)
								{
									infos.remove(loop--);
									continue;
								}
								info.baseActivity = task.baseIntent.getComponent();
							}
							
							if (isOwnPackage(info.topActivity))
							{
								if (task == null || ((task.baseIntent == null || task.baseIntent.getComponent() == null) && task.activities.size() == 0))
								{
									infos.remove(loop--);
									continue;
								}
								if (task.activities.size() == 0)
								{
									info.topActivity = task.baseIntent.getComponent();
								}
								else
								{
									info.topActivity = task.activities.get(task.activities.size() - 1).componentName;
								}
							}
						}
					}
					else
					{
						infos.remove(loop--);
						continue;
					}
					
					SandboxIntents.ResolvedIntent resolved = SandboxIntents.decodeActivityIntent(info.baseIntent);
					if (resolved != null)
					{
						info.baseIntent = resolved.intent;
					}
				}
			}
		}
		
		if (infos.size() > x)
		{
			for (int i = x; i < infos.size(); ++i)
			{
				infos.remove(i--);
			}
		}
		
		return infos;
	}
	
	/**
	 * Removing the pending message first merges repeated requests into one pending prune.
	 */
	public void scheduleCleanup()
	{
		handler.removeMessages(MESSAGE_CLEANUP);
		handler.sendEmptyMessage(MESSAGE_CLEANUP);
	}
	
	/**
	 * With sliently the record goes at once and an emptied task is dropped. Otherwise it is only
	 * marked, so findTopRecord skips it and the list keeps it.
	 */
	public void removeRecord(IBinder removeToken, boolean sliently)
	{
		synchronized (tasks)
		{
			ComponentName justKilled = null;
			
			for (int i = 0; i < tasks.size(); ++i)
			{
				TaskRecord task = tasks.valueAt(i);
				for (int j = 0; j < task.activities.size(); ++j)
				{
					ComponentRecord contender = task.activities.get(j);
					if (contender.binder == removeToken)
					{
						justKilled = contender.componentName;
						if (sliently)
						{
							task.activities.remove(j--);
						}
						else
						{
							contender.marked = true;
						}
					}
				}
				
				if (task.activities.size() == 0)
				{
					tasks.removeAt(i--);
					if (AltActivityManager.getInstance() != null)
					{
						AltActivityManager.getInstance().onTaskRemoved(justKilled);
					}
				}
			}
			
			// Use this opportunity to dump the current status of the ActivityStack
			dump(null);
		}
	}
	
	/**
	 * The first record for a task id creates the TaskRecord. Its base intent falls back to the
	 * recent-task lookup when none is given.
	 */
	public void addRecord(ProcessRecord process, IBinder binder, ComponentName component,
			int flags, int callingUid, String callingPackagem, String taskAffinity, int taskId,
			Intent baseIntent, int clearScope, int launchMode)
	{
		synchronized (tasks)
		{
			TaskRecord task = tasks.get(taskId);
			if (task == null)
			{
				Intent usingIntent = (baseIntent == null) ? getRecentBaseIntent(taskId)
						: baseIntent;
				task = new TaskRecord(process.vuid, taskId, taskAffinity, callingUid,
						usingIntent);
				tasks.put(taskId, task);
			}
			ComponentRecord record = new ComponentRecord(task, process, component, binder,
					callingPackagem, flags, launchMode);
			if (clearScope != 0)
			{
				// clearScope is the ordinal written by createLaunchIntent; 0 is NOTHING and skips
				// marking.
				markRecordsStale(task, record, ClearScope.values()[clearScope]);
			}
			task.activities.add(record);
			// Use this opportunity to dump the current status of the ActivityStack
			dump(null);
		}
	}
	
	/**
	 * Only writes to the log, and only when builder is null; a non-null builder gets nothing.
	 */
	public void dump(StringBuffer builder)
	{
		if (builder == null)
		{
			MyLog.d("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***");
			MyLog.d("Dumping Task Stack: (%d) tasks managed by Parallel", tasks.size());
			for (int i = 0; i < tasks.size(); ++i)
			{
				tasks.valueAt(i).dump(builder);
			}
		}
	}
	
	/**
	 * Batch form of startActivity2. The wrapped intents come back only when the caller must start
	 * them in its own task.
	 */
	public Intent[] startActivities2(final int userId, final ProcessRecord process,
			IBinder nativeBinder, Intent[] nativeIntents, final ActivityInfo infos[],
			Bundle options)
	{
		Intent[] result = null;
		
		synchronized (tasks)
		{
			ComponentRecord record = findRecordByToken(process, nativeBinder);
			TaskRecord task = (record != null) ? record.task : null;
			result = startActivitiesLocked(userId, task, record, nativeIntents, infos, options);
		}
		
		return result;
	}
	
	private class TaskHandler extends Handler
	{
		
		public TaskHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_CLEANUP:
					// Holds the same lock as the public entry points so pruning cannot race a
					// launch or a record change.
					synchronized (tasks)
					{
						pruneDeadRecords();
					}
					break;
			}
		}
	}
	
	/**
	 * Ordinals travel through launch intents and are decoded by index in addRecord, so the order
	 * of these constants must stay fixed, with NOTHING first.
	 */
	private enum ClearScope
	{
		NOTHING,
		
		// Records belonging to the same Task as the one starting will be deleted.
		TASK,
		
		// Only other instances of the same Activity will be deleted.
		ACTIVITY,
		
		// See FLAG_ACTIVITY_CLEAR_TOP for details on the semantics of TOP.
		TOP
	}
	
	private enum TaskAssociation
	{
		// Use the current task in the launch context. The target Activity will end up in the
		// current task.
		CURRENT,
		
		// Use the task that has the same affinity.
		AFFINITY,
		
		// Use the task whose base intent has the given componentName.
		DOCUMENT,
		
		// A new task will always be used.
		MULTIPLE
	}
	
}
