/*
 * Wraps the system "magt" binder service for a client app: it locates the binder, forwards each
 * call with pooled argument arrays, and records what the app set up in a ServiceState so it can be
 * replayed. The expected order is init, which looks up the service, checks and transforms the
 * license and requests the perf-report holders. Game config, critical threads and startService
 * follow. A RemoteException in most forwarding methods nulls mService and resets the saved state,
 * so later calls return SYSTEM_NOT_READY until init runs again. When the binder dies, binderDied
 * flags the state and checkServiceInitialization reruns init and the saved setup steps.
 */
package com.mediatek.magt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/********************************************
 * MAGT Service Wrapper
 *******************************************/
public class MAGTService implements IBinder.DeathRecipient {

    public static final String TAG                 = "MAGTServiceClient";
    public static final int    BuildWeek           = 2421;
    public static final VersionInfo Version = new VersionInfo(1, 1, 12421);
    public static final boolean LogDump      = false;
    /**
     * Set from bits of the native debug mode in setDebugMode: bit 0 turns on detailed init
     * logging, bit 1 routes calls to the local loop service.
     */
    public static       boolean LogDumpDetail = false;
    public static       boolean LocalLoop = false;
    /**
     * SYSTEM_NOT_READY means no bound service or a failed binder call; init also returns -8 when
     * the license digest does not match.
     */
    public static final int    OK            = 0;
    public static final int    BAD_ARGS      = -2;
    public static final int    SYSTEM_NOT_READY = -6;
    
    /**
     * Upper bounds for the argument pools; cachedThreadIdArrays has one slot more so that a count
     * of exactly THREAD_LOAD_MAX has its own entry.
     */
    public static final int THREAD_LOAD_MAX 	= 30;
    public static final int GAME_CONFIG_MAX 	= 30;
    public static final int SYSTEM_INDEX_MAX 	= 100;

    /**
     * _realService is the last interface resolved from the system binder and _loopService the loop
     * target shared by all instances; mService points at whichever one is active and is null when
     * no service is usable.
     */
    protected IMagtService _realService;
    protected static IMagtService _loopService;
    protected VersionInfo  _serviceVersion;

    public IMagtService mService;
    protected final ServiceState mState = new ServiceState();
    protected int debugMode = 0;

    /**
     * Reusable argument pools: callers size them with the setup...DataSize methods and fill
     * entries with the setup...Data methods, then the init and register calls send the pool's
     * items array with an explicit count.
     */
    public final ObjectPool<GameConfig> gameConfigs = new ObjectPool<>(GAME_CONFIG_MAX, GameConfig.class, GameConfig[].class);
    public final ObjectPool<ThreadLoad> threadLoads = new ObjectPool<>(THREAD_LOAD_MAX, ThreadLoad.class, ThreadLoad[].class);
    /**
     * Holds one thread id array per exact length, indexed by count, so the binder gets an array of
     * exactly threadCount entries without a new allocation each call; threadIdBuffer is the one
     * used last.
     */
    public final int[][] cachedThreadIdArrays = new int[THREAD_LOAD_MAX + 1][];
    public int[] threadIdBuffer = null;

    public final ObjectPool<SystemIndex> systemIndices = new ObjectPool<>(SYSTEM_INDEX_MAX, SystemIndex.class, SystemIndex[].class);
    /**
     * Supplies the five holder objects getPerfReport passes; init requests those five entries.
     */
    public final ObjectPool<SystemIndex> perfReportIndices = new ObjectPool<>(SYSTEM_INDEX_MAX, SystemIndex.class, SystemIndex[].class);

    /**
     * init takes its pid and tid from getProcessId and getThreadId and its debug bits from
     * nativeGetDebugMode.
     */
    public static native void  updateFeatureCode(int featureCode);
    public static native int   getProcessId();
    public static native int   getThreadId();
    public static native void  nativeInit(int buildVer);
    public static native int   nativeGetDebugMode();

