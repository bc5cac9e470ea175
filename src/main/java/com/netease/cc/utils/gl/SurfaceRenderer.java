/*
 * Inverts texture2D into FrameRenderer's external flag, so it picks the OES target and shader
 * unless texture2D is true.
 */
package com.netease.cc.utils.gl;

/**
 * Draws a captured surface's texture: external (a SurfaceTexture's) unless texture2D, as for a
 * shared texture.
 */
public class SurfaceRenderer extends FrameRenderer {
    public SurfaceRenderer(int x, int y, int width, int height, boolean texture2D) {
        super(x, y, width, height, !texture2D);
    }
}
