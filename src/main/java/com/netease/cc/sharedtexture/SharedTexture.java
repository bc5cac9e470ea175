/*
 * Links a HardwareBuffer to a GL texture through a native call, loading the native library when
 * the class is first used. attachToTexture must run on a thread whose GL context owns the texture.
 */
package com.netease.cc.sharedtexture;

import android.hardware.HardwareBuffer;
import android.opengl.GLES20;

/**
 * A GPU buffer that a GL texture shows. libshared-texture binds the HardwareBuffer's memory to
 * the texture, so the texture shows whatever the buffer holds at each draw.
 */
public class SharedTexture {
    private final HardwareBuffer buffer;

    public SharedTexture(HardwareBuffer buffer) {
        this.buffer = buffer;
    }

    public void attachToTexture(int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Linear filtering is set while the texture is bound, before the native call attaches the
        // buffer's memory.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        nBindTexture(buffer, textureId);
        // Unbinding afterwards leaves the caller's GL_TEXTURE_2D binding at 0 rather than this
        // texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private native void nBindTexture(final HardwareBuffer buffer, final int textureId);

    static {
        // Runs once when the class loads. A missing library throws UnsatisfiedLinkError there.
        System.loadLibrary("shared-texture");
    }
}
