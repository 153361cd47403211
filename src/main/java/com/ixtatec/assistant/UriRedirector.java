package com.ixtatec.assistant;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.alt.client.AltClientProcess;
import com.melvabex.sandbox.s.proxy.ContentProviderProxy;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UriRedirector {
    /**
     * A negative vpid selects the sandbox direction. Otherwise URIs are mapped back toward host
     * paths and providers.
     */
    public static Uri redirectUri(int userId, Context hostContext, Uri uri) {
        int vpid = AltClientProcess.getVpid();
        if (vpid < 0) {
            return redirectUriToSandbox(userId, hostContext, uri);
        } else {
            return redirectUriToHost(userId, hostContext, uri);
        }
    }

    /**
     * Rewrites in place the data URI, the ClipData item URIs, and the STREAM and "output" extras,
     * each given as a single Uri or an ArrayList of Uris. A null intent is ignored.
     */
    public static void redirectIntentUris(int userId, Context hostContext, Intent intent) {
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            // The type is passed back in explicitly, since setting data alone would clear it.
            intent.setDataAndType(redirectUri(userId, hostContext, uri), intent.getType());
        }
        if (Build.VERSION.SDK_INT >= 16 && intent.getClipData() != null) {
            ClipData clipData = intent.getClipData();
            if (clipData.getItemCount() >= 0) {
                ClipData.Item firstItem = clipData.getItemAt(0);
                uri = firstItem.getUri();
                if (uri != null) {
                    Uri originUri = uri;
                    uri = redirectUri(userId, hostContext, uri);
                    // Reference comparison: the ClipData is rebuilt only when redirectUri returned
                    // a different object for the first item. Later items are then copied with
                    // their text, HTML and intent kept.
                    if (uri != originUri) {
                        ClipData.Item newFirstItem = new ClipData.Item(firstItem.getText(), firstItem.getHtmlText(), firstItem.getIntent(), uri);
                        ClipData newClipData = new ClipData(clipData.getDescription(), newFirstItem);
                        for (int i = 1; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri u = item.getUri();
                            if (u != null) {
                                u = redirectUri(userId, hostContext, u);
                            }
                            newClipData.addItem(new ClipData.Item(item.getText(), item.getHtmlText(), item.getIntent(), u));
                        }
                        intent.setClipData(newClipData);
                    }
                }
            }
        }
        if (intent.hasExtra("android.intent.extra.STREAM")) {
            Object extra = intent.getExtras().get("android.intent.extra.STREAM");
            uri = null;
            if (extra instanceof Uri) {
                uri = (Uri) extra;
            }
            if (uri != null) {
                Uri originUri = uri;
                uri = redirectUri(userId, hostContext, uri);
                if (uri != originUri) {
                    intent.putExtra("android.intent.extra.STREAM", uri);
                }
            } else if (extra instanceof ArrayList) {
                // The list is replaced only if every element is a Uri. A single non-Uri element
                // leaves the extra exactly as it was.
                ArrayList<?> list = (ArrayList) extra;
                List<Uri> redirectedUris = new ArrayList();
                // stays false for an empty list, so nothing is written back then
                boolean valid = false;
                for (Object v : list) {
                    if (v instanceof Uri) {
                        redirectedUris.add(redirectUri(userId, hostContext, (Uri) v));
                        valid = true;
                    } else {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    intent.putParcelableArrayListExtra("android.intent.extra.STREAM", (ArrayList) redirectedUris);
                }
            }
        }
        if (intent.hasExtra("output")) {
            Object extra = intent.getExtras().get("output");
            uri = null;
            if (extra instanceof Uri) {
                uri = (Uri) extra;
            }
            if (uri != null) {
                Uri originUri = uri;
                uri = redirectUri(userId, hostContext, uri);
                if (uri != originUri) {
                    intent.putExtra("output", uri);
                }
            } else if (extra instanceof ArrayList) {
                ArrayList<?> list = (ArrayList) extra;
                List<Uri> redirectedUris = new ArrayList();
                boolean valid = false;
                for (Object v : list) {
                    if (v instanceof Uri) {
                        redirectedUris.add(redirectUri(userId, hostContext, (Uri) v));
                        valid = true;
                    } else {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    intent.putParcelableArrayListExtra("output", (ArrayList) redirectedUris);
                }
            }
        }
    }

    /**
     * Only for the QQ Browser document action with a file URI: copies the URI path into the
     * existing key_reader_sdk_path extra. An empty path leaves the extra unchanged.
     */
    public static void fixQQBrowserDocumentIntent(String packageName, Intent intent) {
        if (packageName == null || intent == null) {
            return;
        }
        // fix qb document open
        if (TextUtils.equals(packageName, "com.tencent.mtt")
                && TextUtils.equals(intent.getAction(), "com.tencent.QQBrowser.action.sdk.document")) {
            Uri uri = intent.getData();
            if (uri != null
                    && TextUtils.equals("file", uri.getScheme())
                    && intent.getExtras() != null
                    && intent.getExtras().containsKey("key_reader_sdk_path")) {
                String path = uri.getPath();
                if (!TextUtils.isEmpty(path)) {
                    Bundle bundle = intent.getExtras();
                    bundle.putString("key_reader_sdk_path", path);
                    intent.putExtras(bundle);
                }
            }
        }
    }

    /**
     * For a missing file under external storage, retries the same relative path under the user's
     * external sandbox dir. For example, with "/sdcard/" as the prefix, "/sdcard/a.txt" becomes
     * the sandbox dir plus "a.txt", used only if that file exists. A "/jailbreak" prefix is
     * stripped before the check.
     */
    private static Uri redirectUriToSandbox(int userId, Context hostContext, Uri uri) {
        if (TextUtils.equals(uri.getScheme(), "file")) {
            File file;
            if (uri.getPath().startsWith("/jailbreak")) {
                file = new File(uri.getPath().substring("/jailbreak".length()));
            } else {
                file = new File(uri.getPath());
            }
            if (!file.exists()) {
                String externalPrefix = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
                if (file.getAbsolutePath().startsWith(externalPrefix)) {
                    File dstFile = new File(PackageInfoResolver.getExternalSandboxDir(userId)+file.getAbsolutePath().substring(externalPrefix.length()));
                    if (dstFile.exists()) {
                        uri = Uri.fromFile(dstFile);
                    }
                }
            }
        }

        if (TextUtils.equals(uri.getScheme(), "content")) {
            String authority = uri.getAuthority();
            if (authority != null) {
                ProviderInfo info = hostContext.getPackageManager().resolveContentProvider(authority, 0);
                AltPackageManager pm = AltActivityManager.getInstance(hostContext).getPackageManager();
                // Content URIs are proxied only when the package manager says this user's provider
                // package should be redirected.
                if (info != null && pm.isPackageSandboxed(userId, info.packageName)) {
                    uri = ContentProviderProxy.buildProxyUri(userId, authority, uri);
                }
            }
        }
        return uri;
    }


    private static Uri redirectUriToHost(int userId, Context hostContext, Uri uri) {
        if (TextUtils.equals(uri.getScheme(), "file")) {
            File file = new File(NativeUtils.resolvePath(uri.getPath()));
            uri = Uri.fromFile(file);
        } else if (TextUtils.equals(uri.getScheme(), "content")){
            String authority = uri.getAuthority();
            if (authority != null) {
                ProviderInfo info = hostContext.getPackageManager().resolveContentProvider(authority, 0);
                // With no resolver instance, every resolvable provider is proxied. Otherwise only
                // providers whose package is cached are proxied.
                if (info != null && (PackageInfoResolver.getInstance() == null || PackageInfoResolver.getInstance().isPackageCached(info.packageName))) {
                    uri = ContentProviderProxy.buildProxyUri(userId, authority, uri);
                }
            }
        }
        return uri;
    }
}
