/*
 * A holder for device and network facts, among them ad and Android ids, IP, IMEI, MAC,
 * coordinates, locale, carrier, screen size, SDK level, timezone and user agent. toJson turns them
 * into one JSONObject and toString into a log line. Every field has a setter and no getter, so
 * these two methods are the only way the values come back out.
 */
package com.ixtatec.assistant;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDeviceInfo {

    private String androidAdId;
    private String androidId;
    private String clientIP;
    private String configLanguage;
    private String deviceCountry;
    private String fingerprint;
    private String imei;
    /**
     * Stored as a double; an unset value stays 0.0, which toJson writes as a real coordinate
     * rather than leaving it out.
     */
    private double latitude;
    private double longitude;
    private String localLanguage;
    private String mac;
    private String model;
    private String netCarrier;
    private String networkCountry;
    /**
     * Kept as a raw int code; this class does not map it to a name.
     */
    private int networkType;
    private String osVersion;
    private String product;
    private int resolutionWidth;
    private int resolutionHeight;
    private int sdkInt;
    private String timezoneId;
    /**
     * A plain int; the unit (minutes, seconds or milliseconds) is whatever the caller's setter
     * passes in.
     */
    private int timezoneOffset;
    private String userAgent;
    private String vendor;
    /**
     * An int, not a boolean, set through setRTL; toJson writes the number as it is.
     */
    private int isRTL;


    /**
     * Returns null on failure, so callers must check. org.json's put(String, double) throws
     * JSONException for NaN or infinite values. A latitude of Double.NaN therefore makes the whole
     * result null, not just that key.
     */
    public JSONObject toJson(){
        // Starts as null so the catch branch and the return share one variable.
        JSONObject object = null;

        try {
            // Keys match the field names; the receiving side must use the same spelling, for
            // example "isRTL" and not "rtl".
            object = new JSONObject();
            object.put("androidAdId",androidAdId);
            object.put("androidId",androidId);
            object.put("clientIP",clientIP);
            object.put("configLanguage",configLanguage);
            object.put("deviceCountry",deviceCountry);
            object.put("fingerprint",fingerprint);
            // A null String leaves its key out of the result, because org.json's put removes a key
            // given null; ints and doubles are always written.
            object.put("imei",imei);
            object.put("latitude",latitude);
            object.put("longitude",longitude);
            object.put("localLanguage",localLanguage);
            object.put("mac",mac);
            object.put("model",model);
            object.put("netCarrier",netCarrier);
            object.put("networkCountry",networkCountry);
            object.put("networkType",networkType);
            object.put("osVersion",osVersion);
            object.put("product",product);
            object.put("resolutionWidth",resolutionWidth);
            object.put("resolutionHeight",resolutionHeight);
            object.put("sdkInt",sdkInt);
            object.put("timezoneId",timezoneId);
            object.put("timezoneOffset",timezoneOffset);
            object.put("userAgent",userAgent);
            object.put("vendor",vendor);
            // The last put; a failure on any earlier one skips the rest and goes to the catch.
            object.put("isRTL",isRTL);
        } catch (JSONException e) {
            // The stack trace is the only trace of the failure; the caller sees only a null
            // return.
            e.printStackTrace();
            object = null;
        }

        return object;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setAndroidAdId(String androidAdId) {
        this.androidAdId = androidAdId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setResolutionWidth(int resolutionWidth) {
        this.resolutionWidth = resolutionWidth;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setResolutionHeight(int resolutionHeight) {
        this.resolutionHeight = resolutionHeight;
    }

    public void setConfigLanguage(String configLanguage) {
        this.configLanguage = configLanguage;
    }

    public void setSdkInt(int sdkInt) {
        this.sdkInt = sdkInt;
    }

    public void setDeviceCountry(String deviceCountry) {
        this.deviceCountry = deviceCountry;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Named setRTL but fills isRTL; a value such as 1 or 0 is stored as it is, with no check of
     * its range.
     */
    public void setRTL(int isRTL) {
        this.isRTL = isRTL;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setLocalLanguage(String localLanguage) {
        this.localLanguage = localLanguage;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNetCarrier(String netCarrier) {
        this.netCarrier = netCarrier;
    }

    public void setNetworkCountry(String networkCountry) {
        this.networkCountry = networkCountry;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }


    /**
     * Puts every field, identifiers included, into one line in the same order as toJson; strings
     * are quoted and numbers are bare.
     */
    @Override
    public String toString() {
        return "AdDeviceInfo{" +
                "androidAdId='" + androidAdId + '\'' +
                ", androidId='" + androidId + '\'' +
                ", clientIP='" + clientIP + '\'' +
                ", configLanguage='" + configLanguage + '\'' +
                ", deviceCountry='" + deviceCountry + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", imei='" + imei + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", localLanguage='" + localLanguage + '\'' +
                ", mac='" + mac + '\'' +
                ", model='" + model + '\'' +
                ", netCarrier='" + netCarrier + '\'' +
                ", networkCountry='" + networkCountry + '\'' +
                ", networkType=" + networkType +
                ", osVersion='" + osVersion + '\'' +
                ", product='" + product + '\'' +
                ", resolutionWidth=" + resolutionWidth +
                ", resolutionHeight=" + resolutionHeight +
                ", sdkInt=" + sdkInt +
                ", timezoneId='" + timezoneId + '\'' +
                ", timezoneOffset=" + timezoneOffset +
                ", userAgent='" + userAgent + '\'' +
                ", vendor='" + vendor + '\'' +
                ", isRTL=" + isRTL +
                '}';
    }
}
