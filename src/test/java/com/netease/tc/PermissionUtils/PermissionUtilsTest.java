/*
 * Exercises PermissionUtils' static helpers against an NSHMActivity built by Robolectric.
 * Permission queries read the granted state from the shadow application. A request adds a fragment
 * tagged permissionFragment to the activity, which passes each result to the callback and then
 * removes itself. The test delivers the result by calling the fragment's
 * onRequestPermissionsResult directly, with one grant and one denial.
 */
package com.netease.tc.PermissionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.lanbeno.nshm.NSHMActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    private NSHMActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(NSHMActivity.class).setup().get();
    }

    @Test
    public void queriesAnswerFromTheActivity() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtils.HasUserAuthorizedPermission(activity, Manifest.permission.CAMERA));
        assertFalse(PermissionUtils.HasUserAuthorizedPermission(activity, Manifest.permission.RECORD_AUDIO));
        // A null activity answers false instead of throwing.
        assertFalse(PermissionUtils.HasUserAuthorizedPermission(null, Manifest.permission.CAMERA));
        assertFalse(PermissionUtils.ShouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA));
        // Before any request this answers true, and after one it answers false, as the second test
        // checks.
        assertTrue(PermissionUtils.HasFirstGetPermission(activity, Manifest.permission.CAMERA));
        assertEquals(34, PermissionUtils.GetTargetApi(activity));
        assertFalse(PermissionUtils.IsDefaultStorage());

        PermissionUtils.ShowAppDetailSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:com.lanbeno.nshm", settings.getDataString());
    }

    @Test
    public void requestAsksHandsResultsOnAndRemovesItsFragment() {
        List<String> results = new ArrayList<>();
        String[] names = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        PermissionUtils.RequestUserPermissions(activity, names,
                (name, result) -> results.add(name + "=" + result));
        // Idling lets any work posted by the request run, so the permission request activity has
        // been started before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(List.of(names), List.of(ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("permissionFragment");
        fragment.onRequestPermissionsResult(PermissionFragment.PERMISSSION_REQUEST_CODE, names,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // Results arrive per name, in request order, with PackageManager's codes: 0 for granted
        // and -1 for denied.
        assertEquals(List.of(names[0] + "=0", names[1] + "=-1"), results);
        assertFalse(PermissionUtils.HasFirstGetPermission(activity, names[0]));
        // Once it has delivered its results, the fragment is gone from the fragment manager.
        assertNull(activity.getFragmentManager().findFragmentByTag("permissionFragment"));
    }
}
