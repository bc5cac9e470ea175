/*
 * Wraps a native object, created for a given width and height, that takes RGBA pixel data from
 * Java and exposes it as a hardware buffer object. Each public method passes the stored native
 * handle to a JNI method in the "shared-texture" library.
 */
package com.netease.cc.ccvkimage;

import android.util.Log;

import java.nio.ByteBuffer;

public class CCHBuffer {
    public CCHBuffer(int width, int height) {
        nativeHandle = nCreate(width, height);
        Log.i("CCHBuffer", String.format("Create CCHBuffer %d", nativeHandle));
    }

    public Object GetHardwareBuffer() {
        return nGetHardwareBuffer(nativeHandle);
    }

    public int PushRGBA(final ByteBuffer buffer, final int bufSize) {
        return nPushRGBABuffer(nativeHandle, buffer, bufSize);
    }

    public int PushRGBA(final byte[] buffer, final int bufSize) {
        return nPushRGBA(nativeHandle, buffer, bufSize);
    }

    /**
     * Destroys the native object once and then zeroes the handle, so a second call does nothing.
     */
    public void Release() {
        if (nativeHandle != 0) {
            nDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    private native long nCreate(final int width, final int height);

    private native void nDestroy(final long nativeHandle);

    private native Object nGetHardwareBuffer(final long nativeHandle);

    private native int nPushRGBABuffer(final long nativeHandle, final ByteBuffer buffer, final int bufSize);

    private native int nPushRGBA(final long nativeHandle, final byte[] buffer, final int bufSize);

    static {
        // Loads the native library when the class is initialised, before any native method can be
        // called.
        System.loadLibrary("shared-texture");
    }

    private long nativeHandle = 0;
}
