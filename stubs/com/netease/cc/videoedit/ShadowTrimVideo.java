// Stand-in for TrimVideo's native FFmpeg code (libtrimvideo and ijkffmpeg can't be had here): a
// Robolectric shadow whose natives run Debian's ffmpeg. Each returns ffmpeg's exit code, 0 on
// success. For mixaudio, plain volumes are percentages (100 keeps the level) and ratios are
// factors (1.0 keeps it); the audio is laid from start ms to end ms of the video (end 0: to its
// end), played loops more times.
package com.netease.cc.videoedit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(TrimVideo.class)
public class ShadowTrimVideo {
    @Implementation
    protected void enableNativeLog(int enable) {
        FFmpegProcess.log = enable == 1;
    }

    @Implementation
    protected int trim(String videoPath, String savePath, int start_ms, int end_ms) {
        return FFmpegProcess.ffmpeg("-i", videoPath, "-ss", seconds(start_ms), "-to", seconds(end_ms), savePath);
    }

    @Implementation
    protected int merge(String inputVideoPath, String savePath, int mode) {
        try {
            JSONObject list = new JSONObject(inputVideoPath);
            List<String> files = new ArrayList<>(List.of(list.getString("first_file")));
            JSONArray rest = list.getJSONArray("file_list_array");
            for (int i = 0; i < rest.length(); i++) {
                files.add(rest.getString(i));
            }
            StringBuilder concat = new StringBuilder();
            for (String file : files) {
                // ffmpeg's concat skips a file it can't open; the native merge fails on it.
                if (!new File(file).isFile()) {
                    return -1;
                }
                concat.append("file '").append(file).append("'\n");
            }
            File listFile = File.createTempFile("merge", ".txt");
            Files.write(listFile.toPath(), concat.toString().getBytes());
            List<String> args = new ArrayList<>(Arrays.asList("-f", "concat", "-safe", "0", "-i", listFile.getPath(), "-c", "copy"));
            if ((mode & TrimVideo.MERGE_FLAG_NO_AUDIO) != 0) {
                args.add("-an");
            }
            if ((mode & TrimVideo.MERGE_FLAG_NO_VIDEO) != 0) {
                args.add("-vn");
            }
            args.add(savePath);
            int result = FFmpegProcess.ffmpeg(args, null);
            listFile.delete();
            return result;
        } catch (JSONException | IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int addaudio(String videoPath, String audioPath, String savePath) {
        return FFmpegProcess.ffmpeg("-i", videoPath, "-i", audioPath, "-map", "0:v", "-map", "1:a",
                "-c:v", "copy", "-shortest", savePath);
    }

    @Implementation
    protected int mixaudio(String videoPath, String audioPath, String savePath, double videovol, double audiovol,
                           boolean fromat, long startms, long endms, int loops) {
        double videoLevel = fromat ? videovol : videovol / 100;
        double audioLevel = fromat ? audiovol : audiovol / 100;
        String added = "[1:a]volume=" + audioLevel
                + (endms > startms ? ",atrim=0:" + seconds(endms - startms) : "")
                + ",adelay=" + startms + ":all=1[added]";
        boolean hasAudio = !FFmpegProcess.ffprobe("-select_streams", "a", "-show_entries", "stream=index",
                "-of", "csv=p=0", videoPath).trim().isEmpty();
        String filter = hasAudio
                ? added + ";[0:a]volume=" + videoLevel + "[own];[own][added]amix=inputs=2:duration=first:normalize=0[mix]"
                : added + ";[added]apad[mix]";
        return FFmpegProcess.ffmpeg("-i", videoPath, "-stream_loop", String.valueOf(loops), "-i", audioPath,
                "-filter_complex", filter, "-map", "0:v", "-map", "[mix]", "-c:v", "copy", "-shortest", savePath);
    }

    private static String seconds(long ms) {
        return String.format(java.util.Locale.US, "%.3f", ms / 1000.0);
    }
}
