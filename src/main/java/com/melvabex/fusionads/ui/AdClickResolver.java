package com.melvabex.fusionads.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.ixtatec.assistant.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Process-wide resolver that follows ad click URLs in parallel and caches the outcome by package
 * name. Callbacks are delivered on the main thread.
 */
public class AdClickResolver {

    @SuppressLint("StaticFieldLeak")
	private static AdClickResolver instance;

	public static synchronized AdClickResolver getInstance(Context context) {
		if(instance == null) {
			instance = new AdClickResolver(context.getApplicationContext());
		}
		return instance;
	}

	private Context context;
	private ExecutorService executor = Executors.newCachedThreadPool();
	private Handler handler;
	private final LinkedHashMap<String, PendingResolve> cache = new LinkedHashMap<String, PendingResolve>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, PendingResolve> eldest) {
			// Access order is insertion, so once there are more than 50 entries the oldest
			// inserted entry is evicted.
			return size() > 50;
		}
	};

	// 2: id matches and a referrer is present, 1: only the id matches, 0: no match or not finished
	private int matchStatus(String matchCode, Future<Uri> future) {
		int status = 0;
		if (future.isDone()) {
			Uri deepUri = null;
			try {
				deepUri = future.get();
			} catch (Exception e) {
			}
			String match = null;
			String referrer = null;
			if (deepUri != null) {
				match = deepUri.getQueryParameter("id");
				referrer = deepUri.getQueryParameter("referrer");
				if (TextUtils.equals(matchCode, match)) {
					return (TextUtils.isEmpty(referrer) ? 1 : 2);
				}
			}
		}
		return status;
	}

	private Pair<String, Future<Uri>> awaitFirstMatch(ResolveRequest request,
			List<Pair<String, Future<Uri>>> urls, long timeOut)
			throws TimeoutException {
		List<Pair<String, Future<Uri>>> nonMatches = new LinkedList<Pair<String, Future<Uri>>>();
		final String code = request.getUrl();
		// Absolute deadline shared by all candidate URLs.
		final long timeout = System.currentTimeMillis() + timeOut;
		int step = 0;
		int total = urls.size();
		for (Pair<String, Future<Uri>> url : urls) {
			try {
				// Spreads the remaining time evenly over the futures not yet waited on. For
				// example, 9000 ms left with 3 to go allows 3000 ms for this one. A timed-out or
				// failed get is ignored, and the outcome is then read from the future's state.
				url.second.get((timeout - System.currentTimeMillis()) / (total - step), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
			}
			nonMatches.add(url);
			// Every future seen so far is rechecked, since an earlier one may have finished while
			// a later one was awaited.
			for (Pair<String, Future<Uri>> nonMatch : nonMatches) {
				int matchStatus = matchStatus(code, nonMatch.second);
				// A match with a referrer wins at once. An id-only match is accepted only after
				// the last URL was awaited, so that a better match can still turn up.
				if (matchStatus == 2 || (matchStatus == 1 && step == total - 1)) {
					return nonMatch;
				}
			}
			// Past the deadline, the remaining URLs are abandoned. Finishing the loop without any
			// match returns null.
			if (System.currentTimeMillis() > timeout) throw new TimeoutException();
			step++;
		}
		return null;
	}

	private AdClickResolver(Context context) {
		super();
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
	}

	private void notifyResult(final ResolveRequest request, final ResolveRequest.ResultCallback callback, final boolean succeeded, final Uri resolvedUri, final String packageName, final boolean fromCache) {
		// A null callback means the result is only cached and never delivered.
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(request, succeeded, resolvedUri, packageName, fromCache);
				}
			});
		}
	}

	private ResolveHookFactory resolverHook;

	private class ResolveCallback implements RedirectResolver.ResolveListener {

		ResolveRequest request;
		ResolveHook hook;

		public ResolveCallback(ResolveRequest request, ResolveHook hook) {
			super();
			this.request = request;
			this.hook = hook;
		}

		@Override
		public String rewriteUrl(String url, int redirects) {
			return hook != null ? hook.rewriteUrl(request, url, redirects) : url;
		}

		@Override
		public void onError(int statusCode, String msg) {
			if (hook != null) {
				hook.onError(request, statusCode, msg);
			}
		}

		@Override
		public void onFinish(Uri finalUri) {
			if (hook != null) {
				hook.onFinish(request, finalUri);
			}
		}

		@Override
		public void onProgress(String url) {
			if (hook != null) {
				hook.onProgress(request, url);
			}
		}
	}

	/**
	 * Submits one redirect resolver per whitelisted host. A separate task then waits for the first
	 * acceptable result.
	 */
	private PendingResolve startResolve(ResolveRequest request) {
		List<Pair<String, Future<Uri>>> list = new ArrayList<Pair<String, Future<Uri>>>();
		for (String url : request.getWhitelistHosts()) {
			ResolveHook hook = resolverHook != null ? resolverHook.createHook(context, url) : null;
			RedirectResolver resolver = new RedirectResolver(context, url,
					new ResolveCallback(request, hook));
			resolver.setTotalTimeout(request.getReadTimeout());
			// The request's write timeout is used as the connect timeout of each resolver.
			resolver.setConnectTimeout((int) request.getWriteTimeout());
			resolver.setReadTimeout((int) request.getReadTimeout());
			Future<Uri> fut = executor.submit(resolver);
			list.add(new Pair<String, Future<Uri>>(url, fut));
		}
		PendingResolve pending = new PendingResolve(request, list);
		executor.execute(pending);
		return pending;
	}

	public synchronized PendingResolve resolve(ResolveRequest request) {
		return resolve(request, false);
	}

	public PendingResolve resolve(ResolveRequest request, boolean forceTrack) {
		String url = request.getUrl();
		PendingResolve pending;
		// A request with no URL is never cached and always resolves afresh.
		if (TextUtils.isEmpty(url)) {
			pending = startResolve(request);
		} else {
			synchronized (this) {
				pending = cache.get(url);
			}
			// An entry that is unfinished, expired or forced starts a new resolve, which replaces
			// the cached entry. An unfinished entry is therefore not reused either.
			if (pending == null || !pending.isDone() || pending.isExpired() || forceTrack) {
				Logger.info("AdResolver", url + " fresh resolve");
				pending = startResolve(request);
				synchronized(this) {
					cache.put(url, pending);
				}
			}else {
				Logger.info("AdResolver", url + " hit in cache");
				ResolveRequest.ResultCallback callback = request.getCallback();
				if (callback != null) {
					// A cache hit is still reported through the callback, flagged as coming from
					// the cache.
					String packageName = pending.result != null ? pending.result.first : null;
					notifyResult(request, callback, pending.succeeded, pending.resolvedUri, packageName, true);
				}
			}
		}
		return pending;
	}
	
	public synchronized PendingResolve getCached(String url) {
		return cache.get(url);
	}


	/**
	 * Future-style handle for one resolve. It is done only after run() completes, whatever the
	 * outcome, and cancellation is never supported.
	 */
	public class PendingResolve implements Runnable, Future<Uri> {

		private List<Pair<String, Future<Uri>>> pending = new ArrayList<Pair<String, Future<Uri>>>();
		private ResolveRequest request;
		private boolean done;
		private Uri resolvedUri;
		private Pair<String, Future<Uri>> result;
		private boolean succeeded;

		private final ConditionVariable ready = new ConditionVariable();

		private PendingResolve(ResolveRequest request,
				List<Pair<String, Future<Uri>>> pending) {
			super();
			this.request = request;
			this.pending.addAll(pending);
		}

		private long expiryTime;


		/**
		 * A null timeout waits indefinitely, while zero or a negative value does not wait at all.
		 * Being still unfinished after waiting counts as a timeout.
		 */
		private Uri awaitUri(Long timeout) throws InterruptedException,
				TimeoutException, ExecutionException {
			if (done) {
				return resolvedUri;
			}

			if (timeout == null) {
				ready.block();
			} else if (timeout > 0) {
				ready.block(timeout);
			}

			if (done) {
				return resolvedUri;
			}

			throw new TimeoutException();
		}

		public Uri getWithTimeout(long l, @NonNull TimeUnit timeUnit)
				throws InterruptedException, ExecutionException,
				TimeoutException {
			return awaitUri(TimeUnit.MILLISECONDS.convert(l, timeUnit));
		}

		void setExpiry(long time) {
			expiryTime = time;
		}

		public boolean isExpired() {
			return System.currentTimeMillis() > expiryTime;
		}

		public boolean isSucceeded() {
			return succeeded;
		}

		public Uri getUri() throws InterruptedException, ExecutionException {
			try {
				return awaitUri(null);
			} catch (TimeoutException e) {
				// The wait is unbounded, so a timeout cannot occur here.
				throw new AssertionError(e);
			}
		}

		@Override
		public boolean cancel(boolean b) {
			return false;
		}

		@Override
		public Uri get() throws InterruptedException, ExecutionException {
			return getUri();
		}

		@Override
		public Uri get(long l, @NonNull TimeUnit timeUnit)
				throws InterruptedException, ExecutionException,
				TimeoutException {
			return getWithTimeout(l, timeUnit);
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return done;
		}

		@Override
		public void run() {
			try {
				result = awaitFirstMatch(request, pending, request.getConnectTimeout());
				ResolveRequest.ResultCallback callback = request.getCallback();
				if (result != null && result.second != null) {
					resolvedUri = result.second.get();
					if (resolvedUri != null) {
						String packageName = resolvedUri.getQueryParameter("id");
						resolvedUri.getQueryParameter("referrer");
						// Success is recorded only when the final link's id equals the requested
						// package. Otherwise the cache entry for that URL is removed and failure
						// is reported.
						if (TextUtils.equals(packageName, request.getUrl())) {
							synchronized (AdClickResolver.this) {
								if (!TextUtils.isEmpty(packageName)) {
									// The expiry runs from the moment the resolve completed,
									// lasting the request's max total time.
									setExpiry(request.getMaxTotalTime() + System.currentTimeMillis());
									cache.put(packageName, this);
								}
							}
							notifyResult(request, callback, true, resolvedUri, result.first, false);
							succeeded = true;
							return;
						}
					}
				}
				synchronized (AdClickResolver.this) {
					cache.remove(request.getUrl());
				}
				notifyResult(request, callback, false, null, null, false);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Set even when an exception occurred, so that waiters are released and isDone
				// becomes true. In that case succeeded stays false and no callback is sent.
				done = true;
				ready.open();
			}

		}
	}

	public void setHook(ResolveHookFactory hook) {
		this.resolverHook = hook;
	}
}
