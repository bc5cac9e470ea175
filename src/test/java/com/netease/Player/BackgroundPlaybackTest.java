package com.netease.Player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import com.lanbeno.nshm.NSHMActivity;
import com.netease.l10.cc.CCWrapperBackGround;
import com.netease.l10.cc.CCWrapperBackGroundV3;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Under Robolectric the GL calls are the host's stand-ins (no drawing happens), and
 * MediaPlayer plays every source for 10 s; the renderer callbacks are called here as the GL
 * thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackTest {
    private NSHMActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(NSHMActivity.class).setup().get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
        UnityPlayer.messages.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MediaPlayer mediaPlayer(CCWrapperBackGround player) throws Exception {
        Field ijk = com.netease.l10.cc.CCWrapper.class.getDeclaredField("m_Player");
        ijk.setAccessible(true);
        Field mp = ijk.get(player).getClass().getDeclaredField("player");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(ijk.get(player));
    }

    @Test
    public void playsAFileWithTheUsualControls() throws Exception {
        CCWrapperBackGround player = new CCWrapperBackGround();
        player.Play();
        assertFalse(player.IsPlaying());

        player.SetInfo("/sdcard/movie.mp4", "", "", 0, "", "", "", false, "", false, false, true);
        player.InitPlayer();
        player.SetLoop(true);
        player.Play();
        idle();
        assertTrue(player.IsPlaying());
        assertFalse(player.IsError());
        assertEquals(10000, player.GetWholeTime());
        assertEquals("", player.GetVbrName());
        MediaPlayer mp = mediaPlayer(player);
        assertTrue(mp.isLooping());

        player.Pause();
        assertFalse(player.IsPlaying());
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        player.Resume();
        assertTrue(player.IsPlaying());
        player.SetVolume(0.3f);
        assertEquals(0.3f, shadowOf(mp).getLeftVolume(), 0f);
        player.MuteAudio(true);
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        player.Seek(0.5f);
        idle();
        assertEquals(5000, player.GetCurrentTime());

        shadowOf(mp).invokeErrorListener(1, 2);
        assertArrayEquals(new String[]{"CCPlayer", "VideoError", ""}, UnityPlayer.messages.get(0));

        player.Stop();
        assertFalse(player.IsPlaying());
        assertEquals(0, player.GetCurrentTime());
    }

    @Test
    public void playsAnAssetAndAStreamWithItsBitrate() {
        CCWrapperBackGround asset = new CCWrapperBackGround();
        asset.SetInfo("BootData/unity_internal_init_args", "", "", 0, "", "", "", false, "", true, false, true);
        asset.InitPlayer();
        asset.Play();
        assertFalse(asset.IsError());
        assertTrue(asset.IsPlaying());
        asset.SetInfo("missing.mp4", "", "", 0, "", "", "", false, "", true, true, true);
        asset.Play();
        assertTrue(asset.IsError());

        CCWrapperBackGround stream = new CCWrapperBackGround();
        stream.SetInfo("http://127.0.0.1/live", "cc", "urs", 7, "sid", "high", "", true, "agent", false, false, true);
        stream.InitPlayer();
        stream.Play();
        assertTrue(stream.IsPlaying());
        assertEquals("high", stream.GetVbrName());
        assertEquals("high,", stream.GetVbrList());
    }

    @Test
    public void rendererLoadsThePlayerDrawsAndFreesItsObjects() throws Exception {
        List<float[]> sent = new ArrayList<>();
        // The host's MediaPlayer knows no video size: this player reports a 16:9 video.
        CCWrapperBackGround player = new CCWrapperBackGround() {
            @Override
            public int GetVideoWidth() {
                return 1600;
            }

            @Override
            public int GetVideoHeight() {
                return 900;
            }

            @Override
            public float[] GetScaleAndOffset() {
                float[] p = super.GetScaleAndOffset();
                sent.add(p);
                return p;
            }
        };
        player.SetInfo("/sdcard/movie.mp4", "", "", 0, "", "", "", false, "", false, false, true);
        player.InitPlayer();
        VideoFrameUtils frames = new VideoFrameUtils();
        frames.Start(activity, player);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(frames.m_SurfaceView, content.getChildAt(0));

        frames.m_Render.onSurfaceCreated(null, null);
        frames.m_Render.onSurfaceChanged(null, 1280, 720);
        assertTrue(player.GetCurrentTexture() > 0);
        assertTrue(player.IsPlaying());
        assertTrue(player.m_glVersionSemaphore.tryAcquire());
        frames.m_Render.onDrawFrame(null);
        frames.m_Render.onDrawFrame(null);
        assertEquals(1, sent.size());
        // Wider than the portrait screen: full width, the height letterboxed around the middle.
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        float shown = ((float) screen.widthPixels / screen.heightPixels) / (16f / 9f);
        assertArrayEquals(new float[]{1f, 1f / shown, 0f, -(1f - shown) / (2f * shown)}, sent.get(0), 1e-6f);

        frames.m_Render.Destory();
        idle();
        assertFalse(player.IsPlaying());
        assertNull(frames.m_SurfaceView.getParent());
    }

    @Test
    public void softwareDecodingAndTheV3PaceOfAbout33ms() {
        CCWrapperBackGroundV3 player = new CCWrapperBackGroundV3();
        player.SetHardwareDecode(false);
        player.SetInfo("/sdcard/movie.mp4", "", "", 0, "", "", "", false, "", false, false, true);
        player.InitPlayer();
        assertFalse(player.GetHardwareDecode());
        VideoFrameUtilsV3 frames = new VideoFrameUtilsV3();
        frames.Start(activity, player);
        frames.m_RenderV3.onSurfaceCreated(null, null);
        assertTrue(player.IsPlaying());

        long start = System.currentTimeMillis();
        frames.m_RenderV3.onDrawFrame(null);
        frames.m_RenderV3.onDrawFrame(null);
        frames.m_RenderV3.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start >= 60);

        frames.m_RenderV3.Destory();
        idle();
        assertNull(frames.m_SurfaceView.getParent());
    }
}
