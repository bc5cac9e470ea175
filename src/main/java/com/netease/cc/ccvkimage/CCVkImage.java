/*
 * Wraps a native object built from a Vulkan handle and a size, and gives Java access to its
 * hardware buffer and its image handle. A zero native handle marks a failed create or a released
 * object. In that case the getters log an error and return null or zero instead of calling native
 * code.
 */
package com.netease.cc.ccvkimage;

import android.util.Log;

import java.util.Locale;

public class CCVkImage {
    public CCVkImage(long vkHandle, int width, int height) {
        nativeHandle = nCreate(vkHandle, width, height);
        Log.i("CCVkImage", String.format(Locale.US, "New CCVkImage Native Handle-0x%x %s",
                nativeHandle, (0 == nativeHandle) ? "Error" : "Suc"));
    }

    public Object GetHardwareBuffer() {
        Object buffer = null;
        // The handle is zero when creation failed or after Release.
        if (0 == nativeHandle) {
            Log.e("CCVkImage", String.format(Locale.US, "Error GetHardwareBuffer NativeHandle-%d", nativeHandle));
        } else {
            buffer = nGetHardwareBuffer(nativeHandle);
        }
        return buffer;
    }

    public long GetVkImage() {
        long handle = 0;
        if (0 == nativeHandle) {
            Log.e("CCVkImage", String.format(Locale.US, "Error GetVkImage NativeHandle-%d", nativeHandle));
        } else {
            handle = nGetVkImage(nativeHandle);
        }
        return handle;
    }

    /**
     * Destroys the native object once and zeroes the handle, so repeated calls do nothing.
     */
    public void Release() {
        if (nativeHandle != 0) {
            nDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    public native long nCreate(final long vkHandle, final int width, final int height);

    public native void nDestroy(final long nativeHandle);

    public native Object nGetHardwareBuffer(final long nativeHandle);

    public native long nGetVkImage(final long nativeHandle);

    static {
        System.loadLibrary("shared-texture");
    }

    private long nativeHandle = 0;
}
