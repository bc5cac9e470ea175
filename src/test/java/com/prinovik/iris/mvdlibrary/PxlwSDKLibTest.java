/*
 * Tests PxlwSDKLib's static load and unload cycle on an NSHMActivity. While nothing is loaded,
 * every query must return a neutral default. load finds the host activity through a named class's
 * static field, creates one RenderAMClient and brings the native side up, and unload reverses all
 * of it. ShadowPxlwSDKLib.nativeUp and RenderAMClient's created, commands and deviceAnswers let
 * the tests observe the native state, count clients and script device answers. unload runs after
 * every test, so static state cannot carry into the next one.
 */
package com.prinovik.iris.mvdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;

import com.lanbeno.nshm.NSHMActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class PxlwSDKLibTest {
    /** An engine whose activity sits in a static field of no known name. */
    public static class OtherEngine {
        /**
         * Private, static and named unlike anything load could know, so load can reach it only by
         * its type.
         */
        private static Activity host;
    }

    /** The native library, whose init fails while fail is set. */
    @Implements(PxlwSDKLib.class)
    public static class FailingNative {
        /**
         * Static so a test can flip it between two load calls, and set back to false inside
         * aFailedLoadIsTriedAgain.
         */
        static boolean fail;

        @Implementation
        protected static int initNativeLib() {
            if (fail) {
                throw new IllegalStateException("no render service");
            }
            // When not failing, it defers to ShadowPxlwSDKLib, so nativeUp is tracked just as in
            // the other tests.
            return ShadowPxlwSDKLib.initNativeLib();
        }

        @Implementation
        protected static void uninitNativeLib() {
            ShadowPxlwSDKLib.uninitNativeLib();
        }
    }

    private NSHMActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(NSHMActivity.class).setup().get();
    }

    @After
    public void unload() {
        PxlwSDKLib.unload();
    }

    @Test
    public void queriesFallBackWhenNothingIsLoaded() {
        assertFalse(PxlwSDKLib.checkDeviceCapability());
        assertEquals(0, PxlwSDKLib.queryChipCapability());
        assertEquals(0, PxlwSDKLib.getDeviceWorkMode());
        assertEquals("", PxlwSDKLib.getDeviceCommand("x"));
        assertFalse(PxlwSDKLib.isSupportGameFrc());
        assertFalse(PxlwSDKLib.isSupportSuperResolution());
        // While unloaded, calls that act on the device report -1 and plain queries give 0, false
        // or an empty string, though getRaApiVersion still reports 1.
        assertEquals(-1, PxlwSDKLib.turnOnSuperResolution());
        assertEquals(1, PxlwSDKLib.getRaApiVersion());
        assertEquals(0, PxlwSDKLib.getScreenWidth());
        assertEquals(0f, PxlwSDKLib.getScreenRefreshRate(), 0f);
        // Without a device, setPanelFps must be a silent no-op.
        PxlwSDKLib.setPanelFps(60, 120);
        assertFalse(PxlwSDKLib.isPanelFpsSupported(60));
    }

    @Test
    public void loadFindsUnitysActivityOnceAndUnloadTearsDown() {
        int created = RenderAMClient.created;
        PxlwSDKLib.load(PxlwSDKLib.mUnityPlayerClassName);
        // The second load is ignored even with a different view name: created rises by exactly one
        // and the view name stays SurfaceView.
        PxlwSDKLib.load(PxlwSDKLib.mUnityPlayerClassName, "GLSurfaceView");

        assertSame(activity, PxlwSDKLib.mActivity);
        assertEquals(created + 1, RenderAMClient.created);
        assertEquals("SurfaceView", MVDView.mGameViewName);
        assertTrue(ShadowPxlwSDKLib.nativeUp);

        PxlwSDKLib.unload();
        assertFalse(ShadowPxlwSDKLib.nativeUp);
        assertNull(PxlwSDKLib.mActivity);
        // After unload, the device-backed calls go back to -1.
        assertEquals(-1, PxlwSDKLib.turnOffSuperResolution());
    }

    @Test
    @Config(shadows = FailingNative.class)
    public void aFailedLoadIsTriedAgain() {
        FailingNative.fail = true;
        // A throw from the native init must leave the library unloaded, so the following load
        // tries again and succeeds.
        PxlwSDKLib.load(activity, PxlwSDKLib.mUnityPlayerClassName);
        assertFalse(ShadowPxlwSDKLib.nativeUp);
        FailingNative.fail = false;
        PxlwSDKLib.load(activity, PxlwSDKLib.mUnityPlayerClassName);
        assertTrue(ShadowPxlwSDKLib.nativeUp);
    }

    @Test
    public void loadFindsAnotherEnginesStaticActivity() {
        OtherEngine.host = activity;
        PxlwSDKLib.load(OtherEngine.class.getName());
        assertSame(activity, PxlwSDKLib.mActivity);
        assertEquals(OtherEngine.class.getName(), MVDView.mUnityPlayerClassName);
    }

    @Test
    public void panelFpsAndDisplayGoThroughTheDevice() {
        PxlwSDKLib.load(PxlwSDKLib.mUnityPlayerClassName);
        RenderAMClient device = RenderAMClient.getInstance(null);
        // The scripted list holds 60, 90 and 120, so 90 is supported and 144 is not. Unparseable
        // text makes every check false.
        device.deviceAnswers.put("panel-fps-support-list", "{\"panel_fps\":[60,90,120]}");

        PxlwSDKLib.setPanelFps(60, 120);
        // A panel fps of 0 sends a release request instead of a prepare request.
        PxlwSDKLib.setPanelFps(60, 0);

        // commands records the JSON sent to the device in order, and only each prefix is compared
        // because the rest of the request is not fixed here.
        assertTrue(device.commands.get(0).startsWith("{\"context_prepare_request\":{\"version\":1,"
                + "\"owner\":\"com.lanbeno.nshm\",\"game_fps\":60,\"panel_fps\":120,"));
        assertTrue(device.commands.get(1).startsWith("{\"context_release_request\":{\"version\":1,"
                + "\"owner\":\"com.lanbeno.nshm\",\"reason\":\"free\""));
        assertTrue(PxlwSDKLib.isPanelFpsSupported(90));
        assertFalse(PxlwSDKLib.isPanelFpsSupported(144));
        device.deviceAnswers.put("panel-fps-support-list", "not json");
        assertFalse(PxlwSDKLib.isPanelFpsSupported(90));

        Point real = new Point();
        activity.getDisplay().getRealSize(real);
        assertEquals(real.x, PxlwSDKLib.getScreenWidth());
        assertEquals(real.y, PxlwSDKLib.getScreenHeight());
        assertEquals(activity.getDisplay().getRefreshRate(), PxlwSDKLib.getScreenRefreshRate(), 0f);
        // The property is read from the emulated build, which reports SDK level 35 in this
        // configuration.
        assertEquals("35", PxlwSDKLib.getSystemProperty("ro.build.version.sdk"));
    }
}
