package com.ixtatec.assistant;

import android.content.Context;

/**
 * Policy store for test ads: keeps the policy in memory only, so the stored real policy is left
 * alone; it starts empty, so the default pages apply until a policy is fetched.
 */
public class DefaultPolicyLoader implements AdPolicyManager.PolicyStore {
    private AdConfigResponse policy;

    public DefaultPolicyLoader(Context context) {
    }

    @Override
    public synchronized AdConfigResponse load() {
        return policy;
    }

    @Override
    public synchronized void save(AdConfigResponse policy) {
        this.policy = policy;
    }
}
