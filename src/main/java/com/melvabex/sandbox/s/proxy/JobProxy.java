/*
 * Stands in for sandboxed apps' job services toward the system JobScheduler. When the system
 * starts a job, startJob looks up which sandbox app and job it stands for and binds that app's job
 * service. It rewrites the JobParameters to carry the app's own job id and a JobConnection as
 * callback, and records the connection in runningJobs under the system's job id. Each
 * JobConnection forwards the app's callbacks to the system with the system id and unbinds itself
 * when the job ends or stops. runningJobs is shared between binder threads and guarded by
 * synchronizing on it.
 */
package com.melvabex.sandbox.s.proxy;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltJobManager;
import com.melvabex.sandbox.utilities.MyLog;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobProxy extends Service {
	/**
	 * Serves both as the ServiceConnection to the app's job service and as the callback that app
	 * sees. jobId is the system's id, and params is the same object startJob rewrites.
	 */
	private class JobConnection extends IJobCallback.Stub implements ServiceConnection {
		private IJobCallback callback;
		private IJobService service;
		private JobParameters params;
		private int jobId;
		private boolean stopped;

		public JobConnection(int jobId, IJobCallback callback, JobParameters params) {
			this.jobId = jobId;
			this.callback = callback;
			this.params = params;
		}

		// Reports the job as finished and releases its state
		private void notifyFinished() {
			try {
				callback.jobFinished(jobId, false);
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				unbindJob(this);
			}
		}

		/**
		 * Asks the bound app service to stop the job, if connected, then unbinds and drops the
		 * entry; stopJob calls this.
		 */
		public void stop() {
			if (stopped == false) {
				stopped = true;
			}
			if (service != null) {
				try {
					service.stopJob(params);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			unbindJob(this);
		}

		/**
		 * Each forwarded callback ignores the jobId the app passes, which is the app's own id, and
		 * substitutes the system's id kept in this connection.
		 */
		@Override
		public void acknowledgeStartMessage(int jobId, boolean ongoing) throws RemoteException {
			callback.acknowledgeStartMessage(this.jobId, ongoing);
		}

		@Override
		public void acknowledgeStopMessage(int jobId, boolean reschedule) throws RemoteException {
			callback.acknowledgeStopMessage(this.jobId, reschedule);
		}

		@Override
		public void jobFinished(int jobId, boolean reschedule) throws RemoteException {
			// The finally block unbinds even if forwarding the result fails.
			try {
				callback.jobFinished(this.jobId, reschedule);
			} finally {
				unbindJob(this);
			}
		}

		@Override
		public android.app.job.JobWorkItem dequeueWork(int jobId) throws RemoteException {
			return callback.dequeueWork(this.jobId);
		}

		@Override
		public boolean completeWork(int jobId, int workId) throws RemoteException {
			return callback.completeWork(this.jobId, workId);
		}

		@Override
		public void setNotification(int jobId, int notificationId, android.app.Notification notification,
				int jobEndNotificationPolicy) throws RemoteException {
			callback.setNotification(this.jobId, notificationId, notification, jobEndNotificationPolicy);
		}

		@Override
		public void updateEstimatedNetworkBytes(int jobId, android.app.job.JobWorkItem item, long downloadBytes,
				long uploadBytes) throws RemoteException {
			callback.updateEstimatedNetworkBytes(this.jobId, item, downloadBytes, uploadBytes);
		}

		@Override
		public void updateTransferredNetworkBytes(int jobId, android.app.job.JobWorkItem item, long downloadBytes,
				long uploadBytes) throws RemoteException {
			callback.updateTransferredNetworkBytes(this.jobId, item, downloadBytes, uploadBytes);
		}

		@Override
		public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes)
				throws RemoteException {
			callback.acknowledgeGetTransferredDownloadBytesMessage(this.jobId, workId, bytes);
		}

		@Override
		public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes)
				throws RemoteException {
			callback.acknowledgeGetTransferredUploadBytesMessage(this.jobId, workId, bytes);
		}

		/**
		 * Runs once the bind from bindJobService completes. A binder that is not a job service
		 * ends the job without reschedule; otherwise the app receives the rewritten params.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			this.service = IJobService.Stub.asInterface(service);
			if (this.service == null) {
				stop();
				notifyFinished();
			} else {
				try {
					this.service.startJob(params);
				} catch (RemoteException e) {
					notifyFinished();
					unbindJob(this);
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			this.service = null;
		}
	}

    private AltActivityManager service;
	private JobScheduler jobScheduler;
	private IJobService jobService = new IJobService.Stub() {
		@Override
		public void startJob(JobParameters params) {
			int jobId = params.getJobId();
			// The system's callback is read out of the parameters through reflection before they
			// are rewritten below.
			IJobCallback callback = IJobCallback.Stub.asInterface(
					com.melvabex.sandbox.r.android.app.job.JobParameters.callback.get(params));
			Pair<AltJobManager.JobId, AltJobManager.JobConfig> config = JobProxy.this.service.findJob(jobId);
			// An unknown id is finished and also cancelled with the system. A job whose app is not
			// running is finished but not cancelled.
			if (config == null) {
				MyLog.e("Got unknown job request, might be sent from an uninstalled app, cancel it");
				finishJob(callback, jobId);
				jobScheduler.cancel(jobId);
			} else if (!JobProxy.this.service.isPackageInProcess(config.first.vuid, config.first.packageName)) {
				MyLog.e("The job is requested by %s from vuid %d which is not currently running, skip it",
						config.first.packageName, config.first.vuid);
				finishJob(callback, jobId);
			} else {
				synchronized (runningJobs) {
					if (runningJobs.get(jobId) == null) {
						JobConnection connection = new JobConnection(jobId, callback, params);
						// The connection holds a reference to params, so after these two writes
						// the app and all later forwarding calls see the app's job id and the
						// connection as callback.
						com.melvabex.sandbox.r.android.app.job.JobParameters.jobId.set(params, config.first.jobId);
						com.melvabex.sandbox.r.android.app.job.JobParameters.callback.set(params, connection.asBinder());
						// Only a successful bind is recorded. On failure the job is finished and
						// cancelled both with the system and in the sandbox's own records.
						if (bindJobService(config.first, config.second, connection)) {
							runningJobs.put(jobId, connection);
						} else {
							MyLog.e("Failed to bind to job service %s / %s", config.first.packageName, config.second.className);
							finishJob(callback, jobId);
							jobScheduler.cancel(jobId);
							JobProxy.this.service.cancelJob(config.first.vuid, config.first.packageName, config.first.jobId);
						}
					} else {
						MyLog.wtf("Got unsolicited job start request, discard to make JobScheduler happy");
						// A second start for an id that is already running is answered as finished
						// right away.
						finishJob(callback, jobId);
					}
				}
			}
		}

		@Override
		public void stopJob(JobParameters params) {
			int jobId = params.getJobId();
			JobConnection connection;
			synchronized (runningJobs) {
				// Only the lookup holds the lock; stop takes it again inside unbindJob.
				connection = runningJobs.get(jobId);
			}
			if (connection != null) {
				connection.stop();
			}
		}

		@Override
		public void onNetworkChanged(JobParameters params) throws RemoteException {
			JobConnection connection = findConnection(params);
			// Network and byte-count requests reach the app only while its service is bound, and
			// carry the rewritten params instead of the system's.
			IJobService target = connection != null ? connection.service : null;
			if (target != null) {
				target.onNetworkChanged(connection.params);
			}
		}

		@Override
		public void getTransferredDownloadBytes(JobParameters params, android.app.job.JobWorkItem item)
				throws RemoteException {
			JobConnection connection = findConnection(params);
			IJobService target = connection != null ? connection.service : null;
			if (target != null) {
				target.getTransferredDownloadBytes(connection.params, item);
			}
		}

		@Override
		public void getTransferredUploadBytes(JobParameters params, android.app.job.JobWorkItem item)
				throws RemoteException {
			JobConnection connection = findConnection(params);
			IJobService target = connection != null ? connection.service : null;
			if (target != null) {
				target.getTransferredUploadBytes(connection.params, item);
			}
		}

		/** The running job's connection, once its service is bound. */
		private JobConnection findConnection(JobParameters params) {
			synchronized (runningJobs) {
				JobConnection connection = runningJobs.get(params.getJobId());
				return connection != null && connection.service != null ? connection : null;
			}
		}
	};
	private Map<Integer, JobConnection> runningJobs;

	/**
	 * Tells the system the job is not ongoing and is finished without reschedule; used wherever a
	 * job cannot be run.
	 */
	private void finishJob(IJobCallback callback, int jobId) {
		try {
			callback.acknowledgeStartMessage(jobId, false);
			callback.jobFinished(jobId, false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the entry and unbinds under the lock. An unbind error, such as for a connection that
	 * was never bound, is only printed.
	 */
	private void unbindJob(JobConnection connection) {
		synchronized (runningJobs) {
			runningJobs.remove(connection.jobId);
			try {
				service.getContext().unbindService(connection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean bindJobService(AltJobManager.JobId jobId, AltJobManager.JobConfig config, JobConnection connection) {
		// Targets the app's job service class in its package, bound for the app's sandbox user.
		Intent intent = new Intent().setComponent(
				new ComponentName(jobId.packageName, config.className));
		return service.bindService(jobId.vuid, intent, connection, 0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return jobService.asBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// runningJobs is created here. onCreate runs before onBind, so the map exists before any
		// startJob arrives.
		service = AltActivityManager.getInstance(getApplicationContext());
		jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		runningJobs = new HashMap<Integer, JobConnection>();
	}
}
