/*
 * Obtains a MediaProjection for screen capture and hands it, with the real screen size, to one
 * static callback. RequestMediaProjection first tries to rebuild a projection from a cached
 * consent intent; otherwise it opens the system consent screen, and the caller must pass the
 * result to onActivityResult. That method checks the code and result, caches the intent and
 * measures the display. It then either builds the projection directly or starts
 * ScreenCaptureService and waits for the service connection to report it. Static fields hold all
 * the state these calls share.
 */
package com.netease.cc.mediaprojection;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.netease.cc.Constants.GameRecordStateCode;
import com.netease.cc.utils.CaptureLog;

/**
 * Description: 请求 MediaProjection。
 * targetSdkVersion > 28 且系统 API > 27 时，需通过前台 Service 获取 MediaProjection；否则直接获取。
 * 启用新权限策略时，会缓存授权 Intent，再次请求时复用以跳过权限申请。
 */
public class MediaProjectionUtils {
    /**
     * Incremented before each consent launch, so only the latest request's result is accepted; the
     * first launch uses 10666.
     */
    private static int REQUEST_CODE = 10665;
    private static int targetSdkVersion;
    private static MediaProjectionManager projectionManager;
    private static MediaProjection mediaProjection;
    /**
     * Copy of the last accepted consent intent, kept only under the new permission policy and
     * cleared when consent is refused.
     */
    private static Intent permissionIntent = null;
    private static int screenWidth, screenHeight;
    private static ReqMediaProjectionCallback callback;
    private static ScreenCaptureService captureService;
    private static boolean newPermissionPolicy = true;

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds because ScreenCaptureService.onBind returns its ServiceBinder.
            ScreenCaptureService.ServiceBinder binder = (ScreenCaptureService.ServiceBinder) iBinder;
            captureService = binder.getService();
            captureService.setCallback(new ScreenCaptureService.CaptureCallback() {
                @Override
                public void onCaptureStarted() {
                    CaptureLog.info("MpUtils","onstart cb");
                    startCaptureOnGetProjection();
                }
            });

            CaptureLog.info( "MpUtils", "onServiceConnected " + mediaProjection);
            // Reads the projection as soon as binding completes; the callback set above reads it
            // again once onStartCommand has built it.
            startCaptureOnGetProjection();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            CaptureLog.info("MpUtils", "onServiceDisconnected " + mediaProjection);
        }
    };


    public interface ReqMediaProjectionCallback {
        void onSuccess(int width, int height, MediaProjection projection);

        void onError(int errorCode, String errorInfo);
    }

    /**
     * start request MediaProjection.
     *
     * @param activity on which to request permissions.
     * @param cb       callback receiving the result.
     */
    public static void RequestMediaProjection(Activity activity, ReqMediaProjectionCallback cb) {
        targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
        callback = cb;

        // The reuse path needs the policy on and a cached intent; projectionManager was set by an
        // earlier request.
        if (canRequestProjection()) {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            try {
                // The cached intent is cloned so the stored copy stays unchanged for later reuse.
                mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) permissionIntent.clone());
                if (mediaProjection != null) {
                    // the permission request dialog does not need to be displayed...
                    callback.onSuccess(screenWidth, screenHeight, mediaProjection);
                    return;
                } else {
                    // A null projection falls through to the consent screen below.
                    CaptureLog.error("MpUtils", "[Error] can not get projection");
                }
            } catch (Exception e) {
                CaptureLog.error("MpUtils", e.toString());
                // Reports the permission exception and does not fall back to the dialog.
                callback.onError(GameRecordStateCode.GAME_RECORD_CODE_ASYNC_CAPTURE_SCREEN_PERMISSION_EXCEPTION, e.toString());
                return;
            }
        }
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // 发起录屏申请, 将跳转到一个系统 Activity
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), ++REQUEST_CODE);
    }

    private static boolean canRequestProjection() {
        return newPermissionPolicy && (permissionIntent != null);
    }

    public static void enableNewPermissionPolicy(boolean enable) {
        newPermissionPolicy = enable;
    }

    /**
     * call in Activity.onActivityResult.
     *
     * @param activity    on which to request permissions.
     * @param requestCode 为申请录屏权限时传入的值，需与之相等
     * @param resultCode  录屏权限申请结果，必须等于 `Activity.RESULT_OK`
     * @param intent      录屏权限鉴权 Intent。{@code MediaProjectionManager.getMediaProjection}
     * @return 错误码
     */
    public static int onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        CaptureLog.info( "MpUtils", "onActivityResult. requestCode: " + requestCode + " resultCode: " + resultCode);

        // Returns -3 for a request code other than the latest, without calling the callback; -2
        // when consent is refused; 0 otherwise.
        if (requestCode != REQUEST_CODE) {
            CaptureLog.error("MpUtils", "REQUEST CODE NOT EQUAL " + requestCode + " != " + REQUEST_CODE);
            return -3;
        }

        if (Activity.RESULT_OK != resultCode) {
            CaptureLog.error("MpUtils", "notify ERROR_PERMISSION_REJECT.");
            callback.onError(GameRecordStateCode.GAME_RECORD_CODE_ASYNC_CAPTURE_SCREEN_PERMISSION_FAILED, "ERROR_PERMISSION_REJECT");
            // Dropping the cache makes the next request show the consent screen.
            permissionIntent = null;
            return -2;
        }

        if (newPermissionPolicy) {
            permissionIntent = (Intent) intent.clone();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system bars, giving the full display size in pixels.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Target SDK Version > 28 需要弹出前台服务通知。
        if (targetSdkVersion > 28 && Build.VERSION.SDK_INT > 27) {
            Intent serviceIntent = new Intent(activity, ScreenCaptureService.class);
            activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // onStartCommand reads these extras; the bind above needs only the component.
            serviceIntent.putExtra("code", resultCode);
            serviceIntent.putExtra("data", intent);

            activity.startForegroundService(serviceIntent);
            // wait call back to startCaptureOnGetProjection().
        } else {
            // Older targets or systems build the projection here and report success at once.
            projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
            callback.onSuccess(screenWidth, screenHeight, mediaProjection);
        }
        return 0;
    }

    /**
     * Needs captureService to be bound; it reports whatever projection the service holds at that
     * moment.
     */
    public static void startCaptureOnGetProjection() {
        CaptureLog.info("MpUtils","start capture on get projection");
        mediaProjection = captureService.getMediaProjection();
        callback.onSuccess(screenWidth, screenHeight, mediaProjection);
    }
}
