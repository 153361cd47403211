/*
 * Holds the event name strings that AdEventLogger passes to the tracker: generic load, show,
 * show-for-biz and click, one load-result event per ad network, and a click-resolve name.
 */
package com.ixtatec.assistant;

public class AdEventNames {
    /**
     * These fields are public and not final, so any code can reassign a name and change what later
     * events are sent as.
     */
    public static String adLoadEvent = "event_ad_load";
    public static String adShowEvent = "event_ad_show";
    public static String adShowForBizEvent = "event_ad_show_for_biz";
    public static String adClickEvent = "event_ad_click";
    public static String fbLoadResultEvent = "event_fb_load_result";
    public static String admobLoadResultEvent = "event_admob_load_result";
    public static String adServerLoadResultEvent = "event_adserver_load_result";
    public static String mvLoadResultEvent = "event_mv_load_result";
    public static String kikaLoadResultEvent = "event_kika_load_result";
    public static String adClickResolveEvent = "event_ad_click_resolve";
}
