// Stand-in for the channel SDK's GamerInterface (a sign-in SDK, not rebuilt here): each lifecycle
// hand-off is logged and kept in calls, as "handleOnX" followed by its arguments, if any.
package com.netease.ntunisdk.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GamerInterface {
    public final List<String> calls = new CopyOnWriteArrayList<>();

    private void call(String name, Object... args) {
        String call = args.length == 0 ? name : name + " " + Arrays.deepToString(args);
        Log.i("SdkU3d", call);
        calls.add(call);
    }

    public void handleOnCreate(Bundle savedInstanceState) { call("handleOnCreate", savedInstanceState); }
    public void handleOnStart() { call("handleOnStart"); }
    public void handleOnResume() { call("handleOnResume"); }
    public void handleOnPause() { call("handleOnPause"); }
    public void handleOnStop() { call("handleOnStop"); }
    public void handleOnRestart() { call("handleOnRestart"); }
    public void handleOnNewIntent(Intent intent) { call("handleOnNewIntent", intent); }
    public void handleOnSaveInstanceState(Bundle outState) { call("handleOnSaveInstanceState", outState); }
    public void handleOnWindowFocusChanged(boolean hasFocus) { call("handleOnWindowFocusChanged", hasFocus); }
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) { call("handleOnActivityResult", requestCode, resultCode, data); }
    public void handleOnBackPressed() { call("handleOnBackPressed"); }
    public void handleOnConfigurationChanged(Configuration newConfig) { call("handleOnConfigurationChanged", newConfig); }
    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        call("handleOnRequestPermissionsResult", requestCode, permissions, grantResults);
    }
}
