/*
 * Robolectric tests run the MAGTService client against a recording service reached three ways. It
 * is reached as the magt system service, through a Remote binder whose calls are parcelled, and
 * through the local loop service that MAGTInitProvider binds. Each test checks the client's return
 * codes and the ordered list of calls that arrived. An argument check that fails on the client
 * side must leave no trace in that list. The last test drops the connection and checks that the
 * client's recorded state is replayed in the order it was built.
 */
package com.mediatek.magt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAGTServiceTest {
    /** The device's tuning service: keeps each call it gets and answers with result. */
    static class Recorder extends IMagtService.Stub {
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the last SystemInit that init received, so tests can read what the client sent.
         */
        SystemInit lastInit;
        /**
         * Every int method returns this value; it is 0 by default.
         */
        int result;

        /**
         * Logging and answering in one step keeps the call list in the same order as the calls.
         */
        private int log(String call) {
            calls.add(call);
            return result;
        }

        @Override public int getOption(int option) { return log("getOption " + option); }
        @Override public int init(int option, int activeCode, int flags, SystemInit initInfo) {
            lastInit = initInfo;
            return log("init " + option + " " + activeCode + " " + flags);
        }
        @Override public int initGameConfig(GameConfig[] conf, int confCount) { return log("initGameConfig " + conf.length + " " + confCount); }
        @Override public int predictWorkload(int type, int rtid, int targetFps) { return log("predictWorkload"); }
        @Override public int querySystemIndex(int type, int threadId, SystemIndex idx) { return log("querySystemIndex " + type + " " + threadId); }
        @Override public int querySystemIndices(int type, int threadId, SystemIndex[] idx, int realCount) { return log("querySystemIndices " + idx.length + " " + realCount); }
        @Override public int queryServiceVersion(int option) { return log("queryServiceVersion"); }
        @Override public int startService(int serviceFlag) { return log("startService " + serviceFlag); }
        @Override public int stopService(int serviceFlag) { return log("stopService " + serviceFlag); }
        @Override public int registerCriticalThreads(ThreadLoad[] tids, int threadCount) {
            // Only the first ThreadLoad is logged, as tid/priority/tidGroup, followed by the
            // count.
            return log("registerCriticalThreads " + tids[0].tid + "/" + tids[0].priority + "/" + tids[0].tidGroup + " " + threadCount);
        }
        @Override public int getPerfReport(PerfReport out, SystemIndex a, SystemIndex b, SystemIndex c, SystemIndex d, SystemIndex e) {
            // Logs whether the report and the last index argument arrived non-null, which shows
            // they survived parcelling.
            return log("getPerfReport " + (out != null) + " " + (e != null));
        }
        @Override public int unregisterCriticalThreads(int[] tids, int realCount) { return log("unregisterCriticalThreads " + Arrays.toString(tids)); }
        @Override public int updateGameConfig(GameConfig[] conf, int confCount) { return log("updateGameConfig " + confCount); }
        @Override public void release(int option, int pid) { log("release " + option + " " + pid); }
        @Override public void setForeground(int isForeground, int clientPid) { log("setForeground " + isForeground + " " + clientPid); }
        @Override public void setOption(int option, int val) { log("setOption " + option + " " + val); }
        @Override public void syncRenderingFrameId(int pid, int tid, int frameId, int workId, long targetTs) { log("sync"); }
    }

    /** The recorder seen from another process: no local interface, every call parcelled. */
    static class Remote extends Binder {
        final Recorder recorder = new Recorder();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            // Handing the raw parcel to the recorder's transact makes the Stub unmarshal it. This
            // Binder attaches no interface, so asInterface yields a Proxy.
            return recorder.transact(code, data, reply, flags);
        }
    }

    /**
     * The client sends its own pid, so assertions compare against this process's pid.
     */
    private final int pid = Process.myPid();

    @Before
    public void reset() {
        // These statics outlive a test: the local loop flag, the loop's connection (cleared by a
        // disconnect) and the provider's stored init data.
        MAGTService.LocalLoop = false;
        MAGTService.LocalLoopService.onServiceDisconnected(null);
        MAGTInitProvider.MAGTInitData = null;
    }

    @Test
    public void initThroughTheLocalLoopStartedByTheProvider() {
        // With this debug property set, creating MAGTInitProvider binds LocalMAGTService, and the
        // bind resolves to the service built here.
        ShadowSystemProperties.override("debug.magt.mode", "2");
        LocalMAGTService local = Robolectric.buildService(LocalMAGTService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocalMAGTService.class), local.onBind(null));
        Robolectric.buildContentProvider(MAGTInitProvider.class).create();
        // Robolectric posts the service connection to the main looper, so idling delivers it.
        shadowOf(Looper.getMainLooper()).idle();

        MAGTService client = new MAGTService();
        // The values 1, 2 and 60 arrive as option, activeCode and flags; 77 comes back as
        // render_tid, and a null licence pack is accepted.
        assertEquals(MAGTService.OK, client.init(1, 2, 60, 77, null));

        assertSame(local.stub, client.mService);
        assertSame(client, MAGTInitProvider.activeService);
        SystemInit sent = MAGTInitProvider.MAGTInitData;
        assertEquals("1.1.12421", sent.clientVersion);
        assertEquals("com.lanbeno.nshm", sent.packageName);
        assertEquals(pid, sent.pid);
        assertEquals(77, sent.render_tid);
        assertArrayEquals(new byte[20], sent.appLicense);
        // Five, matching the five SystemIndex parameters of getPerfReport.
        assertEquals(5, client.getPerfReportIndicesDataSize());
        assertTrue(client.mState.registered);
        assertEquals(MAGTService.OK, client.startService(0));
        // setDebugMode answers with the mode it was given.
        assertEquals(2, client.setDebugMode(2));
        client.release(0);
        // release drops the service and the registration.
        assertNull(client.mService);
        assertFalse(client.mState.registered);
    }

    @Test
    public void initWithoutAServiceOrWithAMismatchingLicence() {
        // With no magt system service, init fails before anything else is tried.
        ShadowServiceManager.setServiceAvailability("magt", false);
        MAGTService client = new MAGTService();
        assertEquals(MAGTService.SYSTEM_NOT_READY, client.init(0, 0, 0, 0, null));

        Remote remote = new Remote();
        client.connect(remote);
        byte[] pack = "AL@{0123456789abcdef0123".getBytes();
        // This licence pack is rejected with -8 before any call reaches the service, and the
        // client stays unregistered.
        assertEquals(-8, client.init(0, 0, 0, 0, pack));
        assertTrue(remote.recorder.calls.isEmpty());
        assertFalse(client.mState.registered);
    }

    @Test
    public void callsReachTheServiceThroughTheProxy() {
        Remote remote = new Remote();
        Recorder service = remote.recorder;
        MAGTService client = new MAGTService();
        client.connect(remote);
        // connect wraps the binder, which has no local interface and so becomes a Proxy; every
        // call below is parcelled.
        assertTrue(client.mService instanceof IMagtService.Stub.Proxy);

        assertEquals(MAGTService.OK, client.init(1, 2, 60, 77, null));
        assertEquals(pid, service.lastInit.pid);
        assertEquals("1.1.12421", service.lastInit.clientVersion);
        assertArrayEquals(new byte[20], service.lastInit.appLicense);
        // init also hands the service a non-null clientDeathListener.
        assertTrue(service.lastInit.clientDeathListener != null);

        client.startService(1);
        client.startService(4);
        // serviceFlags is a bitmask of the started flags: 1 | 4 = 5, and stopping 1 leaves 4.
        assertEquals(5, client.mState.serviceFlags);
        client.stopService(1);
        assertEquals(4, client.mState.serviceFlags);

        // Buffers are sized first. A count above that size, such as 3 for 2 slots, returns
        // BAD_ARGS without calling the service.
        client.setupThreadLoadDataSize(2);
        client.setupThreadLoadData(0).tid = 11;
        client.setupThreadLoadData(0).priority = 3;
        client.setupThreadLoadData(0).tidGroup = 1;
        assertEquals(MAGTService.OK, client.registerCriticalThreads(2));
        assertEquals(MAGTService.BAD_ARGS, client.registerCriticalThreads(3));
        client.setupGameConfigDataSize(1);
        assertEquals(MAGTService.OK, client.initGameConfig(1));
        assertEquals(MAGTService.BAD_ARGS, client.updateGameConfig(2));
        // The count may be smaller than the array: 2 of {1, 2, 3} sends [1, 2], while 2 of a
        // one-element array is BAD_ARGS.
        assertEquals(MAGTService.OK, client.unregisterCriticalThreads(new int[]{1, 2, 3}, 2));
        assertEquals(MAGTService.BAD_ARGS, client.unregisterCriticalThreads(new int[]{1}, 2));
        // querySystemIndices sizes its index array from the count, 3 here, and rejects a count of
        // 0.
        assertEquals(MAGTService.OK, client.querySystemIndices(1, 2, 3));
        assertEquals(MAGTService.BAD_ARGS, client.querySystemIndices(1, 2, 0));
        assertEquals(3, client.getSystemIndicesDataSize());
        client.querySystemIndex(4, 5, new SystemIndex());
        client.getPerfReport(new PerfReport());
        // setForeground adds the client's pid itself.
        client.setForeground(1);
        client.SetOption(6, 7);
        client.GetOption(6);

        // No rejected call appears: the list runs straight from each accepted call to the next.
        assertEquals(Arrays.asList("init 1 2 60", "startService 1", "startService 4", "stopService 1",
                "registerCriticalThreads 11/3/1 2", "initGameConfig 1 1", "unregisterCriticalThreads [1, 2]",
                "querySystemIndices 3 3", "querySystemIndex 4 5", "getPerfReport true true",
                "setForeground 1 " + pid, "setOption 6 7", "getOption 6"), service.calls);

        // As the client reads it, byte 0 gives 1, byte 1 gives 2 and the bits from 16 up give
        // 2421, printed as 1.2.2421.
        service.result = (2421 << 16) | (2 << 8) | 1;
        client.QueryServiceVersion(0);
        assertEquals("1.2.2421", client._serviceVersion.getVersionString());
        // QueryServiceVersion returns the service's raw answer, and this value reads as the same
        // string the client sends as clientVersion.
        service.result = 16855173;
        assertEquals(16855173, client.QueryServiceVersion(0));
        assertEquals("1.1.12421", client._serviceVersion.getVersionString());

        // Reset so that calls made while switching modes answer 0.
        service.result = 0;
        // Once the local loop is connected, setDebugMode(2) moves the client onto LocalMagtStub,
        // and setDebugMode(0) moves it back to the Proxy.
        MAGTService.LocalLoopService.onServiceConnected(null, new LocalMAGTService().onBind(null));
        assertEquals(2, client.setDebugMode(2));
        assertTrue(client.mService instanceof LocalMAGTService.LocalMagtStub);
        assertEquals(0, client.setDebugMode(0));
        assertTrue(client.mService instanceof IMagtService.Stub.Proxy);

        client.release(9);
        // release sends the option and this pid. Afterwards the client has no service, so
        // startService returns SYSTEM_NOT_READY.
        assertEquals("release 9 " + pid, service.calls.get(service.calls.size() - 1));
        assertEquals(MAGTService.SYSTEM_NOT_READY, client.startService(0));
    }

    @Test
    public void afterTheServiceDiedItsStateIsReplayedInOrder() {
        Remote remote = new Remote();
        // Registering the Proxy as the magt system service lets both init and the later reconnect
        // find it by lookup.
        ShadowServiceManager.addBinderService("magt", IMagtService.class, new IMagtService.Stub.Proxy(remote));
        MAGTService client = new MAGTService();
        assertEquals(MAGTService.OK, client.init(1, 2, 60, 77, null));
        client.setupGameConfigDataSize(1);
        client.initGameConfig(1);
        client.setupThreadLoadDataSize(1);
        client.setupThreadLoadData(0).tid = 5;
        client.registerCriticalThreads(1);
        client.startService(0);
        client.startService(4);
        // Cleared so that only the replay is compared.
        remote.recorder.calls.clear();

        // binderDied drops the service, and checkServiceInitialization then reconnects and
        // replays.
        client.binderDied();
        assertNull(client.mService);
        assertEquals(MAGTService.OK, client.checkServiceInitialization());

        // Replay order is init, game config, critical threads, then each started service flag in
        // start order; tid 5 keeps the default priority and group of 0.
        assertEquals(Arrays.asList("init 1 2 60", "initGameConfig 1 1", "registerCriticalThreads 5/0/0 1",
                "startService 0", "startService 4"), remote.recorder.calls);
        assertFalse(client.mState.died);
    }
}
