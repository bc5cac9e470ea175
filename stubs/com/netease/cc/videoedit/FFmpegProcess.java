// Part of the stand-in for the FFmpeg libraries (ijkffmpeg, trimvideo; not to be had here): runs
// Debian's ffmpeg or ffprobe as a process.
package com.netease.cc.videoedit;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class FFmpegProcess {
    private static final String TAG = "FFmpegProcess";
    /** Whether ffmpeg's own log goes to the log (enableNativeLog). */
    public static volatile boolean log;

    /** Runs ffmpeg with these arguments; its exit code, or -1 when it could not run. */
    public static int ffmpeg(String... args) {
        return ffmpeg(Arrays.asList(args), null);
    }

    /** Runs ffmpeg, handing each line it writes on standard output to lines (when given). */
    public static int ffmpeg(List<String> args, Consumer<String> lines) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-loglevel", "error"));
        command.addAll(args);
        try {
            Process process = new ProcessBuilder(command).start();
            Thread errors = drain(process.getErrorStream(), line -> {
                if (log) {
                    Log.i(TAG, line);
                }
            });
            drain(process.getInputStream(), lines == null ? line -> { } : lines).join();
            errors.join();
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "ffmpeg " + args, e);
            return -1;
        }
    }

    /** What ffprobe prints for these arguments, or "" when it fails. */
    public static String ffprobe(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            process.getInputStream().transferTo(out);
            return process.waitFor() == 0 ? out.toString("UTF-8") : "";
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "ffprobe " + Arrays.toString(args), e);
            return "";
        }
    }

    private static Thread drain(InputStream in, Consumer<String> lines) {
        Thread thread = new Thread(() -> {
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.accept(line);
                }
            } catch (IOException ignored) {
            }
        });
        thread.start();
        return thread;
    }
}
