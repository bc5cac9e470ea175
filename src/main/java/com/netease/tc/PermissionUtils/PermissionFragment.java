/*
 * Adds a headless fragment that asks the system for the permission names in its arguments. It
 * passes each per-name result to an optional callback, then marks every name as already asked in
 * the activity's private preferences. Finally it removes itself, so each instance serves one
 * request.
 */
package com.netease.tc.PermissionUtils;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.app.FragmentCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionFragment extends Fragment {
    private IPermissionGrantCallback grantCallback;
    /**
     * Checked in the result handler, so results carrying another request code skip the callback
     * loop.
     */
    public static final int PERMISSSION_REQUEST_CODE = 520520;
    public static final String TAG = "PermissionFragment";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Precondition: arguments holding a "PermissionNames" array must be set before creation,
        // since with no arguments set args is null and this line throws.
        String[] names = args.getStringArray("PermissionNames");
        FragmentCompat.requestPermissions(this, names, PERMISSSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make sure it's our own permission request
        if (requestCode == PERMISSSION_REQUEST_CODE) {
            // Bounding the loop by both lengths keeps a mismatch between the two arrays from
            // indexing past either one.
            for(int i = 0 ;i < permissions.length && i < grantResults.length ;i++)
            {
                if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.d(TAG, permissions[i] + "onRequestPermissionsResult: denied");
                } else {
                    Log.d(TAG, permissions[i] + "onRequestPermissionsResult: grandted");
                }
                if(grantCallback != null)
                {
                    // A callback exception is only logged, so the remaining permissions, the
                    // preference update and the removal below still run.
                    try{
                        grantCallback.onPermissionGrantedResult(permissions[i], grantResults[i]);
                    } catch (Exception e) {
                        Log.e(TAG, "PERMISSIONACTIONERROR" + e);
                    }

                }
            }

        }

        // Runs for any request code. Storing false replaces the default true that
        // HasFirstGetPermission reads, so a name counts as first-time only until a result has
        // included it. Failures here are swallowed so removal still happens.
        try{
            // Mark these permissions as already requested once
            SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            for(String permissionName: permissions)
            {
                edit.putBoolean(permissionName, false);
            }
            edit.apply();
        } catch (Exception e){
        }
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * With no callback set, results are only logged.
     */
    public void setIPermissionGrantCallback(IPermissionGrantCallback grantCallback) {
        this.grantCallback = grantCallback;
    }
}
