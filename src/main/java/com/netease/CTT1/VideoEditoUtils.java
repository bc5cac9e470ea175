/*
 * Wraps a TrimVideo instance for Unity, covering merging, trimming, adding and mixing audio, cover
 * extraction and transcoding. The constructor registers a listener that forwards transcode
 * progress, completion, cancellation and failure to ScreenMonoObject as string messages. Each
 * method turns its arguments into a list, plain arguments or a JSON object before calling
 * TrimVideo. Methods whose TrimVideo call returns a boolean map it to 0 for true and 1 for false;
 * the others return TrimVideo's int unchanged.
 */
package com.netease.CTT1;

import com.netease.cc.videoedit.TrimVideo;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频编辑相关能力
 */
public class VideoEditoUtils {
    private TrimVideo trimVideo = null;

    public VideoEditoUtils() {
        this.trimVideo = new TrimVideo();
        this.trimVideo.setListener(new TrimVideo.TrimVideoListener() {
            @Override
            public void onTranscodeProgress(double progress) {
                // Progress is sent in the textual form produced by Double.toString.
                UnityPlayer.UnitySendMessage("ScreenMonoObject", "OnTranscodeProgress", Double.toString(progress));
            }

            @Override
            public void onTranscodeCompleted(int successCode) {
                UnityPlayer.UnitySendMessage("ScreenMonoObject", "OnTranscodeCompleted", Integer.toString(successCode));
            }

            @Override
            public void onTranscodeCanceled() {
                UnityPlayer.UnitySendMessage("ScreenMonoObject", "OnTranscodeCanceled", "");
            }

            @Override
            public void onTranscodeFailed(Throwable exception) {
                // Unity receives an empty string, so the exception detail appears only in the
                // printed stack trace.
                exception.printStackTrace();
                UnityPlayer.UnitySendMessage("ScreenMonoObject", "OnTranscodeFailed", "");
            }
        });
    }

    /*
     * 合并视频
     * */
    public int MergeVideoList(String[] videoList, String saveFile, int type) {
        // Copies the array into a resizable ArrayList, keeping the original order.
        ArrayList<String> fileList = new ArrayList<>(Arrays.asList(videoList));
        boolean result = trimVideo.mergeVideoList(fileList, saveFile, type);
        return result ? 0 : 1;
    }

    public int AddAudio(String videoPath, String audioPath, String outputPath) {
        return trimVideo.addaudio(videoPath, audioPath, outputPath);
    }

    /*
     * 剪切视频
     * */
    public int Trim(String input, String output, int start, int length) {
        // The native trim takes the end time, not the length.
        return trimVideo.trim(input, output, start, start + length);
    }

    public int GetCover(String videoPath, String imagePath, float scale, int mode) {
        JSONObject params = new JSONObject();
        try {
            params.put("video_path", videoPath);
            params.put("image_path", imagePath);
            params.put("scale", scale);
            params.put("mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON keys video_path, image_path, scale and mode are what getCover receives.
        boolean result = trimVideo.getCover(params);
        return result ? 0 : 1;
    }

    public int TransCodeVideoByMediaCodec(String refFile, String[] inFilesList, String[] outFileList, int logLevel) {
        JSONObject params = new JSONObject();
        try {
            JSONObject refVideo = new JSONObject();
            refVideo.put("ref_file", refFile);
            JSONArray inFiles = new JSONArray();
            // Input and output paths are kept in array order and nested under
            // transcode_by_reference_video next to ref_file and log_level.
            for(int i = 0; i < inFilesList.length; i++) {
                inFiles.put(inFilesList[i]);
            }
            refVideo.put("in_files", inFiles);
            JSONArray outFiles = new JSONArray();
            for(int i = 0; i < outFileList.length; i++) {
                outFiles.put(outFileList[i]);
            }
            refVideo.put("out_files", outFiles);
            refVideo.put("log_level", logLevel);
            params.put("transcode_by_reference_video", refVideo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trimVideo.transcodeVideoByMediaCodec(params);
    }

    /*
     * 给视频混音
     * */
    public int MixAudio(String videoPath, String audioPath, String savePath, double adVideoVolume, double adAudioVolume, long adStart, long adEnd, int adLoop, int isVolumeRatio, double videoVolumeRatio, double audioVolumeRatio) {
        JSONObject mixParam = new JSONObject();
        try {
            mixParam.put("video_path", videoPath);
            mixParam.put("audio_path", audioPath);
            mixParam.put("save_path", savePath);
            mixParam.put("video_volume", adVideoVolume);
            mixParam.put("audio_volume", adAudioVolume);
            mixParam.put("start_time", adStart);
            mixParam.put("end_time", adEnd);
            mixParam.put("loop", adLoop);
            mixParam.put("is_volume_ratio", isVolumeRatio);
            mixParam.put("video_volume_ratio", videoVolumeRatio);
            mixParam.put("audio_volume_ratio", audioVolumeRatio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All eleven values go into the JSON as given, without conversion, and the int result is
        // returned unchanged.
        return trimVideo.mixAudio(mixParam);
    }
}
