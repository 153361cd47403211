/*
 * Fetches donation details from the donate endpoint off the main thread and parses the JSON reply
 * into a DonationBean.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.ixtatec.assistant.sdk.biz.other.bean.DonationBean;

public class DonationLoader extends AsyncTaskLoader {
    public DonationLoader(Context context) {
        super(context);
        // Starts the background load as soon as the loader is built.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return loadDonation();
    }

    public DonationBean loadDonation() {
        // Stays null if the request or the parsing throws, so callers receive null on failure.
        DonationBean donationBean = null;
        try {
            String ret = ApiClient.get("/box/donate/get_detail", null);
            donationBean = JsonParser.fromJson(ret, DonationBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return donationBean;
    }
}
