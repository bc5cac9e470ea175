/*
 * Robolectric tests drive ScreenShot end to end: Setup with a temporary record directory, capture
 * start and stop, global and highlight recording, game voice, the screen projection request and
 * frames from the Vulkan path. Encoded video is fed straight into the CaptureMgr singleton with
 * timestamps on its capture clock, and Robolectric's system clock is moved to match. Results are
 * read from the last OnGameRecordStateCode message that UnityPlayer received, whose JSON gives the
 * code, record type and file name. File lengths are checked too, and they count only sample bytes.
 */
package com.netease.CTT1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;

import com.lanbeno.nshm.NSHMActivity;
import com.netease.cc.Constants.GameRecordStateCode;
import com.netease.cc.capture.CaptureMgr;
import com.netease.cc.capture.audio.GameVoiceBuffer;
import com.netease.cc.ccvkimage.CCHBuffer;
import com.netease.cc.ccvkimage.ShadowCCHBuffer;
import com.netease.cc.encoder.video.VideoEncoder;
import com.netease.cc.mediaprojection.ScreenCaptureService;
import com.netease.cc.sharedtexture.ShadowSharedTexture;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

/**
 * The host's encoders get no picture from GL drawing, so the tests hand CaptureMgr the encoded
 * frames the video encoder would give; the written files are what Robolectric's MediaMuxer makes
 * of them (the samples' bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotTest {
    /**
     * Codec config handed to onSpsPPs before any frame, together with its full length.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x68, 4, 5};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NSHMActivity activity;
    private ScreenShot shot;

    @Before
    public void setUp() {
        // ScreenShot works against the running activity, so a fully set-up NSHMActivity comes
        // first.
        activity = Robolectric.buildActivity(NSHMActivity.class).setup().get();
        // The launch may already have sent messages; clearing them lets lastState see only this
        // test's messages.
        UnityPlayer.messages.clear();
        shot = new ScreenShot();
        // recordDir sends the written videos to the temporary folder, and 0 means Setup succeeded.
        assertEquals(0, shot.Setup(true, "{\"recordDir\":\"" + tmp.getRoot() + "\"}"));
    }

    @After
    public void tearDown() {
        shot.UnInit();
    }

    private static int record(ScreenShot shot, int type, int startDelta, int endDelta) {
        // Only the type and the start and end deltas vary; "clip" is the name the written file
        // starts with.
        return shot.StartRecord(0, 0, 0, type, 1, 2, 3, "hero", "clip", startDelta, endDelta, 0);
    }

    /** What the video encoder gives for the frame at ms on the capture's clock. */
    private static void encoded(long ms, boolean key, int size) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, the full size and a presentation time in microseconds, so 43 ms becomes 43000.
        info.set(0, size, ms * 1000, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        CaptureMgr.GetInstance().onVideoEncoded(0, info, ByteBuffer.wrap(new byte[size]), ms * 1000);
    }

    /** The capture clock's now, in ms, moved on to ms. */
    private static void clockAt(long ms) {
        // Now is the elapsed time since the capture started, in ms; if 120 ms have passed,
        // clockAt(3000) moves the clock on by 2880 ms.
        long now = (SystemClock.elapsedRealtimeNanos() - CaptureMgr.GetInstance().getStartTime()) / 1_000_000;
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms - now));
    }

    private static void tick(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each step moves Robolectric's clock 5 ms and really sleeps 2 ms so that other
            // threads get to run; 100 steps are 500 ms on the clock.
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            Thread.sleep(2);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's runtime class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static JSONObject lastState() throws Exception {
        String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        // Element 1 is the message's method and element 2 is its JSON payload.
        assertEquals("OnGameRecordStateCode", last[1]);
        return new JSONObject(last[2]);
    }

    @Test
    public void globalRecordingIsWrittenAndReported() throws Exception {
        shot.SetQuality(8, 640, 360, 30, 1_000_000);
        shot.SetCacheTime(10);
        shot.SetPlayID("player");
        shot.EnableCloudStorage(false, "");
        // Before StartCapture there is nothing to record from.
        assertEquals(GameRecordStateCode.GAME_RECORD_CODE_NOT_CAPTURE_YET, record(shot, 0, 0, 0));
        shot.SetTextureRecord(true, 1280, 720, 5, false, true, 0);
        assertEquals(0, shot.StartCapture());

        CaptureMgr.GetInstance().onSpsPPs(ByteBuffer.wrap(SPS_PPS), 0, SPS_PPS.length);
        clockAt(0);
        // Starting while a recording runs is refused, and the first recording keeps going.
        assertEquals(0, record(shot, 0, 0, 0));
        assertEquals(GameRecordStateCode.GAME_RECORD_CODE_ALREADY_RECORDING, record(shot, 0, 0, 0));
        // The key frame at 10 ms opens the file; 100 + 30 + 20 bytes give the 150 checked below.
        encoded(10, true, 100);
        encoded(43, false, 30);
        encoded(76, false, 20);
        assertEquals(0, shot.Stop(0));

        JSONObject state = lastState();
        assertEquals(0, state.getInt("dataCode"));
        // The key is spelled recoredType in the report.
        assertEquals(0, state.getInt("recoredType"));
        File video = new File(state.getString("fileName"));
        assertEquals(tmp.getRoot(), video.getParentFile());
        // The file name starts with the clip name plus an underscore.
        assertTrue(video.getName().startsWith("clip_"));
        assertEquals(150, video.length());
    }

    @Test
    public void highlightTakesTheCacheAndEndsByItself() throws Exception {
        // The cache holds 2 s. Frames come every 100 ms from 0 to 3000, with a key frame each full
        // second, 10 bytes each.
        shot.SetQuality(8, 640, 360, 30, 1_000_000);
        shot.SetCacheTime(2);
        shot.SetTextureRecord(true, 1280, 720, 5, false, false, 90);
        assertEquals(0, shot.StartCapture());
        CaptureMgr.GetInstance().onSpsPPs(ByteBuffer.wrap(SPS_PPS), 0, SPS_PPS.length);
        for (long ms = 0; ms <= 3000; ms += 100) {
            encoded(ms, ms % 1000 == 0, 10);
        }
        clockAt(3000);

        // From 1 s before now, opening on the key frame at 2000 ms, to 1 s after now.
        assertEquals(0, record(shot, 1, 1, 1));
        for (long ms = 3100; ms <= 4000; ms += 100) {
            encoded(ms, false, 10);
        }
        // Up to 4000 ms the clip is still open, so nothing has been reported yet.
        assertTrue(UnityPlayer.messages.isEmpty());
        // The first frame past the end closes the clip without being written: 2000 to 4000 ms is
        // 21 frames, or 210 bytes.
        encoded(4100, false, 10);

        JSONObject state = lastState();
        assertEquals(1, state.getInt("recoredType"));
        assertEquals(210, new File(state.getString("fileName")).length());
    }

    @Test
    public void gameVoiceIsBufferedEncodedAndRecorded() throws Exception {
        // The host's AAC encoder, with input buffers of a device's size; it passes PCM through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        shot.InitGameVoice(44100, 2, 16, 0, 20);
        shot.SetQuality(8, 640, 360, 30, 1_000_000);
        shot.SetTextureRecord(true, 1280, 720, 5, false, false, 0);
        assertEquals(0, shot.StartCapture());
        CaptureMgr.GetInstance().onSpsPPs(ByteBuffer.wrap(SPS_PPS), 0, SPS_PPS.length);
        clockAt(0);
        assertEquals(0, record(shot, 0, 0, 0));
        encoded(0, true, 100);

        // The audio ticker runs on its own thread by the host's clock: the clock moves on while
        // the capture starts, and again until the encoder gave back what was pushed.
        tick(100);
        shot.PushGameVoiceData(new byte[4096], 4096);
        // PushGameVoiceDataByIntPtr takes its bytes from UnityPlayer.gameVoice, given the length.
        UnityPlayer.gameVoice = new byte[2048];
        shot.PushGameVoiceDataByIntPtr(2048);
        tick(300);
        shot.Stop(0);

        // The file holds 100 video bytes plus all the pushed PCM, 4096 + 2048 = 3 × 2048, through
        // the pass-through encoder.
        assertEquals(100 + 3 * 2048, new File(lastState().getString("fileName")).length());
    }

    @Test
    public void voicePeekKeepsTheDataAndAKeyFrameWaitsForTheCodec() throws Throwable {
        // A ring of 8 bytes; the 6 bytes pushed fit, and the push returns 0.
        GameVoiceBuffer ring = new GameVoiceBuffer(8);
        ring.configure(44100, 2, 16);
        assertEquals(0, ring.pushData(ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5, 6}), 6));
        byte[] peek = new byte[4];
        // Passing false reads 4 bytes without consuming them, so used stays at 6.
        assertEquals(4, ring.readBuffer(peek, false));
        assertEquals(6, ring.getUsedSize());
        // Four more bytes would make 10 in a ring of 8, so the push is refused with -1.
        assertEquals(-1, ring.pushData(ByteBuffer.wrap(new byte[4]), 4));

        // Before start, or after a failed one, the encoder has no codec to ask.
        VideoEncoder encoder = new VideoEncoder(null, null);
        // The test passes if neither call throws while there is no codec.
        encoder.requestKeyFrame();
        encoder.processFrame();
    }

    @Test
    public void projectionRequestRefusedGrantedAndReused() throws Exception {
        shot.SetNewPermissionPolicyEnable(true);
        // The request shows up as an activity started for result; cancelling it reports -308.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(-308, lastState().getInt("dataCode"));

        // The second attempt binds ScreenCaptureService, which is wired here to the service built
        // by Robolectric.
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenCaptureService.class), service.onBind(null));
        shot.SetNewPermissionPolicyEnable(true);
        ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The system's answer carries the projection token.
        Bundle token = new Bundle();
        token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtras(token));
        // Idling delivers the bind. Robolectric only records started services, so onStartCommand
        // is called by hand with the recorded intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        service.onStartCommand(started, 0, 1);

        Field projection = ScreenShot.class.getDeclaredField("mp");
        projection.setAccessible(true);
        assertNotNull(projection.get(shot));
        Field width = ScreenShot.class.getDeclaredField("m_Width");
        width.setAccessible(true);
        // The width is taken from the display metrics once the grant has been handled.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, width.get(shot));

        // With that field cleared, another enable starts no new activity request, yet the field is
        // set again.
        projection.set(shot, null);
        shot.SetNewPermissionPolicyEnable(true);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull(projection.get(shot));

        // Screen mirroring: while capturing, the projection shows on a virtual display at the
        // output size; stopping the capture releases it.
        shot.SetQuality(8, 640, 360, 30, 1_000_000);
        assertEquals(0, shot.StartCapture());
        Display mirror = null;
        // The mirror display may appear after StartCapture returns, so the loop polls up to 200 ×
        // 10 ms for the display named "screen".
        for (int i = 0; i < 200 && mirror == null; i++) {
            Thread.sleep(10);
            mirror = screenDisplay();
        }
        assertNotNull(mirror);
        Point size = new Point();
        mirror.getRealSize(size);
        // Its real size is the 640x360 output set by SetQuality, not the screen size.
        assertEquals(new Point(640, 360), size);
        assertEquals(0, shot.StopCapture());
        assertNull(screenDisplay());
    }

    private Display screenDisplay() {
        for (Display display : activity.getSystemService(DisplayManager.class).getDisplays()) {
            if ("screen".equals(display.getName())) {
                return display;
            }
        }
        return null;
    }

    @Test
    public void vulkanFramesCommandsAndUnInit() throws Exception {
        shot.SetQuality(8, 640, 360, 30, 1_000_000);
        // Frames of 4x2 pixels at 4 bytes a pixel, which is the 32-byte frame below.
        shot.SetTextureRecord(false, 4, 2, 0, false, false, 0);
        byte[] frame = new byte[32];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        UnityPlayer.frame = frame;
        // SwapData copies UnityPlayer.frame into m_VulkanBuffer, whose pixels Shadow.extract
        // exposes.
        shot.SwapData();
        Field buffer = ScreenShot.class.getDeclaredField("m_VulkanBuffer");
        buffer.setAccessible(true);
        ShadowCCHBuffer pixels = Shadow.extract(buffer.get(shot));
        assertArrayEquals(frame, pixels.pixels);

        // The capture draws a texture bound to the buffer that the frames go into, so a frame
        // pushed after the capture started shows without another attach.
        assertEquals(0, shot.StartCapture());
        // The capture object is reached through CaptureMgr's videoCapture field, then that
        // object's capture field.
        Object capture = field(field(CaptureMgr.GetInstance(), "videoCapture"), "capture");
        Object hardwareBuffer = ((CCHBuffer) buffer.get(shot)).GetHardwareBuffer();
        // Polls up to 2 s until the capture's texture shows the buffer's hardware buffer.
        for (int i = 0; i < 200 && ShadowSharedTexture.shownBy((int) field(capture, "textureId")) != hardwareBuffer; i++) {
            Thread.sleep(10);
        }
        byte[] next = new byte[32];
        Arrays.fill(next, (byte) 7);
        UnityPlayer.frame = next;
        shot.SwapData();
        // The hardware buffer is the same as before, and it now holds the second frame.
        assertSame(hardwareBuffer, ShadowSharedTexture.shownBy((int) field(capture, "textureId")));
        assertArrayEquals(next, pixels.pixels);

        // A larger frame size set again without a reset gets a buffer of its size.
        shot.SetTextureRecord(false, 8, 4, 0, false, false, 0);
        // 8x4 pixels at 4 bytes a pixel is 128 bytes, four times the first buffer.
        byte[] large = new byte[128];
        Arrays.fill(large, (byte) 9);
        UnityPlayer.frame = large;
        shot.SwapData();
        assertArrayEquals(large, ((ShadowCCHBuffer) Shadow.extract(buffer.get(shot))).pixels);

        // An unknown cmd and unparsable text give distinct codes, while CaptureError reports its
        // own code and returns 0.
        assertEquals(GameRecordStateCode.GAME_RECORD_CODE_UNKNOWN_JSON_COMMAND, shot.CommandExecute("{\"cmd\":\"Nope\"}"));
        assertEquals(GameRecordStateCode.GAME_RECORD_CODE_JSON_PARAM_INVALID, shot.CommandExecute("not json"));
        assertEquals(0, shot.CommandExecute("{\"cmd\":\"CaptureError\",\"code\":-302}"));
        assertEquals(-302, lastState().getInt("dataCode"));
        assertEquals(0, shot.StopCapture());
        // After StopCapture, recording is refused again.
        assertEquals(GameRecordStateCode.GAME_RECORD_CODE_NOT_CAPTURE_YET, record(shot, 0, 0, 0));

        shot.UnInit();
        // After UnInit, Setup works again even with empty JSON, and capture must be started anew.
        assertEquals(0, shot.Setup(true, "{}"));
        assertEquals(GameRecordStateCode.GAME_RECORD_CODE_NOT_CAPTURE_YET, record(shot, 0, 0, 0));
    }
}
