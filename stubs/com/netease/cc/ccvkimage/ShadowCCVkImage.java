// Stand-in for CCVkImage's native wrapper of a Vulkan image (libshared-texture, not to be had
// here): a Robolectric shadow keeping the image handle and size, with a HardwareBuffer of that size.
package com.netease.cc.ccvkimage;

import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CCVkImage.class)
public class ShadowCCVkImage {
    private long vkHandle;
    private int width;
    private int height;

    @Implementation
    protected long nCreate(long vkHandle, int width, int height) {
        this.vkHandle = vkHandle;
        this.width = width;
        this.height = height;
        return vkHandle == 0 ? 0 : System.identityHashCode(this) | 1L;
    }

    @Implementation
    protected void nDestroy(long nativeHandle) {
        vkHandle = 0;
    }

    @Implementation
    protected Object nGetHardwareBuffer(long nativeHandle) {
        return HardwareBuffer.create(width, height, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    @Implementation
    protected long nGetVkImage(long nativeHandle) {
        return vkHandle;
    }
}
