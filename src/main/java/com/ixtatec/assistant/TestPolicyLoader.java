package com.ixtatec.assistant;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Policy fetcher for test ads: a policy whose one page, AdPageConfig.createDefault (the test ad
 * units), stands for every page, valid for the default reload interval.
 */
public class TestPolicyLoader implements AdPolicyManager.PolicyFetcher {

    public TestPolicyLoader(Context context) {
    }

    @Override
    public AdConfigResponse fetch(AdConfigResponse current) {
        AdConfigResponse policy = new AdConfigResponse();
        List<AdPageConfig> pages = new ArrayList<>();
        pages.add(AdPageConfig.createDefault());
        policy.setPageConfigs(pages);
        AdConfigResponse.TimeoutConfig timeouts = AdConfigResponse.TimeoutConfig.createDefault();
        policy.setTimeouts(timeouts);
        policy.setLastUpdateTime(System.currentTimeMillis());
        policy.setExpireTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(timeouts.getReloadInterval()));
        return policy;
    }
}
