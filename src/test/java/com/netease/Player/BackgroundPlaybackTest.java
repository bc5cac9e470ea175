/*
 * Drives the background video players and their GL renderers under Robolectric. Two custom shadows
 * record what the code hands to MediaPlayer (the speed, the surface and a video size for each
 * source) and every glUniform4f call, while the media info provider makes every source 10 s long.
 * Tests call the renderer callbacks themselves, in the order the GL thread would (created,
 * changed, draw), and idle the main looper wherever player work is posted. mediaPlayer() reaches
 * the platform MediaPlayer through two private fields, so shadow state such as volume, looping and
 * surface can be checked. The static maps and lists in the shadows are not reset by anything shown
 * here, so the tests key them by source or clear them first.
 */
package com.netease.Player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;

import com.lanbeno.nshm.NSHMActivity;
import com.netease.l10.cc.CCWrapper;
import com.netease.l10.cc.CCWrapperBackGround;
import com.netease.l10.cc.CCWrapperBackGroundV3;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Under Robolectric the GL calls are the host's stand-ins (no drawing happens), and
 * MediaPlayer plays every source for 10 s; the renderer callbacks are called here as the GL
 * thread would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackgroundPlaybackTest.HostMediaPlayer.class, BackgroundPlaybackTest.HostGLES20.class})
public class BackgroundPlaybackTest {
    // The launched activity, which the renderer tests use as the host for the GL surface view.
    private NSHMActivity activity;

    /** The host's MediaPlayer, with each video's size and the speed and surface it is given. */
    @Implements(MediaPlayer.class)
    public static class HostMediaPlayer extends ShadowMediaPlayer {
        /**
         * Keyed by data source, so each player reports the size of the file it was given. Sources
         * missing from the map get a fresh Point and so report 0x0.
         */
        static final Map<DataSource, Point> sizes = new HashMap<>();
        /**
         * Only the last PlaybackParams and Surface passed in are kept; each call replaces the one
         * before.
         */
        PlaybackParams params;
        Surface surface;

        @Implementation
        protected int getVideoWidth() {
            return sizes.getOrDefault(getDataSource(), new Point()).x;
        }

        @Implementation
        protected int getVideoHeight() {
            return sizes.getOrDefault(getDataSource(), new Point()).y;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }

        @Implementation
        protected void setSurface(Surface surface) {
            this.surface = surface;
        }
    }

    /** The host's GL, keeping each vec4 uniform that the renderer sets. */
    @Implements(GLES20.class)
    public static class HostGLES20 extends ShadowGLES20 {
        static final List<float[]> uniforms = new ArrayList<>();

        @Implementation
        protected static void glUniform4f(int location, float x, float y, float z, float w) {
            // Every call appends and the location is ignored, so the list size counts the vec4
            // uniforms set since the list was last cleared.
            uniforms.add(new float[]{x, y, z, w});
        }
    }

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(NSHMActivity.class).setup().get();
        // Every source is given a duration of 10000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
        UnityPlayer.messages.clear();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so posted player callbacks land before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new GL context (the surface made again) gets a new texture and mainTex again; a renderer
     * given a frame callback reads each frame back at the viewport's size, also after it grew.
     */
    private static void newContextAndReadBack(GLSurfaceView.Renderer renderer, CCWrapper player,
                                              GLSurfaceView.Renderer capturing, List<Integer> read) {
        int texture = player.GetCurrentTexture();
        // The count is taken before the new context is made, so the assertion below shows that its
        // first draw set exactly one more vec4.
        int sent = HostGLES20.uniforms.size();
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        assertTrue(player.GetCurrentTexture() != texture);
        assertEquals(sent + 1, HostGLES20.uniforms.size());

        // Read-back buffers are RGBA: a 2x2 viewport gives 2*2*4 = 16 bytes and a 4x3 one gives
        // 4*3*4 = 48, so the list shows the buffer follows the size change.
        capturing.onSurfaceCreated(null, null);
        capturing.onSurfaceChanged(null, 2, 2);
        capturing.onDrawFrame(null);
        capturing.onSurfaceChanged(null, 4, 3);
        capturing.onDrawFrame(null);
        assertEquals(List.of(16, 48), read);
    }

