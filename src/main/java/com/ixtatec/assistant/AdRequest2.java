/*
 * Carries the data for an ad request and turns it into a JSONObject. Collections of package names
 * become JSON arrays, and the client, device and pull-device info objects are nested through their
 * own toJson methods. Callers fill it with the setters before calling toJson.
 */
package com.ixtatec.assistant;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest2 {
    private int pageId;

    private Set<String> osNewPkg; //新安装的包名列表
    private List<String> psApps; //上拉列表存在的包名列表
    private String psAppQuit;   // 上拉列表中被杀死的应用包名
    private Set<String> osRunning; //后台运行的应用包名
    private AdClientInfo clientInfo;
    private AdDeviceInfo deviceInfo;
    private DeviceInfo psDevInfo;
    private Set<String> osPkgs;
    private int adCount;

    /**
     * Only the package collections, the quit package and the three info objects are written.
     * pageId, osPkgs and adCount appear only in toString.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // A null collection is put as null, and org.json's put treats a null value as removing
            // the key, so any collection that is absent is simply missing from the output.
            json.put("osNewPkg", osNewPkg == null ? null : new JSONArray(osNewPkg));
            json.put("psAppQuit", psAppQuit);
            json.put("psApps", psApps == null ? null : new JSONArray(psApps));
            json.put("osRunning", osRunning == null ? null : new JSONArray(osRunning));
            // clientInfo and deviceInfo are dereferenced without a null check, so both must be set
            // before this call.
            json.put("clientInfo", clientInfo.toJson());
            json.put("deviceInfo", deviceInfo.toJson());
            // psDevInfo is optional; when it is unset the key is left out.
            json.put("psDevInfo", psDevInfo == null ? null : psDevInfo.toJson());
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public void setClientInfo(AdClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setDeviceInfo(AdDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setPsDevInfo(DeviceInfo pullDevInfo) {
        this.psDevInfo = pullDevInfo;
    }

    /**
     * Labels itself ServerAdRequest and lists every field, including the ones toJson leaves out.
     */
    @Override
    public String toString() {
        return "ServerAdRequest{" +
            "osNewPkg=" + osNewPkg +
            ", psAppQuit='" + psAppQuit + '\'' +
            ", psApps=" + psApps +
            ", osRunning=" + osRunning +
            ", clientInfo=" + clientInfo +
            ", deviceInfo=" + deviceInfo +
            ", psDevInfo=" + psDevInfo +
            ", osPkgs=" + osPkgs +
            ", pageId=" + pageId +
            ", adCount=" + adCount +
            '}';
    }


}
