// Stand-in for the channel SDK's ModulesManager (a sign-in SDK, not rebuilt here): of its module
// calls it answers the crash hunter's deviceInfo, with the network state read from
// ConnectivityManager as {"isConnected":..,"getType":..}.
package com.netease.ntunisdk.modules.api;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ModulesManager {
    private static final ModulesManager inst = new ModulesManager();

    public static ModulesManager getInst() {
        return inst;
    }

    public String extendFunc(String module, String method, String json) {
        if (!"crashhunter".equals(module) || !"deviceInfo".equals(method)) {
            return "{}";
        }
        ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        try {
            return new JSONObject()
                    .put("isConnected", info != null && info.isConnected())
                    .put("getType", info == null ? -1 : info.getType())
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