    private static MediaPlayer mediaPlayer(CCWrapperBackGround player) throws Exception {
        // m_Player is a private field declared on CCWrapper, and the class of its value holds the
        // MediaPlayer in a field named player. Both are read by reflection, so renaming either
        // field breaks this helper.
        Field ijk = com.netease.l10.cc.CCWrapper.class.getDeclaredField("m_Player");
        ijk.setAccessible(true);
        Field mp = ijk.get(player).getClass().getDeclaredField("player");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(ijk.get(player));
    }

    @Test
    public void playsAFileWithTheUsualControls() throws Exception {
        CCWrapperBackGround player = new CCWrapperBackGround();
        // Calling Play before SetInfo and InitPlayer leaves the player stopped.
        player.Play();
        assertFalse(player.IsPlaying());
        assertFalse(player.GetIsMediaCodec());

        player.SetInfo("/sdcard/movie.mp4", "", "", 0, "", "", "", false, "", false, false, true);
        player.InitPlayer();
        // Looping is set before Play and must reach the MediaPlayer itself.
        player.SetLoop(true);
        player.Play();
        idle();
        assertTrue(player.IsPlaying());
        assertFalse(player.IsError());
        assertEquals(10000, player.GetWholeTime());
        assertEquals("", player.GetVbrName());
        MediaPlayer mp = mediaPlayer(player);
        assertTrue(mp.isLooping());

        // Pausing shows up as a left volume of zero on the MediaPlayer, and Resume brings the
        // player back to playing.
        player.Pause();
        assertFalse(player.IsPlaying());
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        player.Resume();
        assertTrue(player.IsPlaying());
        player.SetVolume(0.3f);
        assertEquals(0.3f, shadowOf(mp).getLeftVolume(), 0f);
        // Muting brings the volume back to zero after SetVolume had raised it to 0.3.
        player.MuteAudio(true);
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        // The speed travels through PlaybackParams, which the shadow records, and setting it does
        // not stop playback.
        player.SetSpeed(1.5f);
        assertEquals(1.5f, ((HostMediaPlayer) shadowOf(mp)).params.getSpeed(), 0f);
        assertTrue(player.IsPlaying());
        // Seek takes a fraction of the length: 0.5 of the 10000 ms source lands at 5000 ms once
        // the looper has run.
        player.Seek(0.5f);
        idle();
        assertEquals(5000, player.GetCurrentTime());

        // A MediaPlayer error is sent to Unity as object CCPlayer, method VideoError and an empty
        // argument, and it is the first message since the list was cleared.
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
        // The same player, given a name that is not among the assets, reports an error when Play
        // is called.
        asset.SetInfo("missing.mp4", "", "", 0, "", "", "", false, "", true, true, true);
        asset.Play();
        assertTrue(asset.IsError());

        CCWrapperBackGround stream = new CCWrapperBackGround();
        stream.SetInfo("http://127.0.0.1/live", "cc", "urs", 7, "sid", "high", "", true, "agent", false, false, true);
        stream.InitPlayer();
        stream.Play();
        assertTrue(stream.IsPlaying());
        assertEquals("high", stream.GetVbrName());
        // The bitrate list ends with a comma, so a single rate reads as high followed by a comma.
        assertEquals("high,", stream.GetVbrList());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void rendererLetterboxesEachVideoAndFreesItsObjects() throws Exception {
        HostMediaPlayer.sizes.put(DataSource.toDataSource("/sdcard/wide.mp4"), new Point(1280, 720));
        HostMediaPlayer.sizes.put(DataSource.toDataSource("/sdcard/tall.mp4"), new Point(480, 1280));
        HostGLES20.uniforms.clear();
        CCWrapperBackGround player = new CCWrapperBackGround();
        player.SetInfo("/sdcard/wide.mp4", "", "", 0, "", "", "", false, "", false, false, true);
        player.InitPlayer();
        VideoFrameUtils frames = new VideoFrameUtils();
        frames.Start(activity, player);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Start adds the GL surface view as the first child of the activity's content view.
        assertSame(frames.m_SurfaceView, content.getChildAt(0));

        frames.m_Render.onSurfaceCreated(null, null);
        frames.m_Render.onSurfaceChanged(null, 360, 640);
        // Once the surface has been created and sized, there is a texture, playback is running,
        // and the semaphore holds a permit.
        assertTrue(player.GetCurrentTexture() > 0);
        assertTrue(player.IsPlaying());
        assertTrue(player.m_glVersionSemaphore.tryAcquire());
        // Two draws produce only one uniform, so the letterbox vec4 is sent once for each video
        // rather than on every frame.
        frames.m_Render.onDrawFrame(null);
        frames.m_Render.onDrawFrame(null);
        // 1280x720 across the 360 px wide screen is 202.5 px high, in the middle of 640: the
        // screen's v from 0 to 1 maps to the video's -218.75/202.5 to 1 + 218.75/202.5.
        assertEquals(1, HostGLES20.uniforms.size());
        // The vec4 holds the u and v scales, then the u and v offsets; (640 - 202.5) / 2 = 218.75
        // px of bars sit above and below the picture.
        assertArrayEquals(new float[]{1f, 640f / 202.5f, 0f, -218.75f / 202.5f}, HostGLES20.uniforms.get(0), 1e-5f);

        // 480x1280 over the 640 px high screen is 240 px wide, 60 px in from each side.
        player.SetInfo("/sdcard/tall.mp4", "", "", 0, "", "", "", false, "", false, false, true);
        // Switching the source and playing again makes the next draw send a second vec4.
        player.Play();
        frames.m_Render.onDrawFrame(null);
        // The u scale is 360 / 240 = 1.5 and the u offset is -60 / 240 = -0.25, while v is left
        // unscaled.
        assertArrayEquals(new float[]{1.5f, 1f, -0.25f, 0f}, HostGLES20.uniforms.get(1), 1e-5f);
        List<Integer> read = new ArrayList<>();
        newContextAndReadBack(frames.m_Render, player,
                new VideoRender(false, player, frames, (buffer, w, h) -> read.add(buffer.capacity())), read);

        HostMediaPlayer mp = Shadow.extract(mediaPlayer(player));
        // Destory stops playback, invalidates the surface handed to the MediaPlayer, and detaches
        // the view from its parent once the looper idles.
        frames.m_Render.Destory();
        idle();
        assertFalse(player.IsPlaying());
        assertFalse(mp.surface.isValid());
        assertNull(frames.m_SurfaceView.getParent());
    }

    @Test
    public void softwareDecodingAndTheV3PaceOfAbout33ms() {
        CCWrapperBackGroundV3 player = new CCWrapperBackGroundV3();
        // Hardware decoding is turned off before SetInfo and InitPlayer, and the flag still reads
        // false afterwards.
        player.SetHardwareDecode(false);
        player.SetInfo("/sdcard/movie.mp4", "", "", 0, "", "", "", false, "", false, false, true);
        player.InitPlayer();
        assertFalse(player.GetHardwareDecode());
        VideoFrameUtilsV3 frames = new VideoFrameUtilsV3();
        frames.Start(activity, player);
        frames.m_RenderV3.onSurfaceCreated(null, null);
        assertTrue(player.IsPlaying());

        // At about 33 ms per frame, three draws allow at least two full waits between frames, so
        // 60 ms is the lower bound checked.
        long start = System.currentTimeMillis();
        frames.m_RenderV3.onDrawFrame(null);
        frames.m_RenderV3.onDrawFrame(null);
        frames.m_RenderV3.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start >= 60);
        List<Integer> read = new ArrayList<>();
        newContextAndReadBack(frames.m_RenderV3, player,
                new VideoRenderV3(false, player, frames, (buffer, w, h) -> read.add(buffer.capacity())), read);

        frames.m_RenderV3.Destory();
        idle();
        assertNull(frames.m_SurfaceView.getParent());
    }
}
