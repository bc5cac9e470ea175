/*
 * Hardware H.264 encoder fed from an EGL surface rather than input buffers. start builds an EGL
 * context shared with the config's context and configures a CBR AVC MediaCodec in callback mode.
 * It then wraps the codec's input surface in an EglRenderer and makes it current on the calling
 * thread. Each processFrame queues a capture time and swaps the current GL frame into the codec.
 * onOutputBufferAvailable pairs each output with the oldest queued time, sending the first or
 * config output to listener.onSpsPPs and the rest to onVideoEncoded. stop releases codec, surface,
 * renderer and context and re-arms the SPS/PPS wait, so start can rebuild everything.
 */
package com.netease.cc.encoder.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.cc.CaptureListener;
import com.netease.cc.RecordConfig;
import com.netease.cc.utils.CaptureLog;
import com.netease.cc.utils.gl.EglContextHolder;
import com.netease.cc.utils.gl.EglRenderer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 视频编码器
 */
public class VideoEncoder extends MediaCodec.Callback {

    private String tag = "VEnc";

    private MediaCodec codec = null;
    private EglContextHolder sharedContext = null;
    private EglRenderer renderer = null;
    private Surface inputSurface = null;
    private CaptureListener listener = null;

    /**
     * While true, the next output buffer is handed to onSpsPPs whatever its flags; stop re-arms it
     * for the next session.
     */
    private boolean awaitingSpsPps = true;
    private boolean waitingForKeyFrame = false;
    /**
     * Capture times in microseconds, one per rendered frame, taken in order by output callbacks;
     * this assumes one output per frame, in order. The render thread adds and the codec's
     * callback thread removes, hence the synchronized list.
     */
    private List<Long> timestamps = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Last timestamp sent to the listener, in microseconds; it is the floor for the next frame's
     * correction.
     */
    private long lastPtsUs = 0;

    private RecordConfig config;

    /**
     * Set by requestKeyFrame and consumed by processFrame.
     */
    private boolean keyFrameRequested = false;

    public VideoEncoder(CaptureListener listener, RecordConfig config) {
        this.listener = listener;
        this.config = config;
    }

