/*
 * Keeps the Android Handler it is given for the object's whole life; the field is final.
 */
package com.netease.cc.videoedit.ffmpeg.handler;

import android.os.Handler;

/** Where FFmpeg work reports back: the thread of the handler it is given. */
public class FFmpegHandler {
    private final Handler handler;

    public FFmpegHandler(Handler handler) {
        this.handler = handler;
    }
}
