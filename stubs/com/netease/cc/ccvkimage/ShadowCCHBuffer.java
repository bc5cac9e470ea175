// Stand-in for CCHBuffer's native GPU buffer (libshared-texture, not to be had here): a
// Robolectric shadow holding the RGBA pixels pushed into it, with the one HardwareBuffer of its
// size that they stand in.
package com.netease.cc.ccvkimage;

import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(CCHBuffer.class)
public class ShadowCCHBuffer {
    private static long handles;
    public int width;
    public int height;
    public byte[] pixels;
    private HardwareBuffer hardwareBuffer;

    @Implementation
    protected long nCreate(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new byte[width * height * 4];
        hardwareBuffer = HardwareBuffer.create(width, height, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
        synchronized (ShadowCCHBuffer.class) {
            return ++handles;
        }
    }

    @Implementation
    protected void nDestroy(long nativeHandle) {
        pixels = null;
    }

    @Implementation
    protected Object nGetHardwareBuffer(long nativeHandle) {
        return hardwareBuffer;
    }

    @Implementation
    protected int nPushRGBABuffer(long nativeHandle, ByteBuffer buffer, int bufSize) {
        if (pixels == null) {
            return -1;
        }
        ByteBuffer source = buffer.duplicate();
        source.position(0);
        source.get(pixels, 0, Math.min(bufSize, pixels.length));
        return 0;
    }

    @Implementation
    protected int nPushRGBA(long nativeHandle, byte[] buffer, int bufSize) {
        if (pixels == null) {
            return -1;
        }
        System.arraycopy(buffer, 0, pixels, 0, Math.min(bufSize, pixels.length));
        return 0;
    }
}
