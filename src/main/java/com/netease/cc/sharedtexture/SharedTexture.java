package com.netease.cc.sharedtexture;

import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GPU buffer that a GL texture shows. Java has no call that binds a HardwareBuffer's memory to
 * a texture, so the texture takes the buffer's pixels when attached.
 */
public class SharedTexture {
    private final HardwareBuffer buffer;

    public SharedTexture(HardwareBuffer buffer) {
        this.buffer = buffer;
    }

    public void attachToTexture(int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        Bitmap pixels = Bitmap.wrapHardwareBuffer(buffer, null);
        if (pixels != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pixels.copy(Bitmap.Config.ARGB_8888, false), 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
