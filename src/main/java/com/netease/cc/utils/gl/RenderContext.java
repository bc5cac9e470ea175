/*
 * Holds process-wide flip and rotation settings that each FrameRenderer copies at construction;
 * the fields are volatile so that a renderer built on another thread, such as the GL thread, sees
 * the latest configure() call.
 */
package com.netease.cc.utils.gl;

/** How the next frame renderers turn the captured picture: flips (0 or 1) and rotation (degrees). */
public class RenderContext {
    static volatile int flipH;
    static volatile int flipV;
    static volatile int rotate;

    public static void configure(int flipHorizontal, int flipVertical, int rotateDegrees) {
        flipH = flipHorizontal;
        flipV = flipVertical;
        rotate = rotateDegrees;
    }
}
