/*
 * Wraps one EGL window surface of a holder's context. Frames go through makeCurrent, drawing,
 * setPresentationTime and swapBuffers, repeated each frame, then release.
 */
package com.netease.cc.utils.gl;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/** A window surface of a holder's context on an Android Surface, such as an encoder's input. */
public class EglRenderer {
    private final EglContextHolder holder;
    private final Surface surface;
    /**
     * True when this renderer owns the Surface and must release it too.
     */
    private final boolean releaseSurface;
    private EGLSurface eglSurface;

    public EglRenderer(EglContextHolder holder, Surface surface, boolean releaseSurface) {
        this.holder = holder;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        // Fails with IllegalStateException when EGL refuses the surface.
        eglSurface = EGL14.eglCreateWindowSurface(holder.display, holder.config, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("eglCreateWindowSurface failed");
        }
    }

    public void makeCurrent() {
        // The same surface is used for drawing and reading, on the calling thread.
        EGL14.eglMakeCurrent(holder.display, eglSurface, eglSurface, holder.context);
    }

    /** The time, in nanoseconds, the encoder gives the frame drawn next. */
    public void setPresentationTime(long nsecs) {
        // Must be called before swapBuffers for the frame it dates.
        EGLExt.eglPresentationTimeANDROID(holder.display, eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        // Posts the drawn frame to the Surface. false means EGL failed to post it.
        return EGL14.eglSwapBuffers(holder.display, eglSurface);
    }

    public void release() {
        EGL14.eglDestroySurface(holder.display, eglSurface);
        // Reset so the destroyed handle is not used by later calls.
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (releaseSurface) {
            surface.release();
        }
    }
}
