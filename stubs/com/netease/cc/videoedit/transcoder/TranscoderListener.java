// Stand-in for the video transcoder library (not to be had here): what a transcode reports.
package com.netease.cc.videoedit.transcoder;

public interface TranscoderListener {
    void onTranscodeProgress(double progress);

    void onTranscodeCompleted(int successCode);

    void onTranscodeCanceled();

    void onTranscodeFailed(Throwable exception);
}
