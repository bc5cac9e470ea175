package com.mediatek.magt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/*****************************************************************************
*  MAGT local service provider
******************************************************************************/
public class LocalMAGTService extends Service {
    /**
     * Implements the full interface with constant results, so a client in local loop mode gets 0
     * from every status call and no side effects.
     */
    public static final class LocalMagtStub extends IMagtService.Stub
    {
        @Override public final int getOption(int option) { return 0; }
        @Override public final int init(int option, int activeCode, int flags, SystemInit initInfo) { return 0; }
        @Override public final int initGameConfig(GameConfig[] conf, int confCount) { return 0; }
        @Override public final int predictWorkload(int type, int rtid, int targetFps) { return 0; }
        @Override public final int querySystemIndex(int type, int threadId, SystemIndex idx){ return 0; }
        @Override public final int querySystemIndices(int type, int threadId, SystemIndex[] idx, int realCount){ return 0; }
        @Override public final int queryServiceVersion(int option) { return 0; }
        @Override public final int startService(int serviceFlag) { return 0; }
        @Override public final int stopService(int serviceFlag) { return 0; }
        @Override public final int registerCriticalThreads(ThreadLoad[] tids, int threadCount){ return 0; }
        @Override public final int getPerfReport(PerfReport out, SystemIndex placeHolderIdx, SystemIndex threadLoadIndicesHolder, SystemIndex clockIdxHolder, SystemIndex gameEngineIdxHolder, SystemIndex appInfoIdxHolder) { return 0; }
        @Override public final int unregisterCriticalThreads(int[] tids, int realCount) { return 0; }
        @Override public final int updateGameConfig(GameConfig[] conf, int confCount) { return 0; }
        @Override public final void release(int option, int pid){}
        @Override public final void setForeground(int isForeground, int clientPid){}
        @Override public final void setOption(int option, int val){}
        @Override public final void syncRenderingFrameId(int pid, int tid, int frameId, int workId, long targetTs){}
    }

    public final LocalMagtStub stub = new LocalMagtStub();
    /**
     * Returns the same stub instance for every intent, so all bindings share one binder object.
     */
    @Override public IBinder onBind(Intent intent) {
        Log.d("MAGTInitProvider", "Service On Bind "+this.toString());
        return stub;
    }
}
