/*
 * Captures the screen by mirroring a MediaProjection into a VirtualDisplay whose output surface
 * feeds a SurfaceTexture, then draws the latest frame through a SurfaceRenderer. start builds the
 * SurfaceTexture and display, and setup binds the frame listener and a texture. render attaches
 * the SurfaceTexture to the GL context, latches pending frames, draws and detaches again. start
 * must precede setup, since setup uses the SurfaceTexture that start creates.
 */
package com.netease.cc.capture.video;

import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.netease.cc.RecordConfig;
import com.netease.cc.error.CaptureInitException;
import com.netease.cc.utils.CaptureLog;
import com.netease.cc.utils.gl.EglContext;
import com.netease.cc.utils.gl.FrameRenderer;
import com.netease.cc.utils.gl.RenderContext;
import com.netease.cc.utils.gl.SurfaceRenderer;

import lombok.SneakyThrows;

public class ScreenCapture implements VideoCapture,SurfaceTexture.OnFrameAvailableListener  {

    private RecordConfig config = null;
    private VirtualDisplay virtualDisplay = null;

    private SurfaceTexture surfaceTexture;
    private int textureId = -1;

    /**
     * Frames signalled but not yet latched: onFrameAvailable increments it and render drains it.
     */
    private int pendingFrames = 0;
    private FrameRenderer capturer = null;

    private int width;
    private int height;

    //GL transform matrix
    private float[] transformMatrix = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };

    public ScreenCapture(RecordConfig config,int width,int height){
        this.config = config;
        this.width = width;
        this.height = height;

        RenderContext.configure(0,0,0);
    }

    @Override
    public int stop(){
        if(virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;

            CaptureLog.info("ScreenCapture", "ScreenCapture Stopped");
        }
        // start makes a new SurfaceTexture each time.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        return 0;
    }

    @Override
    public int setup(Handler  handler,int x ,int y ,int width ,int height){

        // Frame callbacks run on this handler's thread, so pendingFrames needs no lock when that
        // is also the thread calling render.
        surfaceTexture.setOnFrameAvailableListener(this,handler);

        // The attach, update and detach below bind the SurfaceTexture to the new texture once and
        // latch any first frame; failures there are only logged.
        textureId = EglContext.createTexture();
        try {
            surfaceTexture.attachToGLContext(textureId);
            CaptureLog.info("ScreenCapture", "attachToGLContext success");
        }catch (Exception e){
            CaptureLog.error("ScreenCapture","attachToGLContext " + e.toString());
        }

        surfaceTexture.updateTexImage();

        try{
            surfaceTexture.detachFromGLContext();
            CaptureLog.info("ScreenCapture", "detachFromGLContext success");
        }catch (Exception e){
            CaptureLog.error("ScreenCapture","detachFromGLContext " + e.toString());
        }

        capturer = new SurfaceRenderer(x,y,width,height,false);
        return 0;
    }

    @Override
    @SneakyThrows
    public int start(){

       try{

           surfaceTexture =  new SurfaceTexture(EglContext.createTexture());

           // The virtual display renders into the surface at this size, so buffers match the
           // recorded width and height.
           surfaceTexture.setDefaultBufferSize(width,height);

           if (config.getMediaProjection() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               // From API 34 the projection makes no virtual display until a callback is registered.
               config.getMediaProjection().registerCallback(new MediaProjection.Callback() {}, null);
               // Without a projection, or below API 21, no display is created and the
               // SurfaceTexture receives no frames.
               virtualDisplay = config.getMediaProjection().createVirtualDisplay("screen", width, height, 1, 1, new Surface(surfaceTexture), null, null);
               virtualDisplay.resize(width,height,1);
           }

        }catch (Throwable t){
            // Any failure becomes CaptureInitException -302, thrown out of start unchecked via
            // SneakyThrows.
            CaptureLog.info("ScreenCapture","ScreenCapture Start Fail " + t.toString());
            throw new CaptureInitException(-302);
       }

        CaptureLog.info("ScreenCapture","ScreenCapture Start OK");
        return 0;
    }

    @Override
    public int render(){
        try {
            // updateTexImage needs the SurfaceTexture attached to the current GL context; each
            // call latches the newest buffer, so several pending frames collapse into one draw.
            surfaceTexture.attachToGLContext(textureId);

            while (pendingFrames> 0) {
                pendingFrames--;
                surfaceTexture.updateTexImage();
            }
        }catch (Exception e){
            e.printStackTrace();
            CaptureLog.error("ScreenCapture", "[Error] onFrameAvailable " + e.toString());
        }

        // If attaching or updating failed, drawing still goes ahead with whatever the texture last
        // held.
        surfaceTexture.getTransformMatrix(transformMatrix);

        capturer.draw(textureId, transformMatrix);

        try {
            surfaceTexture.detachFromGLContext();
        } catch (Exception e2) {
            CaptureLog.info("ScreenCapture","detachFromGLContext 1 " + e2.toString());
        }

        return 0;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        pendingFrames++;
    }

}
