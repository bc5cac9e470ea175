// Part of the Unity engine stand-in: starts the program the way the engine does, by launching
// NSHMActivity (a UnityPlayerActivity) in the Robolectric host, then prints the lifecycle it went
// through, what reached the channel SDK and the messages Unity received. Not a test: run it with
// `mvn -q test-compile exec:exec@start`.
package com.unity3d.player;

import android.os.Bundle;
import android.os.Looper;

import com.lanbeno.nshm.NSHMActivity;
import com.netease.ntunisdk.base.SdkU3d;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public class Launcher {
    public static void main(String[] args) {
        // Runs Host through JUnit rather than calling start() directly, so that
        // RobolectricTestRunner can first build its Android sandbox and main looper; outside that
        // runner the Android classes used below have no working implementation.
        Result result = JUnitCore.runClasses(Host.class);
        // JUnitCore.runClasses attaches no text listener, so a failure would otherwise go unseen;
        // each stack trace is printed here instead.
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        // Exits with 0 only when every test passed and 1 otherwise. System.exit also ends the JVM
        // even if threads started during the run are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void start() throws Exception {
            ActivityController<NSHMActivity> controller = Robolectric.buildActivity(NSHMActivity.class);
            System.out.println("launch: create, start, resume");
            // setup(Bundle) takes the activity through create, start, restoreInstanceState,
            // postCreate, resume and visible in that order. Because the Bundle is not null,
            // onCreate sees a saved state rather than null.
            NSHMActivity activity = controller.setup(new Bundle()).get();
            System.out.println("Unity's current activity: " + UnityPlayer.currentActivity);
            File initArgs = new File(activity.getFilesDir(), ".unity_internal_init_args");
            // File.length() gives 0 for a file that does not exist, so a missing copy prints as
            // "false (0 bytes)".
            System.out.println("boot data copied: " + initArgs.exists() + " (" + initArgs.length() + " bytes)");
            System.out.println("Unity calls NSHMActivity.init()");
            NSHMActivity.init();
            // Runs every task queued on the main looper so far. Work that init() posted there then
            // finishes before initCount is read; otherwise Robolectric's paused looper would leave
            // it waiting.
            shadowOf(Looper.getMainLooper()).idle();
            // initCount is static, so it counts every SdkU3d.init() made in this JVM, not only
            // those from this launch.
            System.out.println("SdkU3d.init calls: " + SdkU3d.initCount);
            System.out.println("pause, stop, destroy (not finishing: a real finish exits the process)");
            controller.pause().stop().destroy();
            System.out.println("the channel SDK received:");
            // getInst() builds a new, empty GamerInterface when none is held. If destroyInst() ran
            // during destroy, this list is therefore empty. Its checked exceptions are why start()
            // declares throws Exception.
            SdkU3d.getInst().calls.forEach(c -> System.out.println("  " + c));
            System.out.println("Unity messages: " + UnityPlayer.messages.size());
            UnityPlayer.messages.forEach(m -> System.out.println("  " + String.join(" | ", m)));
        }
    }
}
