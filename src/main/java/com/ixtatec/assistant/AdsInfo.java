/*
 * Holds a server response's status string and its list of offers. Only the offers have a getter;
 * the status can be seen only through toString.
 */
package com.ixtatec.assistant;

import java.util.List;

public class AdsInfo {
    private String status;
    private List<OfferInfo> offers;

    public AdsInfo() {

    }

    public List<OfferInfo> getOffers() {
        return offers;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOffers(List<OfferInfo> infos) {
        offers = infos;
    }

    @Override
    public String toString() {
        return "ServerAdsInfo{" +
            "status='" + status + '\'' +
            ", offers=" + offers +
            '}';
    }
}
