/*
 * Interface for the drawing side of video capture, driven frame by frame from the ticker's Handler
 * thread.
 */
package com.netease.cc.capture.video;

import android.os.Handler;

/**
 * A picture source that the video ticker draws into the encoder's surface, all on the ticker
 * thread: start, then setup with the output rectangle, then render once a frame, then stop.
 */
public interface VideoCapture {
    int start();

    int setup(Handler handler, int x, int y, int width, int height);

    int render();

    int stop();
}
