/*
 * Exposes one content provider that forwards each call to a provider belonging to a sandbox user.
 * A caller addresses it with a URI from buildProxyUri, whose path carries the user id, the real
 * authority and the encoded original URI. parseRequest turns these back into a ProxyRequest,
 * getProviderClient gets a ContentProviderClient for that provider through the sandbox activity
 * manager, and each override replays the call on the original URI. The manager fields are filled
 * lazily by ensureService. A failure at any step yields the method's empty result, 0 or null,
 * rather than an exception.
 */
package com.melvabex.sandbox.s.proxy;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvabex.sandbox.r.android.content.ContentProviderClientICS;
import com.melvabex.sandbox.r.android.content.ContentProviderClientJB;
import com.melvabex.sandbox.r.android.content.ContentProviderNative;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltPackageManager;
import com.melvabex.sandbox.utilities.SandboxConstants;

import java.io.FileNotFoundException;
import java.util.List;

public class ContentProviderProxy extends ContentProvider {
	/**
	 * Parsed form of a proxy URI: the target sandbox user, the provider it resolved to, and the
	 * original URI to pass on.
	 */
	private static class ProxyRequest {
		public ProxyRequest(int userId, ProviderInfo info, Uri uri) {
			this.userId = userId;
			this.info = info;
			this.uri = uri;
		}

		public int userId;
		public ProviderInfo info;
		public Uri uri;
	}

	private AltActivityManager service;
	private AltPackageManager proxyManager;

	// Builds content://<name>_proxy/<userId>/<authority>/<encoded original uri>
	public static Uri buildProxyUri(int userId, String provAuth,
			Uri original) {
		return Uri.withAppendedPath(Uri.parse(String.format("content://%1$s_proxy/%2$d/%3$s",
				SandboxConstants.DEFAULT_SANDBOX_NAME, userId, provAuth)),
				Uri.encode(original.toString()));
	}

