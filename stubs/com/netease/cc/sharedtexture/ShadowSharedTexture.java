// Stand-in for SharedTexture's natives in libshared-texture (not to be had here), which bind a
// HardwareBuffer's memory to a GL texture: a Robolectric shadow that keeps which texture shows
// which HardwareBuffer.
package com.netease.cc.sharedtexture;

import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SharedTexture.class)
public class ShadowSharedTexture {
    private static final Map<Integer, HardwareBuffer> shown = new ConcurrentHashMap<>();

    /** The HardwareBuffer that texture textureId shows, or null. */
    public static HardwareBuffer shownBy(int textureId) {
        return shown.get(textureId);
    }

    @Implementation
    protected void nBindTexture(HardwareBuffer buffer, int textureId) {
        shown.put(textureId, buffer);
    }
}
