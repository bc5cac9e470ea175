/*
 * Bridges Java-side audio and video capture to the native RecordLib recorder. InitCapture builds
 * an AudioTicker and a VideoTicker, StartCapture and StopCapture drive them audio first, and
 * UnInitCapture stops and drops both so later calls report not-initialised. As the CaptureListener
 * passed to both tickers, it receives encoded output. The SPS/PPS buffer goes to RecordLib first
 * and opens the recording gate, after which audio frames are forwarded; video frames are forwarded
 * regardless of the gate, with microsecond times cut to milliseconds. getStartTime supplies one
 * lazily fixed clock base that listener users measure timestamps from.
 */
package com.netease.cc.capture;

import android.media.MediaCodec;
import android.os.SystemClock;

import com.netease.cc.CaptureListener;
import com.netease.cc.Constants.GameRecordStateCode;
import com.netease.cc.RecordConfig;
import com.netease.cc.capture.audio.AudioTicker;
import com.netease.cc.capture.video.VideoTicker;
import com.netease.cc.error.CaptureInitException;
import com.netease.cc.recordlib.RecordLib;
import com.netease.cc.utils.CaptureLog;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureMgr implements CaptureListener {

    /**
     * Overwritten by every constructor call, so GetInstance returns the most recently built
     * manager, or null before any exists.
     */
    static CaptureMgr instance;

    private RecordConfig config = null;
    private VideoTicker videoCapture = null;
    private AudioTicker audioCapture = null;
    /**
     * Zero means unset. The first getStartTime call fixes it, and UnInitCapture does not clear it,
     * so later sessions keep the same base.
     */
    private long startTime = 0;

    /**
     * Audio gate: set by the first SPS/PPS callback and cleared by UnInitCapture. Audio frames
     * that arrive while it is false are discarded.
     */
    private boolean recording = false;

    public CaptureMgr() {
        instance = this;
    }

    public static CaptureMgr GetInstance() {
        return instance;
    }

    // 请求下一个编码的帧是关键帧。
    public int ForceIDR() {
        CaptureLog.info("CaptureMgr", "[CaptureMgr] ForceIDR");
        // GAME_RECORD_CODE_NOT_INIT means InitCapture has not produced a video ticker.
        return videoCapture == null ? GameRecordStateCode.GAME_RECORD_CODE_NOT_INIT : videoCapture.flush();
    }

    /**
     * Returns 0 on success, a CaptureInitException's code, or -1 for any other video failure. An
     * audio ticker failure is only logged and leaves audioCapture unchanged (null on a first
     * init), so capture can continue video-only because StartCapture and StopCapture skip a null
     * audio ticker.
     */
    public int InitCapture(RecordConfig config,
                           int rcX, int rcY,
                           int width, int height,
                           int fps, int vbr, int ikf, int frc,
                           int audioSampleRate, int audioChannel, int audioBitDepth) {

        this.config = config;

        CaptureLog.info("CaptureMgr", "[CaptureMgr] Init Java Capture");
        try {
            audioCapture = new AudioTicker(this, audioSampleRate, audioChannel,
                    audioBitDepth, 131072);
        } catch (Throwable e) {
            CaptureLog.error("CaptureMgr", "Capture Init Error " + e.toString());
        }
        try {
            videoCapture = new VideoTicker(
                    this, config, config.getCaptureType(),
                    rcX, rcY,
                    width, height,
                    fps, vbr, ikf);
        } catch (CaptureInitException e) {
            CaptureLog.error("CaptureMgr", "Capture Init Error " + e.toString());
            return e.getErrorCode();
        } catch (Throwable e) {
            CaptureLog.error("CaptureMgr", "Capture Init Error " + e.toString());
            return -1;
        }

        CaptureLog.info("CaptureMgr", "[CaptureMgr] Init Java Capture OK");
        return 0;
    }

    public void OnAllStopped() {
        RecordLib.UnInitRecord();
    }

    public int StartCapture() {
        CaptureLog.info("CaptureMgr", "[CaptureMgr] Start Java Capture");
        // Returns GAME_RECORD_CODE_NOT_INIT before a successful init. Audio starts before video.
        if (videoCapture == null) {
            return GameRecordStateCode.GAME_RECORD_CODE_NOT_INIT;
        }
        if (audioCapture != null) {
            audioCapture.start();
        }
        videoCapture.start();
        return 0;
    }

    /**
     * Stops audio then video but keeps both tickers and the recording flag; UnInitCapture is the
     * call that also drops them.
     */
    public int StopCapture() {
        CaptureLog.info("CaptureMgr", "[CaptureMgr] Stop Java Capture");
        if (videoCapture == null) {
            return GameRecordStateCode.GAME_RECORD_CODE_NOT_INIT;
        }
        if (audioCapture != null) {
            audioCapture.stop();
        }
        videoCapture.stop();

        return 0;
    }

    /**
     * Clearing recording first makes any audio frame still arriving be dropped. Nulling both
     * tickers makes Start, Stop and ForceIDR return GAME_RECORD_CODE_NOT_INIT until InitCapture
     * runs again.
     */
    public void UnInitCapture() {
        recording = false;
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        if (videoCapture != null) {
            videoCapture.stop();
            videoCapture = null;
        }
    }

    /**
     * Hands externally supplied audio bytes to the audio ticker's capture source. The data is
     * silently dropped when no ticker or capture source exists.
     */
    public void ccGameRecordPushGameVoice(ByteBuffer buff, int size) {
        if (audioCapture != null && audioCapture.getCapture() != null) {
            audioCapture.getCapture().pushData(buff, size);
        }
    }


    @Override
    public void onSpsPPs(ByteBuffer spsPPs, int offset, int limit) {
        int ret = RecordLib.initVideoSpsPps(spsPPs, offset, limit);
        CaptureLog.info("CaptureMgr", "Init SPS PPS Buffer " + (ret == 0 ? "Suc" : ("Fail " + ret)));
        // Set even when initVideoSpsPps returns nonzero, which is only logged.
        recording = true;
    }

    @Override
    public void onVideoEncoded(int globalRef, MediaCodec.BufferInfo bf, ByteBuffer data, long ts) {
        // Both times arrive in microseconds and become milliseconds; for example,
        // presentationTimeUs 1,533,366 gives 1533. The key-frame bit is read from the buffer
        // flags. Unlike audio, this path ignores the recording gate.
        RecordLib.addVideoFrame(data, bf.offset, bf.size, bf.presentationTimeUs / 1000, ts / 1000,
                (bf.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
    }

    @Override
    public void onAudioEncoded(int globalRef, MediaCodec.BufferInfo bf, ByteBuffer data) {
        if (recording) {
            // The same millisecond value is passed as both timestamps.
            long ts = bf.presentationTimeUs / 1000;
            RecordLib.addAudioFrame(data, bf.offset, bf.size, ts, ts);
        }
    }

    @Override
    public void onError(int errCode, Object data) {
        CaptureLog.error("CaptureMgr", "Error code is " + errCode);
        JSONObject json = new JSONObject();
        try {
            // Reported to the native side as a JSON command such as
            // {"cmd":"CaptureError","code":-1}; a JSONException is rethrown unchecked.
            json.put("cmd", "CaptureError");
            json.put("code", errCode);
            RecordLib.Command(json.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void onEvent(int eventId, int arg1, int arg2, int arg3, Object data) {

    }

    @Override
    public long getStartTime() {
        // Lazily initialised on the first call. VideoEncoder.processFrame subtracts it from
        // elapsedRealtimeNanos, so the first frame stamped lands near zero.
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtimeNanos();
        }
        return startTime;
    }
}
