/*
 * Turns probe JSON into a MediaBean by scanning the "streams" array once and keeping the first
 * video and the first audio entry. Missing fields become empty strings or 0 through the opt
 * getters, and frame-rate fractions are converted by rate(). Text that can't be read as such JSON
 * is logged and answered with null, so callers must check for null.
 */
package com.netease.cc.videoedit.ffmpeg.handler;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParseTool {
    private static final String TAG = "JsonParseTool";

    /**
     * Reads a probe's JSON ({"streams":[{"codec_type":"video",...},...]}): the first video and
     * first audio stream. Null when the text is not such JSON.
     */
    public static MediaBean parseMediaFormat(String json) {
        try {
            // Throws JSONException when the text is malformed or has no "streams" array; a null
            // json is caught along with those cases.
            JSONArray streams = new JSONObject(json).getJSONArray("streams");
            MediaBean bean = new MediaBean();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String type = stream.optString("codec_type");
                // The null check keeps only the first video stream; later video streams are
                // skipped.
                if ("video".equals(type) && bean.videoBean == null) {
                    MediaBean.VideoBean video = new MediaBean.VideoBean();
                    video.videoCodec = stream.optString("codec_name");
                    video.profile = stream.optString("profile");
                    // optInt gives 0 when the key is missing, and it also accepts numeric strings.
                    video.level = stream.optInt("level");
                    video.frameRate = rate(stream.optString("r_frame_rate"));
                    video.avgFrameRate = rate(stream.optString("avg_frame_rate"));
                    video.width = stream.optInt("width");
                    video.height = stream.optInt("height");
                    bean.videoBean = video;
                } else if ("audio".equals(type) && bean.audioBean == null) {
                    MediaBean.AudioBean audio = new MediaBean.AudioBean();
                    audio.audioCodec = stream.optString("codec_name");
                    // Probe JSON may give sample_rate as a string; optInt converts it, or gives 0.
                    audio.sampleRate = stream.optInt("sample_rate");
                    audio.channels = stream.optInt("channels");
                    audio.channelLayout = stream.optString("channel_layout");
                    bean.audioBean = audio;
                }
            }
            // A file with no audio or video streams still returns a bean, with both parts null.
            return bean;
        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, "not a probe: " + json);
            return null;
        }
    }

    /** "30000/1001" as 29.97; 0 for a rate that isn't one. */
    private static double rate(String fraction) {
        // "30000/1001" gives 29.97; "25" has one part and is divided by 1; "0/0" is NaN and "1/0"
        // is infinite, and both become 0. An empty string fails parseDouble and also gives 0.
        String[] parts = fraction.split("/");
        try {
            double rate = Double.parseDouble(parts[0]) / (parts.length > 1 ? Double.parseDouble(parts[1]) : 1);
            return Double.isNaN(rate) || Double.isInfinite(rate) ? 0 : rate;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
