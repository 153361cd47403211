package com.ixtatec.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the ad policy: the page configs the loaders use, with the ad sources and time limits. The
 * policy is kept in a store (JSON in the "ad_policy" preferences) and renewed by a fetcher once it
 * has expired (from the address the policy names as its configUrl). A page is found by its
 * priority, which is its page id; a page with priority -1 stands for every page the policy does not
 * list. With no policy at all, every page gets AdPageConfig.createDefault().
 */
public class AdPolicyManager {

    /**
     * Where the policy is kept between starts; saving null drops it.
     */
    public interface PolicyStore {
        AdConfigResponse load();

        void save(AdConfigResponse policy);
    }

    /**
     * Where a new policy comes from; null when there is none.
     */
    public interface PolicyFetcher {
        AdConfigResponse fetch(AdConfigResponse current);
    }

    private static AdPolicyManager instance;

    private PolicyStore policyStore;
    private PolicyFetcher policyFetcher;
    private volatile AdConfigResponse policy;

    private AdPolicyManager(Context context) {
        policyStore = new PrefsPolicyStore(context.getApplicationContext());
        policyFetcher = new UrlPolicyFetcher();
    }

    public static synchronized AdPolicyManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdPolicyManager(context);
        }
        return instance;
    }

    public synchronized void setPolicyStore(PolicyStore store) {
        policyStore = store;
        policy = store.load();
    }

    public synchronized void setPolicyFetcher(PolicyFetcher fetcher) {
        policyFetcher = fetcher;
    }

    /**
     * Reads the stored policy into memory.
     */
    public synchronized AdConfigResponse getCachedPolicy() {
        policy = policyStore.load();
        return policy;
    }

    public AdConfigResponse getPolicy() {
        return policy;
    }

    /**
     * Fetches a new policy when there is none or it has expired, and stores it; when the fetch
     * gives nothing, the old policy stays in use.
     */
    public synchronized void refreshPolicy() {
        if (policy != null && !policy.isExpired()) {
            return;
        }
        AdConfigResponse fetched = policyFetcher.fetch(policy);
        if (fetched != null) {
            policy = fetched;
            policyStore.save(fetched);
        }
    }

    /**
     * Drops the policy, in memory and in the store, so the defaults apply again.
     */
    public synchronized void invalidatePolicy() {
        policy = null;
        policyStore.save(null);
    }

    /**
     * The page from the policy in use.
     */
    public AdPageConfig getAdPage(int pageId) {
        return findPage(policy, pageId);
    }

    /**
     * The page from the stored policy.
     */
    public AdPageConfig getStoredPage(int pageId) {
        return findPage(policyStore.load(), pageId);
    }

    /**
     * The AdMob app id: the value of the policy's "admob" ad source; null when it names none.
     */
    public String getPolicyName() {
        AdConfigResponse current = policy;
        if (current != null && current.getAdSources() != null) {
            AdConfigEntry admob = current.getAdSources().get("admob");
            if (admob != null) {
                return admob.getConfigValue();
            }
        }
        return null;
    }

    /**
     * Minutes a loaded ad stays usable: the policy's load timeout, the same for every ad type.
     */
    public long getLimitByType(int adType) {
        return timeouts().getLoadTimeout();
    }

    /**
     * The policy's reload interval, in minutes.
     */
    public int getPolicyInterval() {
        return timeouts().getReloadInterval();
    }

    private AdConfigResponse.TimeoutConfig timeouts() {
        AdConfigResponse current = policy;
        if (current != null && current.getTimeouts() != null) {
            return current.getTimeouts();
        }
        return AdConfigResponse.TimeoutConfig.createDefault();
    }

    private static AdPageConfig findPage(AdConfigResponse policy, int pageId) {
        if (policy == null) {
            return AdPageConfig.createDefault();
        }
        AdPageConfig anyPage = null;
        if (policy.getPageConfigs() != null) {
            for (AdPageConfig page : policy.getPageConfigs()) {
                if (page.getPriority() == pageId) {
                    return page;
                }
                if (page.getPriority() == -1) {
                    anyPage = page;
                }
            }
        }
        return anyPage;
    }

    private static class PrefsPolicyStore implements PolicyStore {
        private final Context context;

        PrefsPolicyStore(Context context) {
            this.context = context;
        }

        private SharedPreferences prefs() {
            return PreferencesRegistry.getInstance().getPreferences(context, "ad_policy");
        }

        @Override
        public AdConfigResponse load() {
            String json = prefs().getString("policy", null);
            return json == null ? null : JsonParser.fromJson(json, AdConfigResponse.class);
        }

        @Override
        public void save(AdConfigResponse policy) {
            if (policy == null) {
                prefs().edit().remove("policy").apply();
            } else {
                prefs().edit().putString("policy", new Gson().toJson(policy)).apply();
            }
        }
    }

    private static class UrlPolicyFetcher implements PolicyFetcher {
        @Override
        public AdConfigResponse fetch(AdConfigResponse current) {
            if (current == null || TextUtils.isEmpty(current.getConfigUrl())) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(current.getConfigUrl()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    return JsonParser.fromJson(out.toString("UTF-8"), AdConfigResponse.class);
                }
            } catch (Exception e) {
                Logger.warn("ad_sdk", "policy fetch failed: " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
