/*
 * Plain holder for an ad's click URL, its impression URL and a pre-clickable flag, with getters,
 * setters and a toString that prints all three.
 */
package com.ixtatec.assistant;

public class UrlInfo {

    private String clickUrl;
    /**
     * This is false until setPreClickable is called.
     */
    private boolean preClickable;
    private String impressionUrl;

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setPreClickable(boolean preClickable) {
        this.preClickable = preClickable;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }


    public boolean isPreClickable() {
        return preClickable;
    }

    public UrlInfo() {
    }

    @Override
    public String toString() {
        return "UrlInfo{" +
            "clickUrl='" + clickUrl + '\'' +
            ", impressionUrl='" + impressionUrl + '\'' +
            ", preClickable=" + preClickable +
            '}';
    }
}
