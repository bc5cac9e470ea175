/*
 * Defines the binder contract between a game client and the magt tuning service, with both ends of
 * the wire. A client wraps the service's IBinder in Stub.Proxy, and each Proxy method writes the
 * interface token and its arguments in parameter order through call, sends a synchronous
 * transaction and reads back one int. On the service side, Stub.onTransact checks the code and
 * token, reads the arguments in that same order, calls the matching abstract method, and always
 * replies with a no-exception header plus an int. Proxy writes and Stub reads must stay in step
 * for each method, or every later field is misread.
 */
package com.mediatek.magt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The device's "magt" game tuning service, as a binder interface. Stub is the service side;
 * Stub.Proxy is the client side over any binder that carries this interface.
 */
public interface IMagtService extends IInterface {
    /**
     * Proxy.call writes this as the interface token, Stub.onTransact checks it with
     * enforceInterface, and it is returned for INTERFACE_TRANSACTION. Both processes must use the
     * identical string, or every call is rejected.
     */
    String DESCRIPTOR = "com.mediatek.magt.IMagtService";

    int getOption(int option) throws RemoteException;
    int init(int option, int activeCode, int flags, SystemInit initInfo) throws RemoteException;
    int initGameConfig(GameConfig[] conf, int confCount) throws RemoteException;
    int predictWorkload(int type, int rtid, int targetFps) throws RemoteException;
    int querySystemIndex(int type, int threadId, SystemIndex idx) throws RemoteException;
    int querySystemIndices(int type, int threadId, SystemIndex[] idx, int realCount) throws RemoteException;
    int queryServiceVersion(int option) throws RemoteException;
    int startService(int serviceFlag) throws RemoteException;
    int stopService(int serviceFlag) throws RemoteException;
    int registerCriticalThreads(ThreadLoad[] tids, int threadCount) throws RemoteException;
    /**
     * All six objects go to the service as arguments; the reply itself holds only the int result.
     */
    int getPerfReport(PerfReport out, SystemIndex placeHolderIdx, SystemIndex threadLoadIndicesHolder, SystemIndex clockIdxHolder, SystemIndex gameEngineIdxHolder, SystemIndex appInfoIdxHolder) throws RemoteException;
    int unregisterCriticalThreads(int[] tids, int realCount) throws RemoteException;
    int updateGameConfig(GameConfig[] conf, int confCount) throws RemoteException;
    /**
     * The void methods still get a full reply: Stub writes a result of 0 and Proxy reads and drops
     * it, so each of them blocks until the service has run.
     */
    void release(int option, int pid) throws RemoteException;
    void setForeground(int isForeground, int clientPid) throws RemoteException;
    void setOption(int option, int val) throws RemoteException;
    void syncRenderingFrameId(int pid, int tid, int frameId, int workId, long targetTs) throws RemoteException;

