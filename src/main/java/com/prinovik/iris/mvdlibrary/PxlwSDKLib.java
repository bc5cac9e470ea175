/*
 * A static facade that loads a native render library and, on API 30 (R) or later, creates the
 * RenderAMClient and MVDView singletons for a given engine class name. Most query and command
 * methods delegate to mRAMClient and return fixed defaults (false, 0, -1, 1 or the empty string)
 * while it is null, so they can be called before load or after unload. load and unload synchronize
 * on the class and keep mLoaded in step with those singletons. getActivity finds the host Activity
 * through a static field of the engine class. setPanelFps and isPanelFpsSupported build or parse
 * JSON strings sent through the device command channel.
 */
package com.prinovik.iris.mvdlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class PxlwSDKLib {
    private static final String TAG = "PwSdkLib";

    /**
     * Both names are compared with equals in getActivity to choose which static field holds the
     * Activity.
     */
    public static final String mUnityPlayerClassName = "com.unity3d.player.UnityPlayer";
    public static final String mEpicPlayerClassName = "com.epicgames.ue4.GameActivity";

    /**
     * Set by the String overloads of load, or by load(Activity, ...) when given a non-null name; a
     * null name keeps the previous value.
     */
    public static String mEngineClassName;
    public static Activity mActivity;

    private static RenderAMClient mRAMClient;
    private static MVDView mMVDView;
    private static boolean mLoaded=false;

    static {
        System.loadLibrary("native-mvd-render");
    }


    /**
     * Its return value is ignored by load.
     */
    private static native int  initNativeLib();
    private static native void uninitNativeLib();

    public PxlwSDKLib(){
    }

    public static void load(Activity activity, String engineClassName)
    {
        load(activity, engineClassName, "SurfaceView");
    }

    /**
     * Returns early when already loaded or below API 30, so a second load is a no-op even with
     * different arguments. A NoSuchMethodError is logged but still ends with mLoaded set to true.
     */
    public static void load(Activity activity, String engineClassName, String gameViewName)
    {
        synchronized(PxlwSDKLib.class)
        {
            if(mLoaded || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                return;

            Log.d(TAG, "PxlwSDKLib.load(activity,"+engineClassName+","+gameViewName+")");

            mActivity = activity;

            if(engineClassName != null)
            {
                mEngineClassName = engineClassName;
                // Writes a static field shared with MVDView, so the view code uses whatever engine
                // class name was passed here.
                MVDView.mUnityPlayerClassName = engineClassName;
            }
            try {
                mRAMClient = RenderAMClient.getInstance(mEngineClassName);
                mMVDView = MVDView.getInstance(mEngineClassName);
                // A null gameViewName keeps MVDView's current value; the shorter overloads pass
                // "SurfaceView".
                if(gameViewName != null)
                    MVDView.mGameViewName = gameViewName;

                initNativeLib();
            } catch (NoSuchMethodError e) {
                Log.i(TAG, e.getMessage());
            } catch (Exception e) {
                // Not marked loaded, so unload skips it and a later load tries again.
                Log.i(TAG, e.getMessage());
                mLoaded=false;
                return;
            }

            mLoaded=true;
        }
    }

    public static void load(String engineClassName)
    {
        load(engineClassName, "SurfaceView");
    }
    /**
     * Sets mEngineClassName first so that getActivity can resolve the Activity from it. If
     * resolution fails, null is passed on as the activity. The nested synchronized block re-enters
     * the same monitor, since Java monitors are reentrant.
     */
    public static void load(String engineClassName, String gameViewName)
    {
        synchronized(PxlwSDKLib.class)
        {
            mEngineClassName = engineClassName;
            getActivity();

            load(mActivity, engineClassName, gameViewName);
        }
    }

    public static void unload()
    {
        synchronized(PxlwSDKLib.class)
        {
            if(!mLoaded)
                return;

            Log.d(TAG, "PxlwSDKLib.unload");

            // The native side is released before the two singletons are reset, and mActivity is
            // cleared afterwards, so the next load(String, ...) resolves the Activity again
            // through getActivity.
            uninitNativeLib();

            mRAMClient.reset();
            mRAMClient = null;

            mMVDView.reset();
            mMVDView = null;

            mLoaded=false;
            mActivity = null;
        }
    }

    public static boolean checkDeviceCapability()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;

        if(mRAMClient != null) {
            return mRAMClient.checkDeviceCapability();
        }

        return false;
    }

    public static int queryChipCapability()
    {
        if(mRAMClient != null) {
            return mRAMClient.queryChipCapability();
        }
        return 0;
    }

    public static int getDeviceWorkMode() {
        if (mRAMClient != null) {
            return mRAMClient.getIrisHwSt();
        } else {
            return 0;
        }
    }

    public static String getDeviceCommand(String command) {
        String result = null;
        if (mRAMClient != null) {
            result = mRAMClient.getDeviceCommand(command);
        }
        // A null from the client, or no client at all, becomes the empty string, so callers such
        // as isPanelFpsSupported never get null.
        return result != null ? result : "";
    }

    public static void setDeviceCommand(String command) {
        if(null != mRAMClient) {
            mRAMClient.setDeviceCommand(command);
        }
    }

    public static float getScreenRefreshRate() {
        // The field is read once into a local, so the null check and the display lookup use the
        // same reference. Activity.getDisplay exists only from API 30, so older releases use the
        // default display of the WindowManager. The method returns 0 when there is no activity.
        Activity activity = mActivity;
        float refreshRate = 0;
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                refreshRate = activity.getDisplay().getRefreshRate();
            } else {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                refreshRate = wm.getDefaultDisplay().getRefreshRate();
            }
        }

        return refreshRate;
    }

    public static int getScreenWidth() {
        // With mActivity null, getPhysicalScreenSize returns a Point of (0,0), so this yields 0.
        return PxlwSDKLib.getPhysicalScreenSize(PxlwSDKLib.mActivity).x;
    }

    public static int getScreenHeight() {
        return PxlwSDKLib.getPhysicalScreenSize(PxlwSDKLib.mActivity).y;
    }

    public static boolean isSupportGameFrc() {
        if (mRAMClient != null) {
            return mRAMClient.isSupportGameFrc();
        }
        return false;
    }

    public static boolean isSupportGameFrcMode(int mode) {
        if (mRAMClient != null) {
            return mRAMClient.isSupportGameFrcMode(mode);
        }
        return false;
    }

    public static boolean isSupportSuperResolution() {
        if (mRAMClient != null) {
            return mRAMClient.isSupportSuperResolution();
        }
        return false;
    }

    public static int turnOnSuperResolution() {
        if (mRAMClient != null) {
            return mRAMClient.turnOnSuperResolution();
        }
        return -1;
    }

    public static int turnOffSuperResolution() {
        if (mRAMClient != null) {
            return mRAMClient.turnOffSuperResolution();
        }
        return -1;
    }

    public static int getRaApiVersion() {
        if (mRAMClient != null) {
            return mRAMClient.getRaApiVersion();
        } else {
            return 1;
        }
    }

    /**
     * getRealSize reports the full display size, including areas covered by system bars. With a
     * null context, or below API 17, the new Point stays at (0,0).
     */
    public static Point getPhysicalScreenSize(Context context) {
        Point size = new Point();
        // context is used to get the WindowManager
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
            }
        }
        return size;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) through reflection; any failure
     * leaves the result null.
     */
    public static String getSystemProperty(String key) {
        String result = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class);
            result = method.invoke(null, key).toString();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the cached mActivity without any lookup once it is set. Otherwise the first pass
     * reads a known static field for the two recognized engine classes: currentActivity is read
     * directly, while _activity is made accessible first. The class object passed to get is
     * ignored for static fields.
     */
    public static Activity getActivity()
    {
        if(mActivity == null && mEngineClassName != null)
        {
            try {
                Class<?> engineClass = Class.forName(mEngineClassName);
                if (mEngineClassName.equals(mUnityPlayerClassName)) {
                    Field activityField = engineClass.getDeclaredField("currentActivity");
                    mActivity = (Activity) activityField.get(engineClass);
                }else if(mEngineClassName.equals(mEpicPlayerClassName)) {
                    Field activityField = engineClass.getDeclaredField("_activity");
                    activityField.setAccessible(true);
                    mActivity = (Activity) activityField.get(engineClass);
                }
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "ClassNotFoundException:"+e);
            } catch (IllegalAccessException e) {
                Log.d(TAG, "IllegalAccessException:"+e);
            } catch (NoSuchFieldException e) {
                Log.d(TAG, "NoSuchFieldException:"+e);
            }
        }

        // The fallback pass takes the first static field whose type is Activity or a subclass.
        // getDeclaredFields has no defined order, so if the class has several such fields, which
        // one is chosen is not fixed.
        if(mActivity == null && mEngineClassName != null)
        {
            try {
                Class<?> engineClass = Class.forName(mEngineClassName);
                Field[] fieldList = engineClass.getDeclaredFields();
                for (Field field : fieldList) {
                    try {
                        if(Modifier.isStatic(field.getModifiers())
                                && Activity.class.isAssignableFrom(field.getType())) {

                            field.setAccessible(true);
                            mActivity = (Activity) field.get(engineClass);
                            Log.d(TAG, mEngineClassName + ":" + field.getName() + " is an Activity");
                            break;
                        }

                    } catch (IllegalAccessException e) {
                        Log.d(TAG, "IllegalAccessException:"+e);
                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, "IllegalArgumentException:"+e);
                    } catch (NoSuchMethodError e) {
                        Log.d(TAG, "NoSuchMethodError:"+e);
                    }
                }

            } catch (ClassNotFoundException e) {
                Log.d(TAG, "ClassNotFoundException:"+e);
            }
        }
        return mActivity;
    }

    /**
     * A panel_fps above zero sends a context_prepare_request; zero or a negative value sends a
     * context_release_request. For example, setPanelFps(60, 120) sends a request with game_fps 60,
     * panel_fps 120 and the package name as owner. Nothing is sent without an activity, and
     * setDeviceCommand drops the string when mRAMClient is null.
     */
    public static void setPanelFps(int game_fps, int panel_fps) {
        if (null == mActivity) {
            return;
        }

        String cmd = "";
        if (panel_fps > 0) {
            cmd = "{\"context_prepare_request\":{"
                + "\"version\":1,"
                + "\"owner\":\""+mActivity.getPackageName()+"\","
                + "\"game_fps\":"+game_fps+","
                + "\"panel_fps\":"+panel_fps+","
                + "\"sw_vsync_suppress\":\"false\","
                + "\"hw_vsync_suppress\":\"false\","
                + "\"reason\":\"eMEMC\","
                + "\"reserved1\":\"none\","
                + "\"reserved2\":\"none\""
                + "}}";
        } else {
            cmd = "{\"context_release_request\":{"
                + "\"version\":1,"
                + "\"owner\":\""+mActivity.getPackageName()+"\","
                + "\"reason\":\"free\","
                + "\"reserved1\":\"none\","
                + "\"reserved2\":\"none\""
                + "}}";
        }
        PxlwSDKLib.setDeviceCommand(cmd);
    }

    /**
     * Expects a JSON object holding an integer array named panel_fps. For example, with
     * {"panel_fps":[60,90,120]}, 90 returns true and 144 returns false. An empty reply, which is
     * what getDeviceCommand returns while no client is loaded, or any parse error gives false.
     */
    public static boolean isPanelFpsSupported(int panelFps) {
        String panelFpsListStr = PxlwSDKLib.getDeviceCommand("panel-fps-support-list");
        if(null == panelFpsListStr || panelFpsListStr.isEmpty()) {
            return false;
        }
        try {
            JSONArray array = new JSONObject(panelFpsListStr).getJSONArray("panel_fps");
            for (int i = 0; i < array.length(); i++) {
                if (array.getInt(i) == panelFps) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "isSupportPanelFPS error:" + e.getMessage());
            return false;
        }
        return false;
    }

}
