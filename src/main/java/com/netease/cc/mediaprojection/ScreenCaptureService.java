/*
 * Foreground service that turns a screen-capture consent result into a MediaProjection. The same
 * intent both binds and starts it. onStartCommand posts a foreground notification, builds the
 * projection from the "code" and "data" extras, and then calls the callback the bound client
 * registered through ServiceBinder. The notification comes from an optional static
 * NotificationFactory, with a default low-importance channel as the fallback.
 */
package com.netease.cc.mediaprojection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.netease.cc.utils.CaptureLog;

import java.util.Locale;
import java.util.Objects;

public class ScreenCaptureService  extends Service {
    private static NotificationFactory notificationFactory;
    /**
     * Stays null until onStartCommand runs with a non-null intent; clients read it through
     * getMediaProjection.
     */
    private MediaProjection mediaProjection = null;

    /* The class that is given to the client. It allows clients to access the service object.*/
    public class ServiceBinder extends Binder {
        public ScreenCaptureService getService() {
            return ScreenCaptureService.this;
        }
    }

    private final IBinder binder = new ScreenCaptureService.ServiceBinder();
    /**
     * On Android O and later, sets the "notification_id" channel and creates it with low
     * importance, since a notification must have a channel there. The built notification then gets
     * only the sound default.
     */
    public static Notification buildNotification(Context context,
                                                 Notification.Builder notificationBuilder,
                                                 Class<?> extraClass) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("notification_id");
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notifyManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel =
                    new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_LOW);
            notifyManager.createNotificationChannel(channel);
        }
        Notification notify = notificationBuilder.build();
        notify.defaults = Notification.DEFAULT_SOUND;
        return notify;
    }

    private void startForegroundNotification() {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());

        Notification notification = null;
        // If no factory is set, or it returns null, the default notification below is used.
        if (notificationFactory != null) {
            notification = notificationFactory.buildNotification(this, builder);
        }

        if (notification == null) {
            notification = ScreenCaptureService.buildNotification(this, builder, null);
        }

        // Called before the projection is built in onStartCommand, because the platform expects
        // the service to be in the foreground while a projection is created.
        startForeground(156, notification);
    }

    public interface CaptureCallback {
        void onCaptureStarted();
    }

    private ScreenCaptureService.CaptureCallback callback = null;
    /**
     * Set by the client when it connects; if that happens after onStartCommand, no
     * onCaptureStarted call follows for that start.
     */
    public void setCallback(ScreenCaptureService.CaptureCallback cb) {
        callback = cb;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        CaptureLog.info("ScreenCaptureService", "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        CaptureLog.info("ScreenCaptureService", "onCreate()：Called by the system when the service is first created");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        CaptureLog.info("ScreenCaptureService", "MyService onDestroy()：Called by the system to notify a Service that it is no longer used and is being removed. ");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CaptureLog.info("ScreenCaptureService", "MyService onUnbind()：Called when all clients have disconnected from a particular interface published by the service.");
        return super.onUnbind(intent);
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CaptureLog.info("ScreenCaptureService", String.format(Locale.getDefault(),
                "onStartCommand(): intent=%s, flags=%d, startId=%d, callback=%s", intent, flags, startId, callback));

        // With no intent there is no consent data, so only this start request is stopped.
        if (intent == null) {
            CaptureLog.info("ScreenCaptureService", "intent is null, stopSelf()");
            stopSelf(startId);
        } else {
            startForegroundNotification();

            int resultCode = intent.getIntExtra("code", -1);
            Intent permissionIntent = intent.getParcelableExtra("data");
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Throws if the "data" extra is missing rather than passing null on; a missing "code"
            // becomes -1.
            mediaProjection = manager.getMediaProjection(resultCode, Objects.requireNonNull(permissionIntent));

            super.onStartCommand(intent, flags, startId);
            if (callback != null) {
                callback.onCaptureStarted();
            }
        }
        // The system will not recreate the service after killing it unless start requests are
        // pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Lets the host app supply its own foreground notification; returning null selects the
     * default.
     */
    public interface NotificationFactory {
        Notification buildNotification(Context context, Notification.Builder notificationBuilder);
    }
}
