// Stand-in for the video transcoder library (not to be had here): the entry point. The work is
// handed to Debian's ffmpeg.
package com.netease.cc.videoedit.transcoder;

import com.netease.cc.videoedit.transcoder.sink.DefaultDataSink;

public class Transcoder {
    public static TranscoderOptions.Builder into(DefaultDataSink sink) {
        return new TranscoderOptions.Builder(sink);
    }
}
