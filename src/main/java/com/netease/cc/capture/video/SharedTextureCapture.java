/*
 * Draws frames from a shared hardware buffer attached to a GL texture, using an identity
 * transform. setup initialises the EGL context, wraps the first buffer source the config provides,
 * binds it to a new texture and creates the renderer; render then draws that texture each frame.
 * start and stop do nothing.
 */
package com.netease.cc.capture.video;

import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Handler;

import com.netease.cc.RecordConfig;
import com.netease.cc.sharedtexture.SharedTexture;
import com.netease.cc.utils.gl.EglContext;
import com.netease.cc.utils.gl.FrameRenderer;
import com.netease.cc.utils.gl.RenderContext;
import com.netease.cc.utils.gl.SurfaceRenderer;

public class SharedTextureCapture implements VideoCapture {

    private RecordConfig config = null;
    private FrameRenderer renderer = null;

    private int textureId = -1;
    private SharedTexture sharedTexture = null;

    public SharedTextureCapture(RecordConfig config){
        this.config = config;

        RenderContext.configure(0,1,0);
    }

    @Override
    public int stop() {
        return 0;
    }

    @Override
    public int setup(Handler handler, int x, int y, int width, int height) {
        EglContext.init();

        // Sources are tried in order: primary, secondary, then a raw shared buffer, each only on
        // API 26 or later; setup needs one of them to succeed before attachToTexture.
        if(config.getPrimaryBufferSource() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sharedTexture = new SharedTexture((HardwareBuffer)config.getPrimaryBufferSource().GetHardwareBuffer());
        }else if(config.getSecondaryBufferSource() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sharedTexture = new SharedTexture((HardwareBuffer) config.getSecondaryBufferSource().GetHardwareBuffer());
        }else if(config.getSharedBuffer() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sharedTexture = new SharedTexture(config.getSharedBuffer());
        }

        textureId = EglContext.createTexture();

        sharedTexture.attachToTexture(textureId);

        renderer = new SurfaceRenderer(x,y,width,height,true);

        return 0;
    }

    @Override
    public int start() {
        return 0;
    }

    @Override
    public int render() {
        renderer.draw(textureId, transformMatrix);
        return 0;
    }

    //GL transform matrix
    private float[] transformMatrix =  {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };
}
