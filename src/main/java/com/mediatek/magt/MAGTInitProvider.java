/*
 * Content provider used only for its onCreate, which the platform runs at process start before
 * Application.onCreate. onCreate makes sure the shared SystemInit exists, stamps it with this
 * package's name, and may bind the local service; the query and change methods answer nothing.
 */
package com.mediatek.magt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * Started with the app: holds the init data every MAGTService client sends, with this package's
 * name, and binds LocalMAGTService as the local loop when the native debug mode selects it
 * (bit 1). It serves no data.
 */
public class MAGTInitProvider extends ContentProvider {
    public static SystemInit MAGTInitData;
    public static byte[] verifyPubKey;
    public static MAGTService activeService;
    public static int activeCode;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // An instance set up before this runs is kept, so its other fields survive; only
        // packageName is overwritten.
        if (MAGTInitData == null) {
            MAGTInitData = new SystemInit();
        }
        MAGTInitData.packageName = context.getPackageName();
        if ((MAGTService.nativeGetDebugMode() & 2) == 2) {
            // BIND_AUTO_CREATE starts LocalMAGTService if it isn't running; the connection object
            // comes from MAGTService.
            MAGTService.LocalLoop = true;
            context.bindService(new Intent(context, LocalMAGTService.class), MAGTService.LocalLoopService, Context.BIND_AUTO_CREATE);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
