/*
 * Draws a game-supplied OpenGL texture, whose id comes from RecordConfig, through a
 * TextureRenderer with an identity transform. The constructor configures RenderContext from the
 * config's three framebuffer values. setup creates the renderer, so it must run before render;
 * stop does nothing.
 */
package com.netease.cc.capture.video;

import android.os.Handler;

import com.netease.cc.RecordConfig;
import com.netease.cc.error.CaptureInitException;
import com.netease.cc.utils.CaptureLog;
import com.netease.cc.utils.gl.FrameRenderer;
import com.netease.cc.utils.gl.RenderContext;
import com.netease.cc.utils.gl.TextureRenderer;

import lombok.SneakyThrows;

public class GameTextureCapture implements VideoCapture {
    //GL transform matrix
    private float[] transformMatrix =  {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };

    private RecordConfig config = null;
    private FrameRenderer capturer = null;

    private  int sourceId = -1;

    public GameTextureCapture(RecordConfig config){
        this.config  = config;
        this.sourceId = this.config.getTextureId();

        Object[] frameBufferSize = this.config.getFrameBufferInfo();

        RenderContext.configure((int)frameBufferSize[0],(int)frameBufferSize[1],(int)frameBufferSize[2]);
    }

    @Override
    public  int stop(){
        return 0;
    }

    @Override
    public int setup(Handler handler, int x, int y, int width, int height) {
        capturer = new TextureRenderer(x,y,width,height);
        return 0;
    }

    @Override
    @SneakyThrows
    public int start() {
        // -1 means the config gave no texture; SneakyThrows lets the checked CaptureInitException
        // leave start undeclared.
        if(sourceId == -1){
            throw new CaptureInitException(-304);
        }
        CaptureLog.info("GameTexture","GameTextureCapture Start OK");
        return 0;
    }

    @Override
    public int render(){
        capturer.draw(sourceId,transformMatrix);
        return 0;
    }

}
