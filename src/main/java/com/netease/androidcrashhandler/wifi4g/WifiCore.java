/*
 * Answers network-state questions by sending a JSON request through ModulesManager.extendFunc to
 * the "crashhunter" module's "deviceInfo" function and reading the JSON it returns, not by
 * querying Android directly. There is one lazily created instance. Each of the three checks builds
 * the same request, parses the reply and checks either "isConnected" alone or "isConnected"
 * together with "getType". Any exception, or a reply that lacks the needed keys, makes a check
 * return false, so callers can't tell "offline" apart from "no answer".
 */
package com.netease.androidcrashhandler.wifi4g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;

public class WifiCore {
    private static final String TAG = "WifiCore";

    private static WifiCore sWifiCore;
    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static WifiCore getInstance() {
        if (null == sWifiCore) {
            sWifiCore = new WifiCore();
        }
        return sWifiCore;
    }

    private Context mContext = null;
    public void init(Context context) {
        mContext = context;
    }

    private WifiCore() {

    }

    /**
     * 网络是否连接
     */
    public boolean isConnectNet() {
        // Stays false unless the reply has an "isConnected" key and parsing succeeds.
        boolean isConnected = false;
        try {
            JSONObject deviceInfoJson = new JSONObject();
            deviceInfoJson.put("methodId", "getNetworkInfoJson");
            deviceInfoJson.put("from", "NetConnectivity");

            // Sends {"methodId":"getNetworkInfoJson","from":"NetConnectivity"}. If the reply is
            // not a JSON object, the constructor two lines down throws and the catch returns
            // false.
            String networkInfoJson = ModulesManager.getInst().extendFunc( "crashhunter", "deviceInfo", deviceInfoJson.toString());
            LogUtils.i("trace", "CUtil" + " [isConnectNet] networkInfoJson="+networkInfoJson);
            JSONObject obj = new JSONObject(networkInfoJson);
            if (obj.has("isConnected")) {
                // optBoolean also accepts the strings "true" or "false". Any other value gives
                // false.
                isConnected = obj.optBoolean("isConnected");
                LogUtils.i("trace", TAG+" [isConnectNet] isConnected="+isConnected);
            }
        } catch (Exception e) {
            // Every failure is swallowed here, so no exception ever reaches the caller.
            e.printStackTrace();
            Log.i("trace", "CUtil" + " [isConnectNet] Exception=" + e.toString());
        }
        return isConnected;
    }

    public boolean isConnectedMobile() {
        boolean isConnected = false;
        try {
            JSONObject deviceInfoJson = new JSONObject();
            deviceInfoJson.put("methodId", "getNetworkInfoJson");
            deviceInfoJson.put("from", "NetConnectivity");

            String networkInfoJson = ModulesManager.getInst().extendFunc( "crashhunter", "deviceInfo", deviceInfoJson.toString());
            LogUtils.i("trace", "CUtil" + " [isConnectedMobile] networkInfoJson="+networkInfoJson);
            JSONObject obj = new JSONObject(networkInfoJson);
            // Both keys are required. If either is missing, the method returns false without
            // logging the state.
            if (obj.has("isConnected") && obj.has("getType")) {
                boolean connected = obj.optBoolean("isConnected");
                int type = obj.optInt("getType");
                // With TYPE_MOBILE being 0, {"isConnected":true,"getType":0} yields true, while
                // {"isConnected":true,"getType":1} yields false.
                if ((!connected) || (type != ConnectivityManager.TYPE_MOBILE)) {
                    isConnected = false;
                } else {
                    isConnected = true;
                }
                LogUtils.i("trace", TAG+" [isConnectedMobile] isConnected="+connected+", type="+type );
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("trace", "CUtil" + " [isConnectedMobile] Exception=" + e.toString());
        }
        return isConnected;
    }

    public boolean isConnectedWifi() {
        boolean isConnected = false;
        try {
            JSONObject deviceInfoJson = new JSONObject();
            deviceInfoJson.put("methodId", "getNetworkInfoJson");
            deviceInfoJson.put("from", "NetConnectivity");

            String networkInfoJson = ModulesManager.getInst().extendFunc( "crashhunter", "deviceInfo", deviceInfoJson.toString());
            LogUtils.i("trace", "CUtil" + " [isConnectedWifi] networkInfoJson="+networkInfoJson);
            JSONObject obj = new JSONObject(networkInfoJson);
            if (obj.has("isConnected") && obj.has("getType")) {
                boolean connected = obj.optBoolean("isConnected");
                int type = obj.optInt("getType");
                // With TYPE_WIFI being 1, {"isConnected":true,"getType":1} yields true, and the
                // same type with "isConnected":false yields false.
                if ((!connected) || (type != ConnectivityManager.TYPE_WIFI)) {
                    isConnected = false;
                } else {
                    isConnected = true;
                }
                LogUtils.i("trace", TAG+" [isConnectedWifi] isConnected="+connected+", type="+type);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("trace", "CUtil" + " [isConnectedWifi] Exception=" + e.toString());
        }
        return isConnected;
    }

}
