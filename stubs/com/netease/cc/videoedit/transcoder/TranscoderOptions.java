// Stand-in for the video transcoder library (not to be had here): one transcode's options. It
// runs Debian's ffmpeg off the caller's thread, scaling the video to the strategy's exact size
// (the larger side on the input's larger side) and resampling the audio, and tells the listener
// on that thread: progress from 0 to 1, then completion (0) or failure.
package com.netease.cc.videoedit.transcoder;

import com.netease.cc.videoedit.FFmpegProcess;
import com.netease.cc.videoedit.transcoder.sink.DefaultDataSink;
import com.netease.cc.videoedit.transcoder.strategy.DefaultAudioStrategy;
import com.netease.cc.videoedit.transcoder.strategy.DefaultVideoStrategy;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class TranscoderOptions {
    public static class Builder {
        private final DefaultDataSink sink;
        private String source;
        private TranscoderListener listener;
        private DefaultAudioStrategy audio;
        private DefaultVideoStrategy video;

        Builder(DefaultDataSink sink) {
            this.sink = sink;
        }

        public Builder addDataSource(String path) {
            source = path;
            return this;
        }

        public Builder setListener(TranscoderListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setAudioTrackStrategy(DefaultAudioStrategy strategy) {
            audio = strategy;
            return this;
        }

        public Builder setVideoTrackStrategy(DefaultVideoStrategy strategy) {
            video = strategy;
            return this;
        }

        public Future<Void> transcode() {
            return CompletableFuture.runAsync(this::run);
        }

        private void run() {
            double seconds;
            try {
                seconds = Double.parseDouble(FFmpegProcess.ffprobe("-show_entries", "format=duration",
                        "-of", "csv=p=0", source).trim());
            } catch (NumberFormatException e) {
                seconds = 0;
            }
            final double total = seconds * 1_000_000;
            int major = Math.max(video.first, video.second);
            int minor = Math.min(video.first, video.second);
            int code = FFmpegProcess.ffmpeg(Arrays.asList("-i", source,
                    "-vf", "scale='if(gte(iw,ih)," + major + "," + minor + ")':'if(gte(iw,ih)," + minor + "," + major + ")'",
                    "-ar", String.valueOf(audio.sampleRate), "-ac", String.valueOf(audio.channels),
                    "-progress", "pipe:1", "-nostats", sink.path), line -> {
                if (line.startsWith("out_time_us=") && total > 0) {
                    try {
                        listener.onTranscodeProgress(Math.min(1, Long.parseLong(line.substring(12)) / total));
                    } catch (NumberFormatException ignored) {
                    }
                }
            });
            if (code == 0) {
                listener.onTranscodeProgress(1);
                listener.onTranscodeCompleted(0);
            } else {
                listener.onTranscodeFailed(new IOException("ffmpeg exited with " + code));
            }
        }
    }
}
