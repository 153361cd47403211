/*
 * A plain holder for facts about the installed app (package, version, file and signature hashes,
 * channel, sign-in flags, installer, group), flattened into a JSONObject by toJson and into a log
 * string by toString. Only seven fields have setters here. Both outputs cover every field under
 * its own field name.
 */
package com.ixtatec.assistant;

import org.json.JSONException;
import org.json.JSONObject;

public class AdClientInfo {

    private String gpCountry;
    private String channel;
    private String  fileMD5;
    private String pkgName;
    private String signatureMD5;
    private int versionCode;
	private String versionName;

    /**
     * Sign-in flags, kept apart from the InPS pair below; toJson writes all four as JSON booleans.
     */
    private boolean isLoginFB;
    private boolean isLoginGP;

    private boolean isLoginFBInPS;
    private boolean isLoginGPInPS;
    private String installerPackageName;
    private String psGpCountry;

    private String channelNetwork;
    private String channelCampaign;
    private String channelAdGroup;
    private int userGroupId;
    private boolean debug;

    /**
     * Held as an int, not a boolean, so toJson writes it as a number rather than true/false.
     */
    private int isInstallParallel;
    private int parallelVersionCode;


    /**
     * Returns null when any put throws, so callers must null-check; a null String field leaves its
     * key out, because org.json's put removes a key whose value is null.
     */
    public JSONObject toJson(){
        JSONObject object = null;
        try {
             object = new JSONObject();
             object.put("gpCountry",gpCountry);
             object.put("channel",channel);
             object.put("fileMD5",fileMD5);
             object.put("pkgName",pkgName);
             object.put("signatureMD5",signatureMD5);
             object.put("versionCode",versionCode);
             object.put("versionName",versionName);
             object.put("isLoginFB",isLoginFB);
             object.put("isLoginGP",isLoginGP);
             object.put("isLoginFBInPS",isLoginFBInPS);
             object.put("isLoginGPInPS",isLoginGPInPS);
             object.put("installerPackageName",installerPackageName);
             object.put("psGpCountry",psGpCountry);
             object.put("channelNetwork",channelNetwork);
             object.put("channelCampaign",channelCampaign);
             object.put("channelAdGroup",channelAdGroup);
             object.put("userGroupId",userGroupId);
             object.put("debug",debug);
             object.put("isInstallParallel",isInstallParallel);
             object.put("parallelVersionCode",parallelVersionCode);
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public void setUserGroupId(int userGroupId) {
        this.userGroupId = userGroupId;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setSignatureMD5(String signatureMD5) {
        this.signatureMD5 = signatureMD5;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setInstallerPackageName(String installerPackageName) {
        this.installerPackageName = installerPackageName;
    }


    /**
     * Strings are quoted and numbers and booleans are bare, so a null field prints as 'null' in
     * quotes.
     */
    @Override
    public String toString() {
        return "AdClientInfo{" +
                "gpCountry='" + gpCountry + '\'' +
                ", channel='" + channel + '\'' +
                ", fileMD5='" + fileMD5 + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", signatureMD5='" + signatureMD5 + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", isLoginFB=" + isLoginFB +
                ", isLoginGP=" + isLoginGP +
                ", isLoginFBInPS=" + isLoginFBInPS +
                ", isLoginGPInPS=" + isLoginGPInPS +
                ", installerPackageName='" + installerPackageName + '\'' +
                ", psGpCountry='"+psGpCountry+ '\'' +
                ", channelNetwork='" + channelNetwork + '\'' +
                ", channelCampaign='" + channelCampaign + '\'' +
                ", channelAdGroup='" + channelAdGroup + '\'' +
                ", userGroupId=" + userGroupId +
                ", debug=" + debug +
                ", isInstallParallel=" + isInstallParallel +
                ", parallelVersionCode=" + parallelVersionCode +
                '}';
    }
}
