/*
 * Robolectric tests launch NSHMActivity and check what it leaves behind: the init-args file,
 * static fields pointing at the activity, and the calls that reach the SDK singleton. Each
 * lifecycle step is driven through an ActivityController. SdkU3d.getInst().calls is read as an
 * ordered log of handler names with their arguments. Static state survives from one test to the
 * next in a run, so reset clears it first.
 */
package com.lanbeno.nshm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkU3d;
import com.netease.ntunisdk.uas.r.Rt;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NSHMActivityTest {
    @Before
    public void reset() {
        // Dropping the singleton means getInst sees only the instance this test's own launch
        // created, and mTransLate starts true because a launch may clear it.
        SdkU3d.destroyInst();
        UnityPlayer.mTransLate = true;
    }

    private static List<String> sdkCalls() throws Exception {
        return SdkU3d.getInst().calls;
    }

    @Test
    public void launchCopiesBootDataAndCreatesTheSdk() throws Exception {
        // An empty noTranslate.bin in the external files dir is what makes the launch clear
        // mTransLate; the next test has no such file and sees the flag stay true.
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir("");
        new File(external, "noTranslate.bin").createNewFile();
        Bundle saved = new Bundle();
        saved.putString("k", "v");

        NSHMActivity activity = Robolectric.buildActivity(NSHMActivity.class).setup(saved).get();

        // When no init-args file exists yet, the launch writes one holding "-force-gles" and a
        // newline.
        File initArgs = new File(activity.getFilesDir(), ".unity_internal_init_args");
        assertEquals("-force-gles\n", new String(Files.readAllBytes(initArgs.toPath())));
        assertFalse(UnityPlayer.mTransLate);
        assertSame(activity, Rt.context);
        assertSame(activity, UnityPlayer.currentActivity);
        // The first logged call is handleOnCreate, and its argument list starts with the saved
        // Bundle, so the launch bundle reaches the SDK.
        assertTrue(sdkCalls().get(0), sdkCalls().get(0).startsWith("handleOnCreate [Bundle[{k=v}]"));
        // The static getAssetManager hands back the launched activity's own AssetManager.
        assertSame(activity.getAssets(), NSHMActivity.getAssetManager());
    }

    @Test
    public void launchKeepsAnExistingBootDataFile() throws Exception {
        File initArgs = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".unity_internal_init_args");
        Files.write(initArgs.toPath(), "old".getBytes());

        Robolectric.buildActivity(NSHMActivity.class).setup();

        assertEquals("old", new String(Files.readAllBytes(initArgs.toPath())));
        assertTrue(UnityPlayer.mTransLate);
    }

    @Test
    public void lifecycleReachesTheSdk() throws Exception {
        ActivityController<NSHMActivity> controller = Robolectric.buildActivity(NSHMActivity.class).setup();
        NSHMActivity activity = controller.get();
        // Each controller step calls the matching activity callback, and the SDK should log a
        // handler for every one.
        controller.pause().stop().restart().start().resume()
                .newIntent(new Intent("x"))
                .saveInstanceState(new Bundle())
                .windowFocusChanged(true)
                .configurationChange(new Configuration());
        activity.startActivityForResult(new Intent("y"), 3);
        // receiveResult delivers the result for request code 3 to onActivityResult.
        shadowOf(activity).receiveResult(new Intent("y"), Activity.RESULT_OK, new Intent());
        // onBackPressed finishes the activity, so nothing destroys it afterwards: a finishing
        // destroy exits the process.
        activity.onBackPressed();

        // Names are matched with contains on the joined log, so neither order nor repeats are
        // checked.
        String calls = String.join("\n", sdkCalls());
        for (String name : new String[]{"handleOnStart", "handleOnResume", "handleOnPause", "handleOnStop",
                "handleOnRestart", "handleOnNewIntent", "handleOnSaveInstanceState",
                "handleOnWindowFocusChanged [true]", "handleOnConfigurationChanged",
                "handleOnActivityResult", "handleOnBackPressed"}) {
            assertTrue(name, calls.contains(name));
        }
    }

    @Test
    public void destroyWithoutFinishKeepsTheSdk() throws Exception {
        ActivityController<NSHMActivity> controller = Robolectric.buildActivity(NSHMActivity.class).setup();
        GamerInterface sdk = SdkU3d.getInst();
        // A destroy without finish leaves the singleton in place, and getInst returns the same
        // instance.
        controller.pause().stop().destroy();
        assertSame(sdk, SdkU3d.getInst());
    }

    @Test
    public void permissionResultsReachTheSdkAndAreStoredAsAsked() throws Exception {
        NSHMActivity activity = Robolectric.buildActivity(NSHMActivity.class).setup().get();
        String[] names = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

        // Request code 7 with one result per name; the SDK receives all three arguments as they
        // were passed.
        activity.onRequestPermissionsResult(7, names, new int[]{0, -1});

        assertTrue(sdkCalls().contains("handleOnRequestPermissionsResult [7, [android.permission.CAMERA, "
                + "android.permission.RECORD_AUDIO], [0, -1]]"));
        for (String name : names) {
            // The default of true proves each key was written; both names read false, whichever
            // result they had.
            assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean(name, true));
        }

        // With no SDK instance (its lookup failed in onCreate) the result is still stored.
        Field sdk = NSHMActivity.class.getDeclaredField("sdkU3d");
        sdk.setAccessible(true);
        sdk.set(activity, null);
        activity.onRequestPermissionsResult(8, new String[]{"android.permission.READ_CONTACTS"}, new int[]{0});
        assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("android.permission.READ_CONTACTS", true));
    }

    @Test
    public void unityInitStartsTheSdkOnlyOnce() throws Exception {
        Robolectric.buildActivity(NSHMActivity.class).setup();
        // Setup may already have run init and start, so both counts are taken as a baseline.
        int inits = SdkU3d.initCount;
        int starts = (int) sdkCalls().stream().filter("handleOnStart"::equals).count();

        NSHMActivity.init();
        NSHMActivity.init();
        // Idling the main looper lets any work posted by the init calls run before the counts are
        // taken.
        shadowOf(Looper.getMainLooper()).idle();

        // Both calls reach SdkU3d init, so initCount grows by 2, while handleOnStart grows by only
        // 1.
        assertEquals(inits + 2, SdkU3d.initCount);
        assertEquals(starts + 1, sdkCalls().stream().filter("handleOnStart"::equals).count());
    }
}
