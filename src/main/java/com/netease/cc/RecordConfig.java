/*
 * Holds the source description a capture starts from, filled through the nested Builder. Each with
 * method picks the capture type and stores only the objects that source needs.
 */
package com.netease.cc;

import android.hardware.HardwareBuffer;
import android.media.projection.MediaProjection;
import android.opengl.EGLContext;

import com.netease.cc.ccvkimage.CCHBuffer;
import com.netease.cc.ccvkimage.CCVkImage;

/** What a capture draws from: the screen, a game GL texture, or a Vulkan frame buffer. */
public class RecordConfig {
    private int captureType;
    private MediaProjection mediaProjection;
    /**
     * Stays -1 unless withGameTexture sets a texture.
     */
    private int textureId = -1;
    private EGLContext sharedContext;
    private Object[] frameBufferInfo;
    private CCHBuffer primaryBufferSource;
    private CCVkImage secondaryBufferSource;
    private HardwareBuffer sharedBuffer;

    /** Constants.VIDEO_FROM_GAME_TEXTURE, VIDEO_FROM_SCREEN or VIDEO_FROM_VULKAN; 0 for none. */
    public int getCaptureType() {
        return captureType;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public int getTextureId() {
        return textureId;
    }

    public EGLContext getSharedContext() {
        return sharedContext;
    }

    /** {flipH, flipV, rotate} for the game texture. */
    public Object[] getFrameBufferInfo() {
        return frameBufferInfo;
    }

    public CCHBuffer getPrimaryBufferSource() {
        return primaryBufferSource;
    }

    public CCVkImage getSecondaryBufferSource() {
        return secondaryBufferSource;
    }

    public HardwareBuffer getSharedBuffer() {
        return sharedBuffer;
    }

    public static class Builder {
        /**
         * build returns this same instance every time. A with call made after build still changes
         * configs already handed out.
         */
        private final RecordConfig config = new RecordConfig();

        /**
         * Each with method overwrites captureType, so the last one called decides the source.
         * Fields set by earlier with calls stay set.
         */
        public Builder withScreenCapture(MediaProjection projection) {
            config.captureType = Constants.VIDEO_FROM_SCREEN;
            config.mediaProjection = projection;
            return this;
        }

        /**
         * The caller's array is stored as is, so later changes to it show through
         * getFrameBufferInfo.
         */
        public Builder withGameTexture(int textureId, EGLContext sharedContext, Object[] frameBufferInfo) {
            config.captureType = Constants.VIDEO_FROM_GAME_TEXTURE;
            config.textureId = textureId;
            config.sharedContext = sharedContext;
            config.frameBufferInfo = frameBufferInfo;
            return this;
        }

        public Builder withVulkanCapture(CCHBuffer buffer) {
            config.captureType = Constants.VIDEO_FROM_VULKAN;
            config.primaryBufferSource = buffer;
            return this;
        }

        public RecordConfig build() {
            return config;
        }
    }
}
