/*
 * Interface for an index-driven audio encoder. It is started with a handler, dequeues input and
 * output as {index, buffer} pairs, queues and releases by index, and stops.
 */
package com.netease.cc.encoder.audio;

import android.media.MediaCodec;
import android.os.Handler;

import java.io.IOException;

/**
 * 音频编码接口
 */
public interface AudioCodec {

    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    void releaseOutputBuffer(int index);

    int stop();

    int start(Handler handler) throws IOException;

    Object[] dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo);

    Object[] dequeueInputBuffer();

}
