/*
 * Small GL helpers that act on whatever context is current on the calling thread; with none
 * current the GL calls have no effect.
 */
package com.netease.cc.utils.gl;

import android.opengl.GLES20;

/** Helpers for the GL context current on the calling thread. */
public class EglContext {
    /** Readies the current context for texture uploads of any row width. */
    public static void init() {
        // Alignment 1 means rows are read with no padding, so widths whose row bytes are not a
        // multiple of 4 upload correctly.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    /** A new texture name; its target is given when it is first bound. */
    public static int createTexture() {
        int[] textures = new int[1];
        // The name belongs to the current context and any contexts sharing with it.
        GLES20.glGenTextures(1, textures, 0);
        return textures[0];
    }
}
