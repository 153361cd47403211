package com.ixtatec.assistant;

/**
 * One offer as the app's server sends it (an element of AdsInfo's offers).
 */
public class OfferInfo {
    private String title;
    private String iconUrl;
    private String ctaBtn;
    private String pkgName;
    private String reasonTitle;
    private String appShortDesc;
    private String banner;
    private String clickUrl;

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCtaBtn() {
        return ctaBtn;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getReasonTitle() {
        return reasonTitle;
    }

    public String getAppShortDesc() {
        return appShortDesc;
    }

    public String getBanner() {
        return banner;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public String toString() {
        return "OfferInfo{" + "title='" + title + '\'' + ", pkgName='" + pkgName + '\'' + '}';
    }
}
