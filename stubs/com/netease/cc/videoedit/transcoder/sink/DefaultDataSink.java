// Stand-in for the video transcoder library (not to be had here): the output file.
package com.netease.cc.videoedit.transcoder.sink;

public class DefaultDataSink {
    public final String path;

    public DefaultDataSink(String path) {
        this.path = path;
    }
}