	/**
	 * Asks the sandbox activity manager for the provider's binder for that user. It turns the
	 * binder into the provider interface through the reflected ContentProviderNative.asInterface,
	 * then wraps it in a ContentProviderClient built through a reflected constructor. Returns null
	 * if the binder or the interface is missing.
	 */
	private ContentProviderClient getProviderClient(ProxyRequest request) {
		ContentProviderClient client = null;
		ensureService();
		IBinder prov = service.getContentProvider(request.userId,
				request.info);
		if (prov == null) {
			return client;
		}
		IInterface cp = ContentProviderNative.asInterface.invoke(prov);
		if (cp == null) {
			return null;
		}
		// From API 16 on, the three-argument constructor is used with true as its last argument;
		// older releases take only the resolver and the provider.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			client = ContentProviderClientJB.ctor.newInstance(
					getContext().getContentResolver(), cp, true);
		} else {
			client = ContentProviderClientICS.ctor.newInstance(
					getContext().getContentResolver(), cp);
		}
		return client;
	}

	/**
	 * Expects at least three path segments: a numeric user id, the provider authority and the
	 * original URI. getPathSegments returns them decoded, so segment 2 is the original URI string
	 * again. Returns null for too few segments, a non-numeric user id, an unknown authority or an
	 * unparsable URI.
	 */
	private ProxyRequest parseRequest(Uri uri) {
		ensureService();
		ProxyRequest request = null;
		List<String> segments = uri.getPathSegments();
		if (segments == null || segments.size() < 3) {
			return request;
		}
		int userId;
		try {
			userId = Integer.parseInt(segments.get(0));
		} catch (Exception ignored) {
			return request;
		}
		String auth = segments.get(1);
		// The sandbox package manager is asked first. If it has no such provider, the host's own
		// resolution is accepted only when that package is available to the given sandbox user.
		ProviderInfo info = proxyManager.getProviderInfo(userId, null, auth, 0);
		if (info == null) {
			info = getContext().getPackageManager().resolveContentProvider(auth, 0);
			if (info != null
					&& !proxyManager.isPackageAvailable(userId, info.packageName)) {
				info = null;
			}
		}
		if (info == null) {
			return request;
		}
		try {
			Uri proxied = Uri.parse(segments.get(2));
			request = new ProxyRequest(userId, info, proxied);
		} catch (Exception ignored) {
		}
		return request;
	}

	/**
	 * onCreate does no setup, so every path that uses service or proxyManager calls this first.
	 * Both fields are reset together if either is null.
	 */
	private void ensureService() {
		if (service == null || proxyManager == null) {
			service = AltActivityManager.getInstance(getContext());
			proxyManager = service.getPackageManager();
		}
	}

	@Override
	public int bulkInsert(Uri url, ContentValues[] values) {
		// Same pattern as every forwarding override: parse the URI, get a client, call it with the
		// original URI. With no request or client, or on a RemoteException (printed), the result
		// is 0, the same as zero rows inserted.
		int rv = 0;
		ProxyRequest request = parseRequest(url);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.bulkInsert(request.uri, values);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Nullable
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public Uri canonicalize(Uri uri) {
		// Only the inner URI is passed on, so the result comes back in the real provider's form,
		// not wrapped in a proxy URI; uncanonicalize works the same way.
		Uri u = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				u = client.canonicalize(request.uri);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return u;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rv = 0;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.delete(request.uri, selection, selectionArgs);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Nullable
	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		// A null result means there was no request, no client or a remote failure.
		String[] rv = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.getStreamTypes(request.uri, mimeTypeFilter);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Nullable
	@Override
	public String getType(Uri uri) {
		String rv = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.getType(request.uri);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri rv = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.insert(request.uri, values);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Override
	public boolean onCreate() {
		// Nothing is set up here; ensureService connects on the first forwarded call.
		return true;
	}

	@Nullable
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
		// The mode string goes to the real provider unchanged. A FileNotFoundException it throws
		// reaches the caller, while a RemoteException gives null.
		AssetFileDescriptor rv = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.openAssetFile(request.uri, mode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Nullable
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
		// The CancellationSignal travels with the call to the real provider.
		AssetFileDescriptor rv = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.openAssetFile(request.uri, mode, signal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Nullable
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		ParcelFileDescriptor rv = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.openFile(request.uri, mode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Nullable
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode,
			CancellationSignal signal) throws FileNotFoundException {
		ParcelFileDescriptor rv = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.openFile(request.uri, mode, signal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@NonNull
	@Override
	public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType,
			Bundle opts, T args, PipeDataWriter<T> func)
			throws FileNotFoundException {
		// Not forwarded: the base helper runs in this process with the proxy URI as given.
		return super.openPipeHelper(uri, mimeType, opts, args, func);
	}

	@Nullable
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri,
			String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		AssetFileDescriptor rv = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				// Maps to openTypedAssetFileDescriptor, the client-side name for the same
				// operation.
				rv = client.openTypedAssetFileDescriptor(request.uri, mimeTypeFilter, opts);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Nullable
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri,
			String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
		AssetFileDescriptor rv = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.openTypedAssetFileDescriptor(request.uri, mimeTypeFilter, opts,
						signal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}

	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A proxy URI that does not parse yields a null cursor without contacting the sandbox.
		ProxyRequest request = parseRequest(uri);
		if (request == null) {
			return null;
		}
		Cursor c = null;
		ContentProviderClient client = getProviderClient(request);
		if (client != null)
		try {
			c = client.query(request.uri, projection, selection, selectionArgs, sortOrder);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return c;
	}

	@Nullable
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
		// The API 16 variant; the cancellation signal is forwarded with the query.
		ProxyRequest request = parseRequest(uri);
		if (request == null) {
			return null;
		}
		Cursor c = null;
		ContentProviderClient client = getProviderClient(request);
		if (client != null)
		try {
			c = client.query(request.uri, projection, selection, selectionArgs, sortOrder,
					cancellationSignal);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return c;
	}

	@Nullable
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public Uri uncanonicalize(Uri uri) {
		Uri u = null;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				u = client.uncanonicalize(request.uri);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return u;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Returns the real provider's row count, or 0 when the call could not be forwarded.
		int rv = 0;
		ProxyRequest request = parseRequest(uri);
		if (request != null) {
			ContentProviderClient client = getProviderClient(request);
			if (client != null)
			try {
				rv = client.update(request.uri, values, selection, selectionArgs);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return rv;
	}
}
