/*
 * The callback interface that receives the encoder's output: the codec config once, then each
 * encoded video and audio buffer, plus errors and the clock origin for frame times.
 */
package com.netease.cc;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** Told what the capture's encoders produce. Buffers are only valid during the call. */
public interface CaptureListener {
    void onSpsPPs(ByteBuffer spsPPs, int offset, int limit);

    void onVideoEncoded(int globalRef, MediaCodec.BufferInfo bf, ByteBuffer data, long ts);

    void onAudioEncoded(int globalRef, MediaCodec.BufferInfo bf, ByteBuffer data);

    void onError(int errCode, Object data);

    /** The capture's time origin, in elapsedRealtimeNanos. */
    long getStartTime();
}
