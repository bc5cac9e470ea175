/*
 * Static factory that returns an AudioEncoder behind the AudioCodec interface and a VideoEncoder
 * bound to a listener and config. Both constructors only store their arguments; the codecs open on
 * start.
 */
package com.netease.cc.encoder;

import com.netease.cc.CaptureListener;
import com.netease.cc.RecordConfig;
import com.netease.cc.encoder.audio.AudioCodec;
import com.netease.cc.encoder.audio.AudioEncoder;
import com.netease.cc.encoder.video.VideoEncoder;

/**
 * Encoder工厂类
 */
public class EncoderFactory {

    public static AudioCodec createAudioEncoder(int sampleRate, int channelCount, int bitDepth, int bitrate) {
        return new AudioEncoder(sampleRate, channelCount, bitDepth, bitrate);
    }

    public static VideoEncoder createVideoEncoder(CaptureListener listener, RecordConfig config) {
        return new VideoEncoder(listener, config);
    }

}
