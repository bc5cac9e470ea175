/*
 * Tests the small bridges that pass device state to Unity: thermal status, resident memory, and a
 * bound AIDL game service that relays messages between the game and another app's receivers. Each
 * test launches the activity and clears UnityPlayer.messages, then checks the newest message as
 * object, method and argument joined by spaces. The service tests build a GameAidlService,
 * register its binder so that binding from the application returns it, and then talk to it from
 * both ends.
 */
package com.netease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;

import com.lanbeno.nshm.NSHMActivity;
import com.netease.nshmgameaidl.INshmGameService;
import com.netease.nshmgameaidl.INshmGameServiceReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgesTest {
    private NSHMActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(NSHMActivity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    private static String lastMessage() {
        // Joins the fields of the newest message with spaces; if nothing has been sent, the get
        // call fails with an index error.
        return String.join(" ", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }

    @Test
    public void thermalStatusChangesReachUnityUntilTheListenerIsRemoved() {
        AndroidThermal thermal = new AndroidThermal();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

        // The listener is added before the status changes, and the change reaches Unity only after
        // the main looper idles.
        thermal.AddThermalStatusChangeListener();
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        shadowOf(Looper.getMainLooper()).idle();

        // THERMAL_STATUS_SEVERE reaches Unity as its integer value, 3.
        assertEquals("GameManager AndroidThermalCallback 3", lastMessage());
        assertEquals(3, thermal.GetCurrentThermalStatus());
        assertFalse(thermal.IsSustainedPerformanceModeSupport());
        thermal.RemoveThermalStatusChangeListener();
        // Removing the listener must unregister it from PowerManager, leaving no listeners behind.
        assertTrue(shadowOf(pm).getThermalStatusListeners().isEmpty());
    }

    @Test
    public void memoryIsTheResidentSizeOrMinusOne() throws Exception {
        // A sleeping process, whose resident size holds still once it has started.
        Process sleeper = new ProcessBuilder("sleep", "30").start();
        try {
            // The pause lets the new process settle, so its VmRSS does not move between the test's
            // read and the code's read.
            Thread.sleep(300);
            String vmRss = Files.readAllLines(Paths.get("/proc/" + sleeper.pid() + "/status")).stream()
                    .filter(line -> line.startsWith("VmRSS:")).findFirst().get();
            ShadowProcess.setPid((int) sleeper.pid());
            // The expected value is just the digits of the VmRSS line, the kB figure from
            // /proc/<pid>/status, for the pid that the shadow Process reports.
            assertEquals(Integer.parseInt(vmRss.replaceAll("[^0-9]", "")), AndoridMemory.getMemoryInfo());
        } finally {
            sleeper.destroy();
        }
        // No process has the pid Integer.MAX_VALUE, so the read fails and the result is -1.
        ShadowProcess.setPid(Integer.MAX_VALUE);
        assertEquals(-1, AndoridMemory.getMemoryInfo());
    }

    /** The OEM app's side: a receiver that keeps what the game told it. */
    private static class OemReceiver extends INshmGameServiceReceiver.Stub {
        /**
         * Records each callback in the order it arrives, so the list shows both the order and the
         * count.
         */
        final List<String> told = new ArrayList<>();

        @Override
        public void OnGameReady() {
            told.add("ready");
        }

        @Override
        public void OnGameState(String state_json) {
            told.add(state_json);
        }
    }

    /** A new game service, there for GameAidlMgr to bind; the OEM app's end of it. */
    private INshmGameService gameService() {
        // onBind(null) gives the service's binder. Registering that binder for the component lets
        // the manager's bind succeed, and asInterface gives the test the other app's view of the
        // same service.
        GameAidlService service = Robolectric.buildService(GameAidlService.class).create().get();
        android.os.IBinder binder = service.onBind(null);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, GameAidlService.class), binder);
        return INshmGameService.Stub.asInterface(binder);
    }

    @Test
    public void gameServiceConnectsUnityAndOemApps() throws Exception {
        INshmGameService oem = gameService();
        OemReceiver receiver = new OemReceiver();
        assertTrue(oem.RegisterReceiver(receiver));

        GameAidlMgr mgr = new GameAidlMgr();
        assertTrue(mgr.TryBindGameAIDlService());
        // Binding returns true at once, but the connection is delivered when the main looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        mgr.SendGameReady();
        mgr.SendGameState("{\"s\":1}");
        // A request from the other app reaches Unity as GameManager OemSendRequestToGame, with the
        // code and the text joined by a bar.
        oem.SendRequestToGame(3, "abc");

        assertEquals(List.of("ready", "{\"s\":1}"), receiver.told);
        assertEquals("GameManager OemSendRequestToGame 3|abc", lastMessage());
        assertEquals("1", oem.GetApiVersion());

        // After DestoryService the game's ready signal is not delivered, and after
        // UnRegisterReceiver the service's own SendGameReady is not either. The receiver therefore
        // still holds two entries, and exactly one service connection has been unbound.
        mgr.DestoryService();
        mgr.SendGameReady();
        oem.UnRegisterReceiver(receiver);
        oem.SendGameReady();
        assertEquals(2, receiver.told.size());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aReceiverThatDiedIsSkippedAndTheOthersAreStillTold() throws Exception {
        INshmGameService oem = gameService();
        // This receiver throws DeadObjectException from both callbacks and is registered ahead of
        // the live one, which must still receive both calls.
        assertTrue(oem.RegisterReceiver(new INshmGameServiceReceiver.Stub() {
            @Override
            public void OnGameReady() throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public void OnGameState(String state_json) throws RemoteException {
                throw new DeadObjectException();
            }
        }));
        OemReceiver live = new OemReceiver();
        assertTrue(oem.RegisterReceiver(live));

        GameAidlMgr mgr = new GameAidlMgr();
        assertTrue(mgr.TryBindGameAIDlService());
        shadowOf(Looper.getMainLooper()).idle();
        mgr.SendGameReady();
        mgr.SendGameState("{}");
        assertEquals(List.of("ready", "{}"), live.told);
    }
}
