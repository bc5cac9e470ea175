/*
 * Its Start overloads rather than overrides the parent's, since the parameter type differs. It
 * sets m_RenderV3 and leaves m_Render null, so Destroy is overridden to tear down m_RenderV3.
 */
package com.netease.Player;

import android.app.Activity;

import com.netease.l10.cc.CCWrapperBackGroundV3;

/** Shows a V3 background player, drawn by a VideoRenderV3 at about 30 frames a second. */
public class VideoFrameUtilsV3 extends VideoFrameUtils {
    VideoRenderV3 m_RenderV3;

    public void Start(Activity activity, CCWrapperBackGroundV3 player) {
        m_RenderV3 = new VideoRenderV3(true, player, this, null);
        show(activity, m_RenderV3);
    }

    @Override
    public void Destroy() {
        m_SurfaceView.queueEvent(m_RenderV3::Destory);
    }
}