    /**
     * Stores the binder of a bound loop service in the static _loopService, using the in-process
     * interface when queryLocalInterface returns one and a proxy otherwise; on disconnect it
     * clears the field, so getService, connect and setDebugMode fall back to the real service.
     */
    public static final ServiceConnection LocalLoopService = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final IMagtService current;
            if (service == null) {
                current = null;
            } else {
                IInterface local = service.queryLocalInterface("com.mediatek.magt.IMagtService");
                current = (local != null && local instanceof IMagtService) ? (IMagtService) local : new IMagtService.Stub.Proxy(service);
            }
            _loopService = current;
        }
        public final void onServiceDisconnected(ComponentName name) {
            _loopService = null;
        }
    };

    // Pass the encoded client version (major, minor, build) to the native layer
    static {
        // Example: 1<<24 is 16777216 and 1<<16 is 65536, so the value is 16855173, the same 1, 1,
        // 12421 as Version; the build number must fit in the low 16 bits.
        nativeInit((1 << 24) | (1 << 16) | 12421);
    }

    // Verify license file
    // 0: digest matches, 1: digest mismatch, -1: plain or unsupported license
    // [0] 'A'
    // [1] 'L'
    // [2] '@'
    // [3] '{'
    // last 16 bytes : MD5 of the preceding data
    public static int checkLicense(byte[] lic) {
        byte[] l;
        int licLen;
        int result = -1;
        do
        {
            if(lic == null)                             break;
            // Null input, or anything shorter than the 4-byte header plus the 16-byte digest,
            // leaves the loop for the unsupported-pack return of -1.
            if((licLen = lic.length) < 4 + 16)          break;

            // Only packs with this header are digested; any other input of 20 bytes or more counts
            // as a plain license and also returns -1, which init accepts.
            if(lic[0]=='A' && lic[1]=='L'
                && lic[2]=='@' && lic[3]=='{')
            {
                try {
                    l = new byte[16];
                    System.arraycopy(lic, licLen - 16, l, 0, 16);
                    MessageDigest d = MessageDigest.getInstance("MD5");
                    if(d != null) {
                        d.update(lic, 0, licLen - 16);
                        // The digest covers every byte before the last 16, so for a 36-byte pack
                        // the first 20 bytes are hashed and compared with the final 16.
                        return !Arrays.equals(d.digest(), l) ? 1 : 0;
                    }
                } catch (Exception ex) {
                    // A digest failure falls through to -1 rather than 1, so it does not block
                    // init.
                    Log.e(TAG, ex.toString());
                }
                Log.d(TAG, "Unsupported license pack");
                return result;
            }

            Log.d(TAG, "Plain license mode is in active");
            return result;
        } while(false);

        Log.d(TAG, "Unsupported license pack");
        return result;
    }

    /**
     * Depends on the five perfReportIndices entries that init requests; callers read the holders
     * back through getPerfReportIndicesData.
     */
    public int getPerfReport(PerfReport out){
        if (mService == null) return SYSTEM_NOT_READY;
        try {
            final SystemIndex idx = perfReportIndices.getItem(0);
            final SystemIndex threadLoadIndicesHolder = perfReportIndices.getItem(1);
            final SystemIndex clockIdxHolder = perfReportIndices.getItem(2);
            final SystemIndex gameEngineIdxHolder = perfReportIndices.getItem(3);
            final SystemIndex appInfoIdxHolder = perfReportIndices.getItem(4);
            return mService.getPerfReport(out, idx, threadLoadIndicesHolder, clockIdxHolder, gameEngineIdxHolder, appInfoIdxHolder);
        } catch (RemoteException e) {
            mService = null;
            mState.reset();
            e.printStackTrace();
        }
        return SYSTEM_NOT_READY;
    }

    /**
     * Sends the pid and render thread id recorded by init, so init must have filled MAGTInitData
     * first.
     */
    public void syncRenderingFrameId(int frameId, int workId, long targetTs){
        if (mService != null) {
            try {
                mService.syncRenderingFrameId(MAGTInitProvider.MAGTInitData.pid, MAGTInitProvider.MAGTInitData.render_tid, frameId, workId, targetTs);
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
            }
        }
    }

    public int init(int sysIdx, int activeCode, int flag, int render_tid, byte[] lic){
        // Runs before the lookup, so the debug flags change here only when a service is already
        // bound; otherwise setDebugMode returns SYSTEM_NOT_READY and leaves them as they are.
        setDebugMode(nativeGetDebugMode());
        if (mService == null)
            getService();

        try {
            if (mService == null) return SYSTEM_NOT_READY;
            // MAGTInitData is shared static state that release, setForeground and
            // syncRenderingFrameId also read; the fields set here stay changed even when init
            // later returns -8.
            if (MAGTInitProvider.MAGTInitData==null) MAGTInitProvider.MAGTInitData = new SystemInit();
            MAGTInitProvider.MAGTInitData.clientVersion = Version.getVersionString();
            MAGTInitProvider.MAGTInitData.systemVersion = "";
            MAGTInitProvider.MAGTInitData.tid = getThreadId();
            MAGTInitProvider.MAGTInitData.pid = getProcessId();
            MAGTInitProvider.MAGTInitData.render_tid = render_tid;
            if (MAGTInitProvider.MAGTInitData.packageName==null) {
                MAGTInitProvider.MAGTInitData.packageName = "";
            }
            // With no license, a fresh 20-byte array is sent instead.
            if(lic == null || lic.length == 0)
            {
                MAGTInitProvider.MAGTInitData.appLicense = new byte[20];
            } else {
                // Only a digest mismatch aborts; a matching pack (0) and plain or unsupported data
                // (-1) both go on to the native step.
                final int licStat = checkLicense(lic);
                if (licStat == 1)
                {
                    // License digest mismatch
                    return -8;
                }
                MAGTInitProvider.MAGTInitData.appLicense = (byte[]) lic.clone();
                MessageDigest d = MessageDigest.getInstance("MD5");
                if(d != null) {
                    // activeCode is hashed in little-endian order: 0x01020304 becomes bytes 04 03
                    // 02 01, followed by the package name bytes in the platform default charset.
                    byte[] code = new byte[4];
                    code[0] = (byte) (activeCode & 0xFF);
                    code[1] = (byte) (( activeCode >> 8 ) & 0xFF);
                    code[2] = (byte) (( activeCode >> 16 ) & 0xFF );
                    code[3] = (byte) (( activeCode >> 24 ) & 0xFF );

                    d.update(code);
                    d.update(MAGTInitProvider.MAGTInitData.packageName.getBytes());
                    // Replaces the cloned license set above with whatever the native loader
                    // returns for this init data and digest.
                    MAGTInitProvider.MAGTInitData.appLicense = NativeLib.loadMAGTNativeLicData(MAGTInitProvider.MAGTInitData, d.digest());
                }
            }

            // signature and clientDeathListener are filled only when absent, so values set earlier
            // are kept.
            if (MAGTInitProvider.MAGTInitData.signature == null)
                MAGTInitProvider.MAGTInitData.signature = new byte[20];
            if (MAGTInitProvider.MAGTInitData.clientDeathListener == null)
                MAGTInitProvider.MAGTInitData.clientDeathListener = new Binder();

            int result = mService.init(sysIdx, activeCode, flag, MAGTInitProvider.MAGTInitData);

            if (LogDumpDetail)
            {
                //Print log to tag MAGTServiceClient
                Object[] args = new Object[9];
                args[0] = MAGTInitProvider.MAGTInitData.clientVersion;
                args[1] = activeCode;
                args[2] = flag;
                args[3] = MAGTInitProvider.MAGTInitData.pid;
                args[4] = MAGTInitProvider.MAGTInitData.tid;
                args[5] = MAGTInitProvider.MAGTInitData.render_tid;
                args[6] = MAGTInitProvider.MAGTInitData.packageName;
                args[7] = MAGTInitProvider.MAGTInitData.systemVersion;
                args[8] = (MAGTInitProvider.MAGTInitData.appLicense.length == 0) ? ("{0}") : (String.format("%d bytes, hash = %d", MAGTInitProvider.MAGTInitData.appLicense.length, Arrays.hashCode(MAGTInitProvider.MAGTInitData.appLicense) ));

                Log.d(TAG, String.format("init: ver=%s, code=%d, t_fps=%d, pid=%d, tid:%d, r_tid=%d, package=%s, serv:%s, license=%s", args));
                Log.d(TAG, String.format("init: ret = %d, debug mode = %d", result, debugMode));

                final byte[] x509P = MAGTInitProvider.verifyPubKey;
                if (x509P != null)
                {
                    //Verify pub key
                    try
                    {
                        X509EncodedKeySpec x509ks = new X509EncodedKeySpec(x509P);
                        KeyFactory k = KeyFactory.getInstance("RSA");
                        k.generatePublic(x509ks);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    args = new Object[1];
                    args[0] = "Failed";
                    Log.d(TAG, String.format("init license local auth check: %s", args));
                }

            }

            // Only a successful init publishes this wrapper and code to MAGTInitProvider and
            // passes featureInst to native code, but the perf-report holders and the replay state
            // are saved whatever the result.
            if (result == OK)
            {
                MAGTInitProvider.activeService = this;
                MAGTInitProvider.activeCode = activeCode;
                updateFeatureCode(MAGTInitProvider.MAGTInitData.featureInst);
            }
            perfReportIndices.obtain(5);
            mState.save(this, MAGTInitProvider.MAGTInitData, sysIdx, activeCode, flag);

            return result;

        } catch (RemoteException e) {
            mService = null;
            e.printStackTrace();
        } catch (Exception ex) {
            mService = null;
            ex.printStackTrace();
        }
        return SYSTEM_NOT_READY;
    }

    /**
     * Flag 0 stands for the whole service and clears the per-flag set; other flags accumulate by
     * OR. Example: startService(2) then startService(4) gives 6, and stopService(2) then leaves 4.
     * The state is updated whatever status the service returns.
     */
    public int startService(int serviceFlag){
        int result = SYSTEM_NOT_READY;
        if (mService != null) {
            try {
                result = mService.startService(serviceFlag);
                if (serviceFlag == 0) {
                    mState.serviceStarted = true;
                    mState.serviceFlags = 0;
                } else {
                    mState.serviceFlags = mState.serviceFlags | serviceFlag;
                }
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
            }
        }

        return result;
    }

    public int stopService(int serviceFlag){
        int result = SYSTEM_NOT_READY;
        if (mService!=null) {
            try {
                result = mService.stopService(serviceFlag);
                if (serviceFlag == 0) {
                    mState.serviceStarted = false;
                    mState.serviceFlags = 0;
                } else {
                    mState.serviceFlags = mState.serviceFlags & ~serviceFlag;
                }
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Tells the service to release this pid and detaches the death recipient, so binderDied no
     * longer fires for this binder. The replay state is cleared even if the release call fails;
     * with no bound service nothing happens.
     */
    public void release(int result){
        if (mService!=null) {
            try {
                mService.release(result, MAGTInitProvider.MAGTInitData.pid);
                mService.asBinder().unlinkToDeath(this, 0);
            } catch (RemoteException e) {
                mService = null;
                e.printStackTrace();
            }
            mService = null;
            mState.registered = false;
            mState.serviceFlags = 0;
            mState.died = false;
            mState.gameConfigSet = false;
            mState.serviceStarted = false;
            mState.threadLoadsSet = false;
            mState.threadLoadArray = null;
            mState.threadLoadCount = 0;
            mState.gameConfigArray = null;
            mState.gameConfigCount = 0;
            mState.threadLoadMap.clear();
        }
    }

    /**
     * Counts above THREAD_LOAD_MAX or above the input length get BAD_ARGS; the ids are copied, so
     * the binder never sees the caller's array.
     */
    public int unregisterCriticalThreads(int[] threadId, int threadCount) {
        int result = SYSTEM_NOT_READY;
        if (mService!=null) {
            if (threadCount > THREAD_LOAD_MAX || threadCount > threadId.length) {
                return BAD_ARGS;
            }
            // Example: counts 3, 5, 3 allocate arrays of length 3 and 5 once, and the third call
            // reuses the cached length-3 array.
            if (threadIdBuffer == null || threadIdBuffer.length != threadCount) {
                threadIdBuffer = cachedThreadIdArrays[threadCount];
                if (threadIdBuffer == null) {
                    threadIdBuffer = new int[threadCount];
                    cachedThreadIdArrays[threadCount] = threadIdBuffer;
                }
            }
            System.arraycopy(threadId, 0, threadIdBuffer, 0, threadCount);
            try {
                result = mService.unregisterCriticalThreads(threadIdBuffer, threadCount);
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
                result = SYSTEM_NOT_READY;
            }
        }
        return result;
    }

    /**
     * Sends the first threadCount entries of threadLoads.items, filled through
     * setupThreadLoadDataSize and setupThreadLoadData; the count is checked only against the
     * pool's current item array length.
     */
    public int registerCriticalThreads(int threadCount){
        int result = SYSTEM_NOT_READY;
        if (mService!=null) {
            if (threadCount > threadLoads.items.length) {
                return BAD_ARGS;
            }
            try {
                result = mService.registerCriticalThreads(threadLoads.items, threadCount);
                // The loads are saved for replay once the call returns without exception, whatever
                // status it returns.
                mState.setThreadLoads(threadLoads.items, threadCount);
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
                result = SYSTEM_NOT_READY;
            }
        }
        return result;
    }

    public ThreadLoad setupThreadLoadData(int idx) {
        return threadLoads.getItem(idx);
    }

    public int setupThreadLoadDataSize(int size) {
        return threadLoads.obtain(size);
    }

    /**
     * initGameConfig and updateGameConfig record the same array and count, so a replay after a
     * death always sends the latest configuration through initGameConfig.
     */
    public int initGameConfig(int configCount){
        int result = SYSTEM_NOT_READY;
        if (mService != null) {
            if (configCount > gameConfigs.items.length) {
                return BAD_ARGS;
            }
            try {
                result = mService.initGameConfig(gameConfigs.items, configCount);
                mState.gameConfigArray = gameConfigs.items;
                mState.gameConfigCount = configCount;
                mState.gameConfigSet = true;
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
                result = SYSTEM_NOT_READY;
            }
        }
        return result;
    }

    public int updateGameConfig(int configCount){
        int result = SYSTEM_NOT_READY;
        if (mService != null) {
            if (configCount > gameConfigs.items.length) {
                return BAD_ARGS;
            }
            try {
                result = mService.updateGameConfig(gameConfigs.items, configCount);
                mState.gameConfigArray = gameConfigs.items;
                mState.gameConfigCount = configCount;
                mState.gameConfigSet = true;
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
                result = SYSTEM_NOT_READY;
            }
        }
        return result;
    }

    public GameConfig setupGameConfigData(int idx) {
        return gameConfigs.getItem(idx);
    }

    public int setupGameConfigDataSize(int size) { return gameConfigs.obtain(size); }

    public int predictWorkload(int dataCount, int get_type, int get_pid){
        int result = SYSTEM_NOT_READY;
        if (mService!=null) {
            try {
                result = mService.predictWorkload(dataCount, get_type, get_pid);
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
            }
        }
        return result;
    }

    public int querySystemIndex(int capId, int dataCount, SystemIndex idx){
        int result = SYSTEM_NOT_READY;
        if (mService!=null) {
            try {
                result = mService.querySystemIndex(capId, dataCount, idx);
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * retBufSize must be positive; the size returned by obtain is sent as the real count, and
     * results are read back with getSystemIndicesData.
     */
    public int querySystemIndices(int capId, int dataCount, int retBufSize){
        int result = SYSTEM_NOT_READY;
        if (mService!=null) {
            if (retBufSize <= 0) {
                return BAD_ARGS;
            }
            final int size = systemIndices.obtain(retBufSize);
            try {
                result = mService.querySystemIndices(capId, dataCount, systemIndices.items, size);
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                result = SYSTEM_NOT_READY;
            }
        }
        return result;
    }

    public SystemIndex getSystemIndicesData(int idx) {
        return systemIndices.getItem(idx);
    }

    public int getSystemIndicesDataSize() {
        return systemIndices.items.length;
    }

    public SystemIndex getPerfReportIndicesData(int idx) {
        return perfReportIndices.getItem(idx);
    }

    public int getPerfReportIndicesDataSize() {
        return perfReportIndices.items.length;
    }

    public void setForeground(int foreground){
        if (mService!=null) {
            try {
                mService.setForeground(foreground, MAGTInitProvider.MAGTInitData.pid);
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns SYSTEM_NOT_READY without a bound service, otherwise the new mode. Example: mode 3
     * sets both flags and, if a loop service is bound, redirects mService to it; mode 1 switches
     * mService back to _realService, which may be null.
     */
    public int setDebugMode(int mode)
    {
        IMagtService current = mService;
        int result = current == null ? SYSTEM_NOT_READY : OK;
        if(result == OK)
        {
            debugMode = mode;

            LogDumpDetail = (mode & 1) == 1;
            LocalLoop     = (mode & 2) == 2;

            if(LocalLoop && _loopService != null)
            {
                final IMagtService loopService = _loopService;
                Log.d(TAG, "enter local loop test mode");
                current = loopService;
                mService = loopService;
            } else if (current != _realService) {
                current = _realService;
                mService = _realService;
            }
            result = debugMode;
        }
        return result;
    }

    /**
     * Returns 0 without a service; a positive result is decoded into _serviceVersion in one of two
     * layouts, depending on the low byte and the high half.
     */
    public int QueryServiceVersion(int option){
        int result = 0;
        if (mService!=null) {
            try {
                result = mService.queryServiceVersion(option);
                if (result > 0)
                {
                    VersionInfo sVer;
                    int major = (result >> 0) & 0xff;
                    // Example: 16855173 has low byte 133, so it takes the else branch and decodes
                    // to major 1, minor 1, build 12421.
                    if (major == 1 && (result >> 16) > 2201)
                    {
                        // Major in the low byte, build number in the high half
                        sVer = new VersionInfo(major, (result >> 8) & 0xff, (result >> 16) & 0xffff);
                    } else {
                        sVer = new VersionInfo((result >> 24) & 0xff, (result >> 16) & 0xff, (result >> 0)  & 0xffff);
                    }
                    _serviceVersion = sVer;
                }
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
            }
        }
        return result;
    }

    public int GetOption(int option){
        int result = SYSTEM_NOT_READY;
        if (mService != null) {
            try {
                result = mService.getOption(option);
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns 0 once the void setter call comes back without exception.
     */
    public int SetOption(int option, int optVal){
        int result = SYSTEM_NOT_READY;
        if (mService != null) {
            try {
                mService.setOption(option, optVal);
                result = 0;
            } catch (RemoteException e) {
                mService = null;
                mState.reset();
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Resolves the system "magt" binder through the hidden ServiceManager class by reflection, or
     * uses the loop service when local loop is on. A new interface is linked for death
     * notification only when it differs from mService, so repeated lookups do not link the same
     * binder again. Any exception is printed and the current mService, possibly null, is returned.
     */
    public IMagtService getService(){
        try {
            if(LocalLoop && _loopService != null)
            {
                mService = _loopService;
            }
            else {
                Class serviceManagerClazz = Class.forName("android.os.ServiceManager");
                Class parameterTypes[] = new Class[1];
                parameterTypes[0] = String.class;

                Method getServiceMethod = serviceManagerClazz.getMethod("getService", parameterTypes);
                Object args[] = new Object[1];
                args[0] = "magt";
                IBinder binder = (IBinder) getServiceMethod.invoke(null, args);
                if(binder != null)
                {
                    IInterface local = binder.queryLocalInterface("com.mediatek.magt.IMagtService");
                    final IMagtService current = (local != null && local instanceof IMagtService) ? (IMagtService) local : new IMagtService.Stub.Proxy(binder);
                    _realService = current;
                    if (mService != current)
                    {
                        mService = current;
                        binder.linkToDeath(this, 0);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return mService;
    }

    /**
     * Resolves a binder supplied by the caller the same way getService does; a null binder clears
     * _realService but leaves mService unchanged.
     */
    public void connect(IBinder binder)
    {
        if(LocalLoop && _loopService != null)
        {
            mService = _loopService;
        }
        else
        {
            final IMagtService current;
            if (binder == null) {
                current = null;
            } else {
                IInterface local = binder.queryLocalInterface("com.mediatek.magt.IMagtService");
                current = (local != null && local instanceof IMagtService) ? (IMagtService) local : new IMagtService.Stub.Proxy(binder);
            }
            _realService = current;
            if (mService != current && binder != null)
            {
                mService = current;
                try {
                    binder.linkToDeath(this, 0);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns OK when the service is registered, present and not dead, and SYSTEM_NOT_READY when
     * it is not registered or has no saved wrapper. After a death it replays through the saved
     * wrapper: init (which looks the service up again), then game config, thread loads and starts,
     * each only if the previous result was OK.
     */
    public int checkServiceInitialization()
    {
        int result = OK;

        // Re-initialize the service after it died
        if (mState.died)
        {
            if (mState.registered && mState.service != null)
            {
                try {
                    // init gets the saved option, code and flags, plus the render thread id and
                    // license from the saved init data.
                    result = mState.service.init(mState.option, mState.activeCode, mState.flags, mState.initData.render_tid, mState.initData.appLicense);
                    if(result == OK && mState.gameConfigSet)
                    {
                        result =  mState.service.mService.initGameConfig(mState.gameConfigArray, mState.gameConfigCount);
                    }

                    if(result == OK)
                    {
                        // Thread loads come from the saved array when there is one; otherwise they
                        // are rebuilt from threadLoadMap into the pool and sent through
                        // registerCriticalThreads, which saves them again.
                        if (mState.threadLoadsSet)
                        {
                            if (mState.threadLoadArray != null) {
                                mState.service.mService.registerCriticalThreads(mState.threadLoadArray, mState.threadLoadCount);
                            } else {
                                int size = mState.threadLoadMap.size();
                                mState.service.setupThreadLoadDataSize(size);
                                int idx = 0;
                                for (final ThreadLoad in : mState.threadLoadMap.values())
                                {
                                    ThreadLoad tid = mState.service.setupThreadLoadData(idx++);
                                    tid.tid = in.tid;
                                    tid.priority = in.priority;
                                    tid.tidGroup = in.tidGroup;
                                }
                                result = mState.service.registerCriticalThreads(size);
                            }
                        }
                    }

                    if(result == OK)
                    {
                        // Replayed on the binder directly, so the saved state stays as it is: the
                        // whole service (flag 0) first, then the flags started on their own.
                        if (mState.serviceStarted)
                            mState.service.mService.startService(0);
                        if (mState.serviceFlags != 0)
                            mState.service.mService.startService(mState.serviceFlags);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    result = SYSTEM_NOT_READY;
                }
            } else {
                result = SYSTEM_NOT_READY;
            }
        } else if (!mState.registered || mState.service == null || mState.died) {
            result = SYSTEM_NOT_READY;
        }

        return result;
    }

    /**
     * Only nulls the references and flags the state; recovery waits for the next
     * checkServiceInitialization call, and an unregistered client is not flagged at all.
     */
    @Override
    public void binderDied() {
        mService = null;
        _realService = null;
        //Notify of service died
        if (mState.registered)
        {
            mState.died = true;
        }
    }
}
