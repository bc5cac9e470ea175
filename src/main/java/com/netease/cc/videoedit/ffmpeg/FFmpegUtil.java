/*
 * Builds the probe command whose JSON output JsonParseTool.parseMediaFormat reads.
 */
package com.netease.cc.videoedit.ffmpeg;

/** FFmpeg command lines, arguments separated by single spaces. */
public class FFmpegUtil {
    /** Probes a file's format and streams, answered as JSON. */
    public static String probeFormat(String path) {
        return "ffprobe -i " + path + " -show_streams -show_format -print_format json";
    }
}
