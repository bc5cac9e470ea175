package com.netease.Player;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.netease.l10.cc.CCWrapperBackGroundV3;

/**
 * Shows a V3 background player: a GLES 3 GLSurfaceView behind the activity's content, drawn by a
 * VideoRenderV3 at about 30 frames a second.
 */
public class VideoFrameUtilsV3 {
    GLSurfaceView m_SurfaceView;
    VideoRenderV3 m_Render;

    public void Start(Activity activity, CCWrapperBackGroundV3 player) {
        m_SurfaceView = new GLSurfaceView(activity);
        m_SurfaceView.setEGLContextClientVersion(3);
        m_Render = new VideoRenderV3(true, player, this, null);
        m_SurfaceView.setRenderer(m_Render);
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
        view.post(() -> ((ViewGroup) view.getParent()).removeView(view));
    }
}
