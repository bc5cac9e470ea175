/*
 * Static helpers that let a caller check, explain and request runtime permissions on an activity.
 * RequestUserPermissions passes the names and callback to a PermissionFragment, which asks the
 * system and reports each result. HasFirstGetPermission reads the flag that fragment writes into
 * the activity's preferences. The rest check grant state, the rationale flag and the target SDK,
 * open the app's settings screen, and test the external storage path.
 */
package com.netease.tc.PermissionUtils;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;

public class PermissionUtils {
    private static final String tag = "PermissionUtils";
    /**
     * A null activity or a RuntimeException from the check both give false, the same answer as a
     * denied permission.
     */
    public static boolean HasUserAuthorizedPermission(Activity activity,String permissionName) {
        try{
            if (activity != null && (ActivityCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED)) {
                return true;
            } else {
                return false;
            }
        } catch (RuntimeException e){
            Log.e(tag, "HasUserAuthorizedPermission RunTimeException:" + e);
            return false;
        }


    }
    public static boolean ShouldShowRequestPermissionRationale(Activity activity,String permissionName) {
        // Below API 23 permissions are granted at install time, so no rationale applies; a null
        // activity also gives false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return false;}
        if (activity != null) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
        } else {
            return false;
        }

    }

    /**
     * Gives true for a name never stored and false once a PermissionFragment result has included
     * it; activity must not be null here.
     */
    public static boolean HasFirstGetPermission(Activity activity, String permissionName){
        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(permissionName, true);
    }
    public static int GetTargetApi(Activity activity){
        return activity.getApplicationInfo().targetSdkVersion;
    }

    public static void ShowAppDetailSettings(Activity activity) {
        // A null activity or a pre-Gingerbread device makes this a no-op.
        if(activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) { return;}
        try{
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a "package:" URI naming this app so the settings screen opens on its details.
            // A RuntimeException from starting it is logged, not thrown.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (RuntimeException e){
            Log.e(tag, "ShowAppDetailSettings" + e);
        }
    }

    public static boolean IsDefaultStorage() {
        boolean isDefault = false;
        File file = Environment.getExternalStorageDirectory();
        String path = file.getPath() ;
        // An exact string match, so any other path gives false.
        if(path.equals("/storage/emulated/0"))
        {
            isDefault = true;
        }
        return isDefault;
    }

    public static void RequestUserPermissions(Activity activity,String[] permissions, IPermissionGrantCallback callback){
        // Below API 23, or for a null or empty array, returns without ever calling the callback.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null || permissions.length == 0)
        {
            return;
        }

        PermissionFragment fragment = new PermissionFragment();
        // Set before commit so the callback is in place when results arrive.
        fragment.setIPermissionGrantCallback(callback);
        Bundle args = new Bundle();
        args.putStringArray("PermissionNames", permissions);
        fragment.setArguments(args);
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Added with no container, as a headless fragment. commit() is asynchronous, so the
        // request is issued in the fragment's onCreate after this method returns.
        ft.add(fragment, "permissionFragment");
        ft.commit();
    }
}
