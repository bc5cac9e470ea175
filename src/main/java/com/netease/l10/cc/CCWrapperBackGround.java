/*
 * Plays video into a GL texture instead of a view. InitPlayer builds the IjkMediaPlayer,
 * SetSurfaceTextureID gives it the texture, and Load starts playback. After that,
 * UpdateVideoTexture latches new frames and GetScaleAndOffset tells the renderer how to letterbox.
 * Each player call is skipped while m_Player is null.
 */
package com.netease.l10.cc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Semaphore;

import tv.danmaku.cc.media.player.IjkMediaPlayer;

/**
 * A CCWrapper that plays behind the game: VideoRender draws its frames full screen from the
 * texture it is given, letterboxed to the video's aspect.
 */
public class CCWrapperBackGround extends CCWrapper {
    /** The GL version the renderer read; m_glVersionSemaphore is released once it is set. */
    public String glVersion;
    /**
     * Starts with no permits, so an acquire blocks until the first release.
     */
    public Semaphore m_glVersionSemaphore = new Semaphore(0);

    @Override
    public void InitPlayer() {
        m_Player = new IjkMediaPlayer();
        // The hardware-decode preference is passed to the player as 1 or 0.
        m_Player.setOption(4, "mediacodec", GetHardwareDecode() ? 1 : 0);
        AddListener();
        InitInternal();
    }

    /** The first hardware H.264 decoder the device has, or null. */
    @Override
    protected String GetPreferH264Decoder() {
        // Encoders and software codecs are skipped; the first match in the list's order wins.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() && info.isHardwareAccelerated()) {
                for (String type : info.getSupportedTypes()) {
                    // Compared without regard to case, so any casing of the type matches.
                    if (type.equalsIgnoreCase("video/avc")) {
                        return info.getName();
                    }
                }
            }
        }
        return null;
    }

    public void UpdateVideoTexture() {
        if (m_Player != null) {
            m_Player.updateTexImage();
        }
    }

    public int GetVideoWidth() {
        // Both size getters give 0 before the player exists, which GetScaleAndOffset treats as an
        // unknown size.
        return m_Player != null ? m_Player.getVideoWidth() : 0;
    }

    public int GetVideoHeight() {
        return m_Player != null ? m_Player.getVideoHeight() : 0;
    }

    /**
     * Maps the screen's texture coordinates to the video's: scale in xy, offset in zw. The video
     * keeps its aspect and fills the screen's width or height; the rest falls outside (0,1) and
     * is drawn black. Before the video's size is known the video fills the screen.
     */
    public float[] GetScaleAndOffset() {
        DisplayMetrics screen = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        // The aspect is 0 when the height is unknown, which avoids dividing by zero.
        float video = GetVideoHeight() == 0 ? 0 : (float) GetVideoWidth() / GetVideoHeight();
        float view = (float) screen.widthPixels / screen.heightPixels;
        // Floats are compared exactly, so nearly equal aspects take one of the branches below with
        // a tiny offset.
        if (video == 0 || video == view) {
            return new float[]{1f, 1f, 0f, 0f};
        }
        // Wider video fills the width and is scaled in y. For a 16:9 screen (1.778) and 2.0 video,
        // shown is 0.889, the y scale is 1.125 and the y offset is -0.0625. Screen v from 0.056 to
        // 0.944 then lands inside (0,1).
        if (video > view) {
            float shown = view / video;
            return new float[]{1f, 1f / shown, 0f, -(1f - shown) / (2f * shown)};
        }
        // Taller video fills the height and is scaled in x. For a 16:9 screen and 9:16 video,
        // shown is 0.316, the x scale is 3.16 and the x offset is -1.08, centring the picture.
        float shown = video / view;
        return new float[]{1f / shown, 1f, -(1f - shown) / (2f * shown), 0f};
    }

    public void SetSurfaceTextureID(int textureId) {
        if (m_Player != null) {
            m_Player.setSurfaceTexture(textureId);
        }
    }

    /** Starts playing into the texture, once the renderer has handed it over. */
    public void Load() {
        Play();
    }
}
