/*
 * Wraps an AAC-LC MediaCodec encoder used in synchronous mode. The constructor only stores
 * parameters, and start creates, configures and starts the codec. A caller then loops:
 * dequeueInputBuffer, fill, queueInputBuffer, then dequeueOutputBuffer and releaseOutputBuffer.
 * The dequeue methods never block and return {index, buffer}, where a negative index means nothing
 * usable. stop releases and nulls the codec, so start can build a fresh one.
 */
package com.netease.cc.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;

import com.netease.cc.utils.CaptureLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 音频编码器
 */
public class AudioEncoder implements AudioCodec {

    private MediaCodec codec = null;
    private int sampleRate, channelCount, bitDepth, bitrate;

    public AudioEncoder(int sampleRate, int channelCount, int bitDepth, int bitrate) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitDepth = bitDepth;
        this.bitrate = bitrate;
    }

    @Override
    public int stop() {
        try {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    CaptureLog.error("AEnc", "Audio Encoder Stopped Exception:" + e.toString());
                    e.printStackTrace();
                }
                codec.release();
                codec = null;
                CaptureLog.info("AEnc", "Audio Encoder Stopped");
            }
        } catch (Throwable e) {
            CaptureLog.info("AEnc", "Audio Encoder Stop Exception:" + e.toString());
        }

        return 0;
    }

    @Override
    public int start(Handler handler) throws IOException {
        CaptureLog.info("AEnc", "Audio Media Format: " + sampleRate + " " + channelCount + " " + bitDepth + " " + bitrate);

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // An IOException here propagates to the caller and leaves codec unchanged.
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        return 0;
    }

    @Override
    public void releaseOutputBuffer(int index) {
        // false: the buffer is only returned to the codec, not rendered to a surface.
        codec.releaseOutputBuffer(index, false);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public Object[] dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo) {
        try {
            // A timeout of 0 returns at once. Negative results are MediaCodec INFO codes such as
            // try-again-later or output-format-changed, and they leave buffer null.
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            ByteBuffer buffer = null;
            if (outputIndex >= 0) {
                buffer = codec.getOutputBuffer(outputIndex);
            }
            return new Object[]{outputIndex, buffer};
        } catch (Exception e) {
            CaptureLog.error("AEnc", "DequeueOutputIndex " + e.toString());
        }

        // -1 matches MediaCodec.INFO_TRY_AGAIN_LATER, so to callers a failure looks like nothing
        // ready.
        return new Object[]{-1, null};
    }

    @Override
    public Object[] dequeueInputBuffer() {
        try {
            int inputIndex = codec.dequeueInputBuffer(0);
            ByteBuffer buffer = null;
            if (inputIndex >= 0) {
                buffer = codec.getInputBuffer(inputIndex);
            }
            return new Object[]{inputIndex, buffer};
        } catch (Exception e) {
            CaptureLog.error("AEnc", "DequeueInputIndex " + e.toString());
        }

        return new Object[]{-1, null};
    }
}
