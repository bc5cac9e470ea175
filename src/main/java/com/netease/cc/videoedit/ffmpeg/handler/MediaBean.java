/*
 * A plain holder that JsonParseTool fills through package-private fields and other code reads
 * through getters. Values the probe left out are empty strings or 0, and a missing stream is a
 * null part.
 */
package com.netease.cc.videoedit.ffmpeg.handler;

/** A media file's first video and first audio stream, each null when the file has none. */
public class MediaBean {
    /**
     * Frame rates are already doubles, 0 when the probe's fraction could not be read; width and
     * height are 0 when absent.
     */
    public static class VideoBean {
        String videoCodec;
        String profile;
        int level;
        double frameRate;
        double avgFrameRate;
        int width;
        int height;

        public String getVideoCodec() { return videoCodec; }
        public String getProfile() { return profile; }
        public int getLevel() { return level; }
        public double getFrameRate() { return frameRate; }
        public double getAvgFrameRate() { return avgFrameRate; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }

    /**
     * channelLayout is an empty string when the probe gives none.
     */
    public static class AudioBean {
        String audioCodec;
        int sampleRate;
        int channels;
        String channelLayout;

        public String getAudioCodec() { return audioCodec; }
        public int getSampleRate() { return sampleRate; }
        public int getChannels() { return channels; }
        public String getChannelLayout() { return channelLayout; }
    }

    /**
     * Set only for the first stream of each kind found in the probe.
     */
    VideoBean videoBean;
    AudioBean audioBean;

    public VideoBean getVideoBean() {
        return videoBean;
    }

    public AudioBean getAudioBean() {
        return audioBean;
    }
}
