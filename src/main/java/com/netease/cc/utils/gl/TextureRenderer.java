/*
 * Always selects the GL_TEXTURE_2D target with the plain sampler2D shader.
 */
package com.netease.cc.utils.gl;

/** Draws a game's 2D texture. */
public class TextureRenderer extends FrameRenderer {
    public TextureRenderer(int x, int y, int width, int height) {
        super(x, y, width, height, false);
    }
}
