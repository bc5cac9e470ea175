/*
 * Splits a command line on single spaces and passes the pieces to a native probe entry point,
 * returning the text it produces.
 */
package com.netease.cc.videoedit.ffmpeg;

/** Runs FFmpeg commands in the native FFmpeg library that TrimVideo loads. */
public class FFmpegCmd {
    private static native String handleProbe(String[] commands);

    /** Runs a probe command on the calling thread and returns what it printed (JSON). */
    public static String executeProbeSynchronize(String cmd) {
        // A path containing spaces would be split into several arguments here.
        return handleProbe(cmd.split(" "));
    }
}