    /**
     * Does nothing while a codec exists. The key-frame interval goes to the codec as a float on
     * API 25 and later and as an int before that; in both cases a negative value becomes 1.
     */
    private void configureEncoder(int width, int height, int fps, int vbr, float ikf) throws IOException {
        if (codec == null) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            format.setInteger(MediaFormat.KEY_BIT_RATE, vbr);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, ikf >= 0 ? ikf : 1);
            } else {
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int) ikf < 0 ? 1 : (int) ikf);
            }

            CaptureLog.info(tag, String.format(Locale.US, "Width-%d Height-%d Fps-%d Vbr-%d", width, height, fps, vbr));
            CaptureLog.info(tag, "Keyframe interval " + ikf);
            CaptureLog.info(tag, "Video Format " + format);

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // Registering the callback before configure puts the codec in asynchronous mode, so
            // outputs arrive through onOutputBufferAvailable on the codec's thread instead of
            // being dequeued.
            codec.setCallback(this);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // get the surface.
            inputSurface = codec.createInputSurface();
            // Started only after createInputSurface, which MediaCodec allows only between
            // configure and start.
            codec.start();
        }
    }

    /**
     * Any Throwable is logged and 0 is always returned. Clearing timestamps drops the capture
     * times of frames never output, so a restarted encoder does not pair new outputs with them.
     */
    public int stop() {
        try {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    CaptureLog.error("[CCR]", "catch IllegalStateException when stop encoder.");
                    e.printStackTrace();
                }

                codec.release();
                codec = null;
            }
            awaitingSpsPps = true;
            timestamps.clear();

            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            if (sharedContext != null) {
                sharedContext.release();
                sharedContext = null;
            }
            CaptureLog.info(tag, "Video Encoder Stopped");
        } catch (Throwable e) {
            CaptureLog.error(tag, "Audio Encoder Stop Exception:" + e.toString());
        }

        return 0;
    }

    /**
     * Order matters: the EGL context must exist before the renderer, and the renderer needs the
     * input surface made by configureEncoder. Any exception returns -1 and leaves whatever was
     * built for stop to release.
     */
    public int start(int width, int height, int fps, int vbr, int ikf) {
        int ret = 0;
        try {
            sharedContext = new EglContextHolder(config.getSharedContext(), 1);
            CaptureLog.info(tag, "VideoEncoder start. shared context " + config.getSharedContext());
            configureEncoder(width, height, fps, vbr, ikf);
            renderer = new EglRenderer(sharedContext, inputSurface, true);
            startRendering();
        } catch (Exception e) {
            ret = -1;
            CaptureLog.info(tag, "VideoEncoder start exception " + e.toString());
        }
        return ret;
    }

    /**
     * Does not queue a timestamp when no renderer exists. Example: 2,033,000,000 ns since the
     * start time is queued as 2,033,000 µs, and the same nanosecond value becomes the frame's
     * presentation time.
     */
    public void processFrame() {
        if (renderer != null) {
            // 渲染帧
            long ts = SystemClock.elapsedRealtimeNanos() - listener.getStartTime();
            // 将时间戳添加到列表，以便我们可以在获得相应的输出帧时回收时间戳
            timestamps.add(ts / 1000L);

            // EGL takes nanoseconds; the encoder reports this time back as
            // info.presentationTimeUs.
            renderer.setPresentationTime(ts);
            // Submits the drawn frame to the codec's input surface.
            renderer.swapBuffers();
        }

        // A key frame is requested only here, so requestKeyFrame takes effect on the next call
        // that has a running codec.
        if (keyFrameRequested && codec != null) {
            Bundle msg = new Bundle();
            msg.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(msg);
            // Cleared only after setParameters, so each request leads to one sync-frame request.
            keyFrameRequested = false;
            CaptureLog.info(tag, "[KeyFrame] Req Key Frame");
        }
    }

    public void startRendering() {
        // makeCurrent binds the EGL context to the calling thread, so processFrame must run on
        // that same thread.
        renderer.makeCurrent();
    }

    // 请求下一个编码的帧是关键帧。
    public void requestKeyFrame() {
        // 在下一次processFrame中生效
        keyFrameRequested = true;
    }

    /**
     * Input comes from the surface, so input buffers are not handled here.
     */
    @Override
    public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
        boolean keyFrame = false;
        ByteBuffer buffer = codec.getOutputBuffer(index);
        // The first output after start is taken as SPS/PPS even when it lacks the CODEC_CONFIG
        // flag.
        if (awaitingSpsPps || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            awaitingSpsPps = false;
            listener.onSpsPPs(buffer, info.offset, info.size);
        } else {
            // The oldest queued capture time is paired with this output; when the queue is empty,
            // the codec's own timestamp is used.
            long pts = info.presentationTimeUs, // 编码器提供的时间戳
                    gpts = !this.timestamps.isEmpty() ? this.timestamps.remove(0) : pts; // 真实的平台相关时间戳

            // Correct gpts in the event of timestamp inconsistency.
            gpts = gpts < lastPtsUs ? lastPtsUs + 1000 : gpts;
            // Example: lastPtsUs is 1,000,000, the popped time is 1,033,000 and the codec pts is
            // 1,020,000. The line above keeps 1,033,000 because it is not below the floor, and
            // since pts is smaller, this line gives 1,001,000.
            gpts = pts < gpts ? lastPtsUs + 1000 : gpts;
            this.lastPtsUs = gpts;
            keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            if (waitingForKeyFrame && keyFrame) {
                waitingForKeyFrame = false;
                CaptureLog.info(tag, "Get Key Frame " + pts + " " + gpts);
            }
            // The buffer is released right after this returns, so the listener must finish with it
            // before returning; gpts stays in microseconds.
            listener.onVideoEncoded(index, info, buffer, gpts);
        }
        // false: the output is returned to the codec, not rendered.
        codec.releaseOutputBuffer(index, false);
    }

    @Override
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {

    }

    @Override
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

    }
}
