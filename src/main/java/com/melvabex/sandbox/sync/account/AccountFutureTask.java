package com.melvabex.sandbox.sync.account;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountManagerResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.utilities.MyLog;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for invoking account manager operations asynchronously.
 *
 * Subclasses send their specific request in {@link #sendRequest()}; the response stub
 * delivers the resulting bundle (or error) into this {@link AccountManagerFuture}.
 */
public abstract class AccountFutureTask extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
	public final IAccountManagerResponse	responseStub;
	public final AccountManagerCallback<Bundle> callback;
	public final Activity					activity;
	public final Handler					handler;
	public final int						callerId;

	public AccountFutureTask(int callerId, Activity activity, Handler handler,
									AccountManagerCallback<Bundle> callback) {
		super(new Callable<Bundle>() {
			public Bundle call() throws Exception {
				throw new IllegalStateException("this should never be called");
			}
		});
		this.callerId = callerId;
		this.handler = handler;
		this.callback = callback;
		this.activity = activity;
		this.responseStub = new ResponseCallback();
	}

	private class ResponseCallback extends IAccountManagerResponse.Stub {
		public void onResult(Bundle result) {
			Intent intent = result.getParcelable("intent");
			if (intent != null && activity != null) {
				// since the user provided an Activity we will silently start intents
				// that we see
				AltActivityManager.getInstance(activity).startActivityWithoutOptions(callerId, intent);
			} else if (result.getBoolean("retry")) {
				try {
					sendRequest();
				} catch (RemoteException e) {
					setException(e);
				}
			} else {
				setResultBundle(result);
			}
		}

		public void onError(int errorCode, String errorMessage) {
			// cancellation codes
			if (errorCode == 4
					|| errorCode == 100
					|| errorCode == 101) {
				cancel(true /* interrupt if running */);
				return;
			}
			setException(createException(errorCode, errorMessage));
		}

	}

	/**
	 * Sends the request to the account manager service.
	 */
	public abstract void sendRequest() throws RemoteException;

	protected void setResultBundle(Bundle result) {
		if (result == null) {
			MyLog.e("the bundle must not be null %s", new Exception());
		}
		super.set(result);
	}

	private Exception createException(int errorCode, String errorMessage) {
		if (errorCode == 3) {
			return new IOException(errorMessage);
		} else if (errorCode == 6) {
			return new UnsupportedOperationException(errorMessage);
		} else if (errorCode == 5) {
			return new AuthenticatorException(errorMessage);
		} else if (errorCode == 7) {
			return new IllegalArgumentException(errorMessage);
		} else {
			return new AuthenticatorException(errorMessage);
		}
	}

	private void postCallback(
			final Handler handler,
			final AccountManagerCallback<Bundle> callback,
			final AccountManagerFuture<Bundle> self) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.run(self);
			}
		});
	}

	protected void done() {
		if (callback != null) {
			postCallback(handler, callback, this);

		}
	}

	public final AccountManagerFuture<Bundle> start() {
		try {
			sendRequest();
		} catch (RemoteException e) {
			setException(e);
		}

		return this;
	}

	public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
		return waitForResult();
	}

	public Bundle getResult(long timeout, TimeUnit unit)
			throws OperationCanceledException, IOException, AuthenticatorException {
		return awaitResultWithTimeout(timeout, unit);
	}

	@Override
	protected void set(Bundle result) {
		setResultBundle(result);
	}

	/**
	 * Waits for the operation to complete. If the operation failed then an exception will be thrown.
	 * @return a bundle with the result of the operation
	 * @throws android.accounts.OperationCanceledException if the request was canceled, interrupted or timed out
	 * @throws android.accounts.AuthenticatorException if the authenticator reported an error
	 * @throws java.io.IOException if the operation failed with an IOException
	 */
	public Bundle waitForResult() throws OperationCanceledException, IOException, AuthenticatorException {
		return awaitResultInternal(null, null);
	}

	/**
	 * Waits for the operation to complete with a timeout. If the operation failed then an exception will be thrown.
	 * @param timeout the maximum amount of time to wait for the result
	 * @param unit the time unit of the timeout value
	 * @return a bundle with the result of the operation
	 * @throws android.accounts.OperationCanceledException if the request was canceled, interrupted or timed out
	 * @throws android.accounts.AuthenticatorException if the authenticator reported an error
	 * @throws java.io.IOException if the operation failed with an IOException
	 */
	public Bundle awaitResultWithTimeout(long timeout, TimeUnit unit)
			throws OperationCanceledException, IOException, AuthenticatorException {
		return awaitResultInternal(timeout, unit);
	}

	private Bundle awaitResultInternal(Long timeout, TimeUnit unit)
			throws OperationCanceledException, IOException, AuthenticatorException {
		assert(!isDone());
		try {
			if (timeout == null) {
				return get();
			} else {
				return get(timeout, unit);
			}
		} catch (CancellationException e) {
			throw new OperationCanceledException();
		} catch (TimeoutException e) {
			// fall through and cancel
		} catch (InterruptedException e) {
			// fall through and cancel
		} catch (ExecutionException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			} else if (cause instanceof UnsupportedOperationException) {
				throw new AuthenticatorException(cause);
			} else if (cause instanceof AuthenticatorException) {
				throw (AuthenticatorException) cause;
			} else if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new IllegalStateException(cause);
			}
		} finally {
			cancel(true /* interrupt if running */);
		}
		throw new OperationCanceledException();
	}

}