    abstract class Stub extends Binder implements IMagtService {
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION in declaration order, e.g. RELEASE
         * is FIRST_CALL_TRANSACTION + 13. Client and service must agree on each number, so
         * inserting or reordering one shifts every later method.
         */
        static final int GET_OPTION = FIRST_CALL_TRANSACTION, INIT = GET_OPTION + 1,
                INIT_GAME_CONFIG = GET_OPTION + 2, PREDICT_WORKLOAD = GET_OPTION + 3,
                QUERY_SYSTEM_INDEX = GET_OPTION + 4, QUERY_SYSTEM_INDICES = GET_OPTION + 5,
                QUERY_SERVICE_VERSION = GET_OPTION + 6, START_SERVICE = GET_OPTION + 7,
                STOP_SERVICE = GET_OPTION + 8, REGISTER_CRITICAL_THREADS = GET_OPTION + 9,
                GET_PERF_REPORT = GET_OPTION + 10, UNREGISTER_CRITICAL_THREADS = GET_OPTION + 11,
                UPDATE_GAME_CONFIG = GET_OPTION + 12, RELEASE = GET_OPTION + 13,
                SET_FOREGROUND = GET_OPTION + 14, SET_OPTION = GET_OPTION + 15,
                SYNC_RENDERING_FRAME_ID = GET_OPTION + 16;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder
            // returns it directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's interface query gets DESCRIPTOR back and is handled before the token
            // check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside GET_OPTION..SYNC_RENDERING_FRAME_ID go to Binder's default handling.
            // That is what lets the switch treat everything left over as SYNC_RENDERING_FRAME_ID
            // in its default branch.
            if (code < GET_OPTION || code > SYNC_RENDERING_FRAME_ID) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token differs from DESCRIPTOR. It also
            // consumes the token, so the reads below start at the first argument.
            data.enforceInterface(DESCRIPTOR);
            // Stays 0 for the four void methods, whose replies still carry it.
            int result = 0;
            switch (code) {
                // Java evaluates arguments left to right, so the read calls in each branch consume
                // the parcel in parameter order, matching the order the Proxy method wrote.
                case GET_OPTION: result = getOption(data.readInt()); break;
                // readTypedObject pairs with writeTypedObject, which writes a presence marker
                // first, so a null initInfo from the client arrives as null.
                case INIT: result = init(data.readInt(), data.readInt(), data.readInt(), data.readTypedObject(SystemInit.CREATOR)); break;
                // createTypedArray pairs with writeTypedArray and yields null for a null array;
                // the separate count is passed on exactly as sent.
                case INIT_GAME_CONFIG: result = initGameConfig(data.createTypedArray(GameConfig.CREATOR), data.readInt()); break;
                case PREDICT_WORKLOAD: result = predictWorkload(data.readInt(), data.readInt(), data.readInt()); break;
                case QUERY_SYSTEM_INDEX: result = querySystemIndex(data.readInt(), data.readInt(), data.readTypedObject(SystemIndex.CREATOR)); break;
                case QUERY_SYSTEM_INDICES: result = querySystemIndices(data.readInt(), data.readInt(), data.createTypedArray(SystemIndex.CREATOR), data.readInt()); break;
                case QUERY_SERVICE_VERSION: result = queryServiceVersion(data.readInt()); break;
                case START_SERVICE: result = startService(data.readInt()); break;
                case STOP_SERVICE: result = stopService(data.readInt()); break;
                case REGISTER_CRITICAL_THREADS: result = registerCriticalThreads(data.createTypedArray(ThreadLoad.CREATOR), data.readInt()); break;
                // Six typed objects in parameter order: the PerfReport, then the five SystemIndex
                // holders.
                case GET_PERF_REPORT: result = getPerfReport(data.readTypedObject(PerfReport.CREATOR), data.readTypedObject(SystemIndex.CREATOR),
                        data.readTypedObject(SystemIndex.CREATOR), data.readTypedObject(SystemIndex.CREATOR),
                        data.readTypedObject(SystemIndex.CREATOR), data.readTypedObject(SystemIndex.CREATOR)); break;
                case UNREGISTER_CRITICAL_THREADS: result = unregisterCriticalThreads(data.createIntArray(), data.readInt()); break;
                case UPDATE_GAME_CONFIG: result = updateGameConfig(data.createTypedArray(GameConfig.CREATOR), data.readInt()); break;
                case RELEASE: release(data.readInt(), data.readInt()); break;
                case SET_FOREGROUND: setForeground(data.readInt(), data.readInt()); break;
                case SET_OPTION: setOption(data.readInt(), data.readInt()); break;
                // Reached only for SYNC_RENDERING_FRAME_ID, since the range check above let no
                // other code through. Its last field is a long, read with readLong to match
                // Proxy's writeLong.
                default: syncRenderingFrameId(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readLong()); break;
            }
            // Writes the header that Proxy's readException expects in front of the int result.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        public static class Proxy implements IMagtService {
            private final IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends what write put after the interface token and returns the service's int. */
            private int call(int code, java.util.function.Consumer<Parcel> write) throws RemoteException {
                // Both parcels come from the framework's pool and are handed back in the finally
                // block, whether the transaction succeeded or threw.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come before the arguments, because Stub.onTransact checks it
                    // before reading anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    write.accept(data);
                    // Flags 0 makes the call synchronous: transact blocks until the service's
                    // onTransact has filled reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; after Stub's
                    // writeNoException it just reads the header and goes on.
                    reply.readException();
                    // The int Stub wrote after the header; for the void methods it is the unused
                    // 0.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public int getOption(int option) throws RemoteException {
                return call(GET_OPTION, d -> d.writeInt(option));
            }
            @Override public int init(int option, int activeCode, int flags, SystemInit initInfo) throws RemoteException {
                // Three ints and then the SystemInit is the order Stub's INIT branch reads;
                // changing one side alone shifts every field.
                return call(INIT, d -> { d.writeInt(option); d.writeInt(activeCode); d.writeInt(flags); d.writeTypedObject(initInfo, 0); });
            }
            @Override public int initGameConfig(GameConfig[] conf, int confCount) throws RemoteException {
                return call(INIT_GAME_CONFIG, d -> { d.writeTypedArray(conf, 0); d.writeInt(confCount); });
            }
            @Override public int predictWorkload(int type, int rtid, int targetFps) throws RemoteException {
                return call(PREDICT_WORKLOAD, d -> { d.writeInt(type); d.writeInt(rtid); d.writeInt(targetFps); });
            }
            @Override public int querySystemIndex(int type, int threadId, SystemIndex idx) throws RemoteException {
                return call(QUERY_SYSTEM_INDEX, d -> { d.writeInt(type); d.writeInt(threadId); d.writeTypedObject(idx, 0); });
            }
            @Override public int querySystemIndices(int type, int threadId, SystemIndex[] idx, int realCount) throws RemoteException {
                return call(QUERY_SYSTEM_INDICES, d -> { d.writeInt(type); d.writeInt(threadId); d.writeTypedArray(idx, 0); d.writeInt(realCount); });
            }
            @Override public int queryServiceVersion(int option) throws RemoteException {
                return call(QUERY_SERVICE_VERSION, d -> d.writeInt(option));
            }
            @Override public int startService(int serviceFlag) throws RemoteException {
                return call(START_SERVICE, d -> d.writeInt(serviceFlag));
            }
            @Override public int stopService(int serviceFlag) throws RemoteException {
                return call(STOP_SERVICE, d -> d.writeInt(serviceFlag));
            }
            @Override public int registerCriticalThreads(ThreadLoad[] tids, int threadCount) throws RemoteException {
                return call(REGISTER_CRITICAL_THREADS, d -> { d.writeTypedArray(tids, 0); d.writeInt(threadCount); });
            }
            @Override public int getPerfReport(PerfReport out, SystemIndex placeHolderIdx, SystemIndex threadLoadIndicesHolder, SystemIndex clockIdxHolder, SystemIndex gameEngineIdxHolder, SystemIndex appInfoIdxHolder) throws RemoteException {
                return call(GET_PERF_REPORT, d -> { d.writeTypedObject(out, 0); d.writeTypedObject(placeHolderIdx, 0);
                    d.writeTypedObject(threadLoadIndicesHolder, 0); d.writeTypedObject(clockIdxHolder, 0);
                    d.writeTypedObject(gameEngineIdxHolder, 0); d.writeTypedObject(appInfoIdxHolder, 0); });
            }
            @Override public int unregisterCriticalThreads(int[] tids, int realCount) throws RemoteException {
                return call(UNREGISTER_CRITICAL_THREADS, d -> { d.writeIntArray(tids); d.writeInt(realCount); });
            }
            @Override public int updateGameConfig(GameConfig[] conf, int confCount) throws RemoteException {
                return call(UPDATE_GAME_CONFIG, d -> { d.writeTypedArray(conf, 0); d.writeInt(confCount); });
            }
            @Override public void release(int option, int pid) throws RemoteException {
                // The returned 0 is dropped, but the call still waits for the service's reply.
                call(RELEASE, d -> { d.writeInt(option); d.writeInt(pid); });
            }
            @Override public void setForeground(int isForeground, int clientPid) throws RemoteException {
                call(SET_FOREGROUND, d -> { d.writeInt(isForeground); d.writeInt(clientPid); });
            }
            @Override public void setOption(int option, int val) throws RemoteException {
                call(SET_OPTION, d -> { d.writeInt(option); d.writeInt(val); });
            }
            @Override public void syncRenderingFrameId(int pid, int tid, int frameId, int workId, long targetTs) throws RemoteException {
                call(SYNC_RENDERING_FRAME_ID, d -> { d.writeInt(pid); d.writeInt(tid); d.writeInt(frameId); d.writeInt(workId); d.writeLong(targetTs); });
            }
        }
    }
}
