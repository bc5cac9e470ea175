/*
 * Runs video capture and encoding on its own HandlerThread at a fixed frame rate. The constructor
 * picks a VideoCapture by type and builds an encoder through EncoderFactory. start posts message
 * 0, which starts the capture and the encoder, sets the capture up and begins a render loop on
 * message 1. Each tick clears the viewport, lets the capture draw and asks the encoder to process
 * the frame. Message 3 from flush requests a key frame, and message 2 from stop tears both down
 * and quits the looper.
 */
package com.netease.cc.capture.video;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.netease.cc.CaptureListener;
import com.netease.cc.Constants;
import com.netease.cc.RecordConfig;
import com.netease.cc.encoder.EncoderFactory;
import com.netease.cc.encoder.video.VideoEncoder;
import com.netease.cc.utils.CaptureLog;

public class VideoTicker {
    private HandlerThread thread = null;
    private VideoHandler handler = null;

    private RecordConfig config = null;

    private VideoEncoder videoEncoder = null;

    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private int bitRate;
    private int frameRate;
    private int keyFrameInterval;

    private VideoCapture capture = null;

    public VideoTicker(CaptureListener listener, RecordConfig config, int type, int x, int y, int width, int height, int frameRate, int bitRate, int keyFrameInterval) throws Exception {
        this.config = config;

        this.offsetX = x;
        this.offsetY = y;
        this.width = width;
        this.height = height;

        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.keyFrameInterval = keyFrameInterval;

        capture = createCapture(config,type,width,height);
        videoEncoder = EncoderFactory.createVideoEncoder(listener,config);
    }

    private VideoCapture createCapture(RecordConfig config, int type, int width, int height) throws Exception {
        VideoCapture capture = null;

        // Any type other than these three makes the constructor throw.
        switch (type){
            case Constants.VIDEO_FROM_GAME_TEXTURE:
                capture = new GameTextureCapture(config);
                break;
            case Constants.VIDEO_FROM_SCREEN:
                capture = new ScreenCapture(config,width,height);
                break;
            case Constants.VIDEO_FROM_VULKAN:
                capture = new SharedTextureCapture(config);
                break;
            default:
                throw new Exception("Invalid Video Capture");
        }
        return capture;
    }

    public int flush() {

        if(handler != null) {
            // Key frames are requested on the handler thread, in order with frame ticks; before
            // start or after stop this does nothing.
            handler.obtainMessage(3).sendToTarget();
        }
        return 0;
    }

    public int start(){

        // Stopping any running thread first means a restart leaves only one render loop.
        stop();

        CaptureLog.info("VideoTicker","[VideoTicker] Req Start");

        thread = new HandlerThread("VideoTicker");
        thread.start();
        handler = new VideoHandler(thread.getLooper());
        handler.obtainMessage(0).sendToTarget();

        return 0;
    }

    public int stop(){
        CaptureLog.info("VideoTicker","[VideoTicker] Req Stop");

        if(handler != null) {

            handler.obtainMessage(2).sendToTarget();

            try {
                // Waits at most three seconds for message 2 to be handled and the looper to quit;
                // after a timeout the method still returns 0.
                thread.join(3000);
                CaptureLog.info("VideoTicker","[VideoTicker] Stop Success");
            }catch (InterruptedException e){
                CaptureLog.error("VideoTicker"," Video Ticker Stop Exception " + e.toString());
            }
            handler = null;
        }
        return 0;
    }

    private class VideoHandler extends Handler{

        /**
         * Replaced by 1000 / frameRate once initCapture runs: 30 fps gives 33 ms and 60 fps gives
         * 16 ms, truncated.
         */
        private int frameIntervalMs = 30;

        VideoHandler(Looper looper){
            super(looper);
        }
        private void renderFrame(){
            // handler is the outer field that stop sets to null, so a tick running after that
            // schedules nothing.
            if(handler != null) {
                // Removing first keeps at most one pending tick, and scheduling before drawing
                // counts the interval from the start of this frame rather than its end.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, frameIntervalMs);

                //set default RGBA viewport
                GLES20.glViewport(0,0,width,height);
                GLES20.glClearColor(1.0f,0.0f,0.0f,0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                capture.render();

                videoEncoder.processFrame();
            }
        }

        private void initCapture() {
            CaptureLog.info("VideoTicker","[VideoTicker] Thread Start， Start Video Capture And Encode");

            try {

                // capture.start runs before setup, which ScreenCapture needs because setup uses
                // the SurfaceTexture that start creates.
                capture.start();

                videoEncoder.start(width, height, frameRate, bitRate, keyFrameInterval);

                capture.setup(this, offsetX, offsetY, width, height);

                // A frameRate of 0 throws ArithmeticException here; it is caught below, so no tick
                // is ever scheduled.
                frameIntervalMs = 1000 / frameRate;

                handler.obtainMessage(1).sendToTarget();

            } catch (Throwable e) {
                // Failures are only logged: the listener gets no error and no frame tick is
                // posted.
                CaptureLog.error("VideoTicker", "Video Capture Start Fail " + e.toString());
            }
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch (what) {
                case 0:
                    initCapture();
                    break;
                case 1:
                    renderFrame();
                    break;
                case 2:
                    // Clearing the queue first keeps any pending tick from rendering after the
                    // capture and encoder stop.
                    removeCallbacksAndMessages(null);

                    capture.stop();
                    videoEncoder.stop();

                    thread.quitSafely();

                    CaptureLog.info("VideoTicker","[VideoTicker] Thread Quit, Stop Video Capture And Encode");
                    break;
                case 3:
                    videoEncoder.requestKeyFrame();
                    break;
                default:
                    break;
            }
        }
    }

}
