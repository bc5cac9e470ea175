/*
 * Wraps a native video-editing library (trim, merge, add and mix audio) and adds Java helpers
 * around it. JSON requests are unpacked into native calls. Cover images are taken with
 * MediaMetadataRetriever, retrying past black frames. A list of files is packed into JSON for the
 * native merge. Files are transcoded through the Transcoder library to match the audio and size of
 * a reference video, which probeMediaInfo reads with an FFmpeg probe. Every transcode event goes
 * to the listener given by setListener, so it is set before transcodeVideoByMediaCodec runs.
 */
package com.netease.cc.videoedit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.cc.videoedit.ffmpeg.FFmpegCmd;
import com.netease.cc.videoedit.ffmpeg.FFmpegUtil;
import com.netease.cc.videoedit.ffmpeg.FileUtil;
import com.netease.cc.videoedit.ffmpeg.handler.FFmpegHandler;
import com.netease.cc.videoedit.ffmpeg.handler.JsonParseTool;
import com.netease.cc.videoedit.ffmpeg.handler.MediaBean;
import com.netease.cc.videoedit.transcoder.Transcoder;
import com.netease.cc.videoedit.transcoder.TranscoderListener;
import com.netease.cc.videoedit.transcoder.TranscoderOptions;
import com.netease.cc.videoedit.transcoder.sink.DefaultDataSink;
import com.netease.cc.videoedit.transcoder.strategy.DefaultAudioStrategy;
import com.netease.cc.videoedit.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrimVideo {
    private static final String TAG = "TrimVideo";
    /**
     * Read by each transcode callback at the moment the event fires, not when the transcode
     * starts, so calling setListener mid-run redirects later events.
     */
    private TrimVideoListener mListener;

    /**
     * Bound to the main looper and handed to ffmpegHandler when the instance is built.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Separate bits, so both flags can be combined with | into one int.
     */
    public static final int MERGE_FLAG_NO_AUDIO = 0x01;
    public static final int MERGE_FLAG_NO_VIDEO = 0x02;

    public TrimVideo() {
    }

    static {
        // The libraries load at class initialization, once per process, in this order. A missing
        // library raises UnsatisfiedLinkError, which is an Error and not caught by this catch of
        // Exception.
        try {
            System.loadLibrary("loghelp");
            System.loadLibrary("ijkffmpeg");
            System.loadLibrary("trimvideo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public native void enableNativeLog(int enable);

    /**
     * The native side takes an int, so true becomes 1 and false becomes 0.
     */
    public void enableLog(boolean enabled) {
        int enable = enabled ? 1 : 0;
        enableNativeLog(enable);
    }

    /**
     * start_ms and end_ms are milliseconds into the source video.
     */
    public native int trim(String videoPath, String savePath, int start_ms, int end_ms);

    public native int merge(String inputVideoPath, String savePath, int mode);

    public native int addaudio(String videoPath, String audioPath, String savePath);

    /**
     * mixAudio passes true for fromat when the volumes are ratios and false when they are absolute
     * values.
     */
    public native int mixaudio(String videoPath, String audioPath, String savePath, double videovol, double audiovol, boolean fromat, long startms, long endms, int loops);

    private boolean isJointing = false;

    private FFmpegHandler ffmpegHandler = new FFmpegHandler(mHandler);

    public String getSDCartPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * All eleven keys are read with getX, which throws on a missing key, so every key is needed,
     * including the ratio pair when ratios are off. A null object or any missing key returns 0
     * after the stack trace.
     */
    public int mixAudio(JSONObject jsonObject) {
        int ret = 0;
        if (jsonObject != null) {
            try {
                String videopath = jsonObject.getString("video_path");
                String audiopath = jsonObject.getString("audio_path");
                String savepath = jsonObject.getString("save_path");
                long startms = jsonObject.getLong("start_time");
                long endms = jsonObject.getLong("end_time");
                double videovol = jsonObject.getDouble("video_volume");
                double audiovol = jsonObject.getDouble("audio_volume");
                int loops = jsonObject.getInt("loop");
                int isratio = jsonObject.getInt("is_volume_ratio");
                double videorvol = jsonObject.getDouble("video_volume_ratio");
                double audiorvol = jsonObject.getDouble("audio_volume_ratio");

                // Only exactly 1 selects the ratio volumes. Any other value uses video_volume and
                // audio_volume.
                if (isratio == 1) {
                    ret = mixaudio(videopath, audiopath, savepath, videorvol, audiorvol, true, startms, endms, loops);
                } else {
                    ret = mixaudio(videopath, audiopath, savepath, videovol, audiovol, false, startms, endms, loops);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Mirrors TranscoderListener; transcodeVideoByMediaCodec forwards each of its events here.
     */
    public interface TrimVideoListener {
        void onTranscodeCompleted(int code);

        void onTranscodeCanceled();

        void onTranscodeFailed(Throwable throwable);

        void onTranscodeProgress(double progress);
    }

    /**
     * Reads video_path, image_path, mode and scale, and returns true only when an image file was
     * written. A null first frame ends the search with false, because the retries run only inside
     * the bmp != null branch.
     */
    public boolean getCover(JSONObject jsonObject) {
        boolean ret = false;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        if (jsonObject != null) {
            try {
                String videopath = jsonObject.getString("video_path");
                String imagepath = jsonObject.getString("image_path");
                int mode = jsonObject.getInt("mode");
                float scale = (float) jsonObject.getDouble("scale");

                Log.i(TAG, "video_path is : " + videopath);

                File f = new File(videopath);
                mmr.setDataSource(f.getAbsolutePath());

                String durationstr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Whole seconds by integer division, e.g. 7500 ms gives 7. A missing duration
                // makes parseInt throw NumberFormatException, which the RuntimeException catch
                // takes.
                int duration = Integer.parseInt(durationstr) / 1000;
                Log.i(TAG, "video_path is : " + duration);

                // first frame
                Bitmap bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // Mode 0 writes PNG; any other value writes JPEG.
                Bitmap.CompressFormat fmt = mode == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

                // A first frame that is not black is saved at once. The finally block still
                // releases the retriever on this return.
                if (bmp != null && !blackBmpCheck(bmp)) {
                    ret = saveBmpToFile(bmp, imagepath, fmt, scale);
                    return ret;
                }

                if (bmp != null) {
                    int count = 1;
                    // Each call counts down its own copy of the field's 10: this loop makes five
                    // tries with sync frames (10 down to 6) and the next loop uses what remains.
                    int maxRetryCover = this.maxRetryCover;
                    while (maxRetryCover > 5) {
                        // Time in microseconds at count/5 of the duration, evaluated left to
                        // right: with duration 7, count 1 gives 7/5=1 s, count 2 gives 14/5=2 s,
                        // count 5 gives 35/5=7 s. For videos under 5 s the early counts round to
                        // time 0.
                        Bitmap frame = mmr.getFrameAtTime((long) count * duration / 5 * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null && !blackBmpCheck(frame)) {
                            ret = saveBmpToFile(frame, imagepath, fmt, scale);
                            return ret;
                        }
                        maxRetryCover--;
                        count++;
                    }

                    count = 1;
                    while (maxRetryCover > 0) {
                        // Same five timestamps again with count reset to 1, but OPTION_CLOSEST may
                        // return a non-sync frame nearer the timestamp.
                        Bitmap frame = mmr.getFrameAtTime((long) count * duration / 5 * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (frame != null && !blackBmpCheck(frame)) {
                            ret = saveBmpToFile(frame, imagepath, fmt, scale);
                            return ret;
                        }
                        maxRetryCover--;
                        count++;
                    }

                    Log.e(TAG, "get blackbmp as cover");
                    // Every retry was null or black, so the black first frame is saved rather than
                    // writing nothing.
                    ret = saveBmpToFile(bmp, imagepath, fmt, scale);
                }
            } catch (JSONException | RuntimeException e) {
                // A missing key, a file the retriever can't open or one without a duration.
                e.printStackTrace();
            } finally {
                try {
                    // Runs on every path through the try, including the early returns and caught
                    // exceptions.
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;

    }

    /**
     * Total attempts shared by the two retry loops in getCover: the conditions > 5 and > 0 split
     * 10 into five sync and five closest tries. getCover counts down a local copy, so this value
     * stays 10 across calls.
     */
    private int maxRetryCover = 10;

    /**
     * Samples four pixels: the top-left corner, the centre and two random points. It returns true
     * only if all four equal Color.BLACK exactly, that is opaque 0xFF000000, so a near-black
     * 0xFF010101 or a transparent pixel counts as not black. The random points mean repeated calls
     * on one bitmap can disagree.
     */
    public boolean blackBmpCheck(Bitmap bitmap) {
        boolean ret = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            Random r = new Random();
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            int centerX = bw/2;
            int centerY = bh/2;

            int x1 = r.nextInt(bw);
            int x2 = r.nextInt(bw);
            int y1 = r.nextInt(bh);
            int y2 = r.nextInt(bh);


            if (Color.BLACK == bitmap.getPixel(0,0) && Color.BLACK == bitmap.getPixel(centerX, centerY) && Color.BLACK == bitmap.getPixel(x1, y1) && Color.BLACK == bitmap.getPixel(x2,y2)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Recycles the passed bitmap after copying it, so callers must not touch it afterwards. In
     * getCover each saved bitmap is used once and then returned. Returns true only when compress
     * and close finish without an exception.
     */
    public boolean saveBmpToFile(Bitmap bitmap, String path, Bitmap.CompressFormat fmt, float scale) {
        boolean ret = false;

        if (bitmap != null && path != null && !path.isEmpty()) {

            Matrix matrix = new Matrix();
            // Scales both axes by the same factor, e.g. 0.5 turns 1280x720 into 640x360. The final
            // true enables filtering while scaling.
            matrix.postScale(scale, scale);
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            try {
                File f = new File(path);
                // Any existing file at the path is deleted and recreated, so the output replaces
                // it rather than appending.
                if (f.exists()) {
                    f.delete();
                }
                f.createNewFile();
                FileOutputStream fOut;
                fOut = new FileOutputStream(path);
                // Quality 100 is the highest JPEG quality; PNG is lossless and ignores it.
                bmp.compress(fmt, 100, fOut);
                fOut.close();
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Needs at least two paths; with fewer it returns false without calling native code. For [a,
     * b, c] the native merge receives {"first_file":"a","file_list_array":["b","c"]} as its input
     * path argument. Returns true only when merge returns 0.
     */
    public boolean mergeVideoList(ArrayList<String> paths, String tartget, int mode) {
        boolean ret = false;
        int size = paths.size();
        if (size > 1) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("first_file", paths.get(0));
                JSONArray jsonArray = new JSONArray();
                for (int i = 1; i < size; i++) {
                    jsonArray.put(paths.get(i));
                }
                obj.put("file_list_array", jsonArray);

                int result = -1;
                String params = obj.toString();
                if (params == "") {

                } else {
                    Log.d("TrimVideo", "==========" + params);
                    result = merge(params, tartget, mode);
                }
                ret = result == 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Expects a transcode_by_reference_video object holding in_files, out_files and optionally
     * ref_file. It returns -100 for a missing object or array, -101 for arrays of different
     * lengths, and -102 for a missing source file, otherwise 0. Once it reaches the loop it
     * returns 0 after starting every pair, even though the last transcode may still be running.
     */
    public int transcodeVideoByMediaCodec(JSONObject jsonObject) {
        int ret = 0;
        if (jsonObject == null) {
            Log.e(TAG, "fail to transcode video by ref video. json object is null.");
            return -100;
        }

        JSONObject transcodeObj = jsonObject.optJSONObject("transcode_by_reference_video");
        if (transcodeObj == null) {
            Log.e(TAG, "transcode_by_reference_video json object is null.");
            return -100;
        }

        JSONArray out_files = transcodeObj.optJSONArray("out_files");
        JSONArray in_files = transcodeObj.optJSONArray("in_files");
        String ref_file = transcodeObj.optString("ref_file", "");
        if ((out_files == null) || (in_files == null)) {
            Log.e(TAG, "none transcode files specified. in[" + in_files + "] out[" + out_files + "]");
            return -100;
        }

        if (out_files.length() != in_files.length()) {
            Log.e(TAG, "transcode different amount of in files and out files.");
            return -101;
        }
        int log_level = transcodeObj.optInt("log_level");
        JSONObject refVideoJson = null;
        if (ref_file != null) {
            refVideoJson = probeMediaInfo(ref_file);
        }

        // These defaults apply when the probe returns null, and the audio ones also when it finds
        // no audio stream. A probe without a video stream leaves the template's 0 values instead.
        int refSampleRate = 44100;
        int refFrameRate = 0;
        int refChannels = 1;
        int refWidth = 1280;
        int refHeight = 720;
        if (refVideoJson != null) {
            // Sample rate and channels are taken together, and only when the probe reported at
            // least one channel.
            if (refVideoJson.optInt("audio_channels") > 0) {
                refSampleRate = refVideoJson.optInt("audio_sample_rate");
                refChannels = refVideoJson.optInt("audio_channels");
            }
            refFrameRate = refVideoJson.optInt("video_avg_frame_rate");
            refWidth = refVideoJson.optInt("video_width");
            refHeight = refVideoJson.optInt("video_height");
        } else {
            Log.e(TAG, "Failed to probe reference video. set default sample rate[44100] and channels[1].");
        }

        Log.d(TAG, "sample rate-" + refSampleRate + " fps-" + refFrameRate + " channels-" + refChannels + " width-" + refWidth + " height-" + refHeight);
        // Inputs and outputs are paired by index and processed in array order.
        for (int i = 0; i < in_files.length(); i++) {
            // Counted down by the transcode's end, so the wait below also sees one that came first.
            CountDownLatch done = new CountDownLatch(1);
            String src_file = in_files.optString(i);
            String dst_file = out_files.optString(i);
            // Returning here leaves transcodes already started for earlier pairs running, and
            // their callbacks still reach mListener.
            if (!FileUtil.checkFileExist(src_file)) {
                return -102;
            }
            // Creates the output's parent directory before the sink opens the file.
            FileUtil.ensureDir(new File(dst_file).getParentFile().getAbsolutePath());
            TranscoderOptions.Builder builder = Transcoder.into(new DefaultDataSink(dst_file));
            builder.addDataSource(src_file);
            TranscoderListener listener = new TranscoderListener() {
                @Override
                public void onTranscodeCanceled() {
                    // Every terminal event counts down before forwarding, so the waiting loop can
                    // move to the next file while the forward is still running. Progress events
                    // never count down.
                    done.countDown();
                    Log.d(TAG, "[Transcode] canceled transcoding.");
                    mListener.onTranscodeCanceled();

                }

                @Override
                public void onTranscodeCompleted(int transcodeStatus) {
                    Log.d(TAG, "[Transcode] completed transcoding.");
                    done.countDown();
                    mListener.onTranscodeCompleted(transcodeStatus);

                }

                @Override
                public void onTranscodeFailed(Throwable exception) {
                    Log.e(TAG, "[Transcode] failed to transcode.");
                    done.countDown();
                    mListener.onTranscodeFailed(exception);
                }

                @Override
                public void onTranscodeProgress(double progress) {

                    mListener.onTranscodeProgress(progress);
                }
            };
            // Output audio follows the reference channel count and sample rate; output video is
            // sized exactly to the reference dimensions.
            DefaultAudioStrategy defaultAudioStrategy = DefaultAudioStrategy.builder().channels(refChannels).sampleRate(refSampleRate).build();
            DefaultVideoStrategy defaultVideoStrategy = DefaultVideoStrategy.exact(refHeight, refWidth).build();
            builder
                    .setListener(listener)
                    .setAudioTrackStrategy(defaultAudioStrategy)
                    .setVideoTrackStrategy(defaultVideoStrategy)
                    .transcode();

            // The calling thread blocks until each transcode except the last ends. The last is not
            // awaited, so its outcome arrives only through the listener. An interrupt prints the
            // trace and moves on to the next file without waiting.
            if (i < (in_files.length() - 1)) {
                try {
                    done.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        isJointing = false;
        return ret;
    }

    /**
     * Replaces any earlier listener; pass one before transcoding, since every forwarded event
     * calls it.
     */
    public void setListener(TrimVideoListener listener) {
        mListener = listener;
    }

    /**
     * Runs the probe command synchronously on the calling thread and parses its text into a
     * MediaBean. A null bean gives a null result. Otherwise it returns a template with every key
     * set to 0 or the string "null", with the video keys and the audio keys filled in only when
     * the bean has that stream.
     */
    public JSONObject probeMediaInfo(String output_file) {
        JSONObject media_info = null;
        String cmd = FFmpegUtil.probeFormat(output_file);
        String probe_str = FFmpegCmd.executeProbeSynchronize(cmd);
        Log.i(TAG, "probe result " + probe_str);

        MediaBean media_bean = JsonParseTool.parseMediaFormat(probe_str);
        if (media_bean != null) {
            try {
                // The template makes every key present, so callers' optInt and optString calls
                // find 0 or "null" for any stream the probe did not report.
                media_info = new JSONObject("{\"video_path\" : \"null\",\"video_codec_name\" : \"null\",\"video_profile_name\" : \"null\",\"video_profile\" : 0,\"video_level\" : 0,\"video_r_frame_rate\" : 0,\"video_avg_frame_rate\" : 0,\"video_codec_time_base\" : 0,\"video_time_base\" : 0,\"video_bitrate\" : 0,\"video_width\" : 0,\"video_height\" : 0,\"audio_codec_name\" : \"null\",\"audio_sample_rate\" : 0,\"audio_time_base\" : 0,\"audio_channels\" : 0,\"audio_channel_layout\" : \"null\",\"flag\" : 0 }");
                if (media_bean.getVideoBean() != null) {
                    media_info.put("video_path", output_file);
                    media_info.put("video_codec_name", media_bean.getVideoBean().getVideoCodec());
                    // Overwrites the template's numeric 0 with the profile string from the bean.
                    media_info.put("video_profile", media_bean.getVideoBean().getProfile());
                    // Compares the profile as a string. 66 and 578 map to baseline, 77 to main and
                    // 88 to high, and any other value, for example "100", also falls back to
                    // baseline.
                    switch (media_bean.getVideoBean().getProfile()) {
                        case "578": // 0x242
                        case "66": // 0x42
                            media_info.put("video_profile_name" , "baseline");
                            break;
                        case "77": // 0x4d
                            media_info.put("video_profile_name" , "main");
                            break;
                        case "88": // 0x58
                            media_info.put("video_profile_name" , "high");
                            break;
                        default:
                            media_info.put("video_profile_name" , "baseline");
                    }
                    media_info.put("video_level", media_bean.getVideoBean().getLevel());
                    media_info.put("video_r_frame_rate", media_bean.getVideoBean().getFrameRate());
                    media_info.put("video_avg_frame_rate", media_bean.getVideoBean().getAvgFrameRate());
                    media_info.put("video_width", media_bean.getVideoBean().getWidth());
                    media_info.put("video_height", media_bean.getVideoBean().getHeight());
                    media_info.put("flag" , 0);
                }
                if (media_bean.getAudioBean() != null) {
                    media_info.put("audio_codec_name", media_bean.getAudioBean().getAudioCodec());
                    media_info.put("audio_sample_rate", media_bean.getAudioBean().getSampleRate());
                    media_info.put("audio_channels", media_bean.getAudioBean().getChannels());
                    media_info.put("audio_channel_layout", media_bean.getAudioBean().getChannelLayout());
                }
            } catch (JSONException e) {
                // The template was already assigned, so a failed put returns a partly filled
                // object rather than null.
                e.printStackTrace();
            }

        }
        return media_info;
    }
}
