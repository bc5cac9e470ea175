/*
 * Start builds the renderer with this object as its owner, and show attaches the surface. Destroy
 * queues the renderer's teardown on the GL thread, and the renderer then calls
 * DestroyAllResFinish, which removes the view on the UI thread. Destroy needs Start to have run
 * first.
 */
package com.netease.Player;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.netease.l10.cc.CCWrapperBackGround;

/**
 * Shows a background player: a GLES 3 GLSurfaceView behind the activity's content, drawn by a
 * VideoRender.
 */
public class VideoFrameUtils {
    GLSurfaceView m_SurfaceView;
    VideoRender m_Render;

    public void Start(Activity activity, CCWrapperBackGround player) {
        m_Render = new VideoRender(true, player, this, null);
        show(activity, m_Render);
    }

    void show(Activity activity, GLSurfaceView.Renderer renderer) {
        m_SurfaceView = new GLSurfaceView(activity);
        // Must come before setRenderer, which GLSurfaceView enforces; it asks for an OpenGL ES 3
        // context.
        m_SurfaceView.setEGLContextClientVersion(3);
        m_SurfaceView.setRenderer(renderer);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(m_SurfaceView, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Stops the player and frees the GL objects on the render thread; the view goes after. */
    public void Destroy() {
        m_SurfaceView.queueEvent(m_Render::Destory);
    }

    /** Called by the renderer once its GL objects are freed. */
    public void DestroyAllResFinish() {
        final GLSurfaceView view = m_SurfaceView;
        // post runs the removal on the UI thread, as changes to the view hierarchy require.
        view.post(() -> ((ViewGroup) view.getParent()).removeView(view));
    }
}
