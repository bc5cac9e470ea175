/*
 * Checks VideoEditoUtils against real media. Each test builds input clips with the ffmpeg command
 * line inside a JUnit temporary folder, calls the editor, then reads the results back through
 * ffprobe's JSON output to compare durations, stream kinds, frame sizes and audio formats. The
 * activity is launched and UnityPlayer.messages is cleared before every test, so asynchronous
 * transcoding can be followed by polling that list for callback names. The host cannot decode
 * video frames, so the cover test feeds known frames and a duration into the Robolectric metadata
 * retriever shadow instead.
 */
package com.netease.CTT1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.lanbeno.nshm.NSHMActivity;
import com.netease.cc.videoedit.TrimVideo;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Inputs are made with Debian's ffmpeg, outputs checked with its ffprobe. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditoUtilsTest {
    /**
     * Every clip and output lives under this folder, which is made fresh for each test and deleted
     * afterwards, so names such as a.mp4 can repeat across tests without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private VideoEditoUtils editor;

    @Before
    public void launch() {
        Robolectric.buildActivity(NSHMActivity.class).setup();
        // Cleared here so that the counts of callback names taken later in a test start from zero.
        UnityPlayer.messages.clear();
        editor = new VideoEditoUtils();
    }

    /**
     * Runs an external command with stderr merged into stdout. It reads all output before waiting,
     * so a full pipe cannot stall the child, and it turns a non-zero exit into an AssertionError
     * that carries the command line and its output.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new AssertionError(String.join(" ", command) + "\n" + out);
        }
        return out;
    }

    /** A clip of testsrc video (w x h, 10 fps) with a sine tone at rate Hz on channels. */
    private String clip(String name, double seconds, int w, int h, int rate, int channels) throws Exception {
        String path = new File(tmp.getRoot(), name).getPath();
        // Two lavfi sources feed one file: testsrc for the video and a 440 Hz sine for the audio.
        // -ac sets the channel count, -shortest ends the file at the shorter stream, and yuv420p
        // keeps the H.264 stream in the common pixel format.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + rate + ":duration=" + seconds,
                "-ac", String.valueOf(channels), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", path);
        return path;
    }

    private static JSONObject probe(String path) throws Exception {
        // ffprobe prints its format and stream sections as one JSON object; duration reads the
        // former and streams the latter.
        return new JSONObject(run("ffprobe", "-v", "error", "-show_format", "-show_streams", "-of", "json", path));
    }

    private static double duration(String path) throws Exception {
        return probe(path).getJSONObject("format").getDouble("duration");
    }

    private static List<String> streams(String path) throws Exception {
        // Returns the codec_type values in stream order, so an expected list like [video, audio]
        // also checks which stream comes first.
        JSONArray streams = probe(path).getJSONArray("streams");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < streams.length(); i++) {
            types.add(streams.getJSONObject(i).getString("codec_type"));
        }
        return types;
    }

    /**
     * Only builds a path and creates nothing, which is how the tests pass inputs that do not
     * exist.
     */
    private String out(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void trimMergeAddAndMixAudio() throws Exception {
        // Clip a lasts 2 s and clip b lasts 1 s, with the same size, sample rate and channels, so
        // a merge of the two should last about 3 s.
        String a = clip("a.mp4", 2, 160, 120, 44100, 1);
        String b = clip("b.mp4", 1, 160, 120, 44100, 1);
        String music = out("music.m4a");
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=880:duration=3", "-c:a", "aac", music);

        // Both times are given in milliseconds, and the output is only required to lie within 0.2
        // s of one second.
        assertEquals(0, editor.Trim(a, out("trim.mp4"), 500, 1000));
        assertEquals(1.0, duration(out("trim.mp4")), 0.2);

        assertEquals(0, editor.MergeVideoList(new String[]{a, b}, out("merged.mp4"), 0));
        assertEquals(3.0, duration(out("merged.mp4")), 0.2);
        // Only the first stream is checked here, so with flag 0 any streams after the video are
        // not constrained.
        assertEquals(List.of("video"), streams(out("merged.mp4")).subList(0, 1));
        // MERGE_FLAG_NO_AUDIO leaves a video-only file, and this file later serves as the
        // soundless input to AddAudio and MixAudio.
        assertEquals(0, editor.MergeVideoList(new String[]{a, b}, out("silent.mp4"), TrimVideo.MERGE_FLAG_NO_AUDIO));
        assertEquals(List.of("video"), streams(out("silent.mp4")));
        // A list of one clip and a list naming a missing file both return 1, so a merge needs at
        // least two readable inputs.
        assertEquals(1, editor.MergeVideoList(new String[]{a}, out("one.mp4"), 0));
        assertEquals(1, editor.MergeVideoList(new String[]{a, out("missing.mp4")}, out("bad.mp4"), 0));

        // The silent video and the music both last 3 s, so the 3 s result does not show which
        // input bounds the length.
        assertEquals(0, editor.AddAudio(out("silent.mp4"), music, out("dubbed.mp4")));
        assertEquals(List.of("video", "audio"), streams(out("dubbed.mp4")));
        assertEquals(3.0, duration(out("dubbed.mp4")), 0.2);

        // Mixed with clip a, the output keeps a's 2 s length even though the music runs for 3 s.
        assertEquals(0, editor.MixAudio(a, music, out("mix.mp4"), 100, 50, 500, 1500, 0, 0, 0, 0));
        assertEquals(List.of("video", "audio"), streams(out("mix.mp4")));
        assertEquals(2.0, duration(out("mix.mp4")), 0.2);
        // The video here has no audio stream of its own, yet the result still gains one from the
        // music.
        assertEquals(0, editor.MixAudio(out("silent.mp4"), music, out("ratio.mp4"), 0, 0, 0, 0, 1, 1, 1.0, 0.5));
        assertEquals(List.of("video", "audio"), streams(out("ratio.mp4")));
        // A missing music file only has to give a non-zero code; the exact value is left open.
        assertTrue(editor.MixAudio(a, out("missing.m4a"), out("no.mp4"), 100, 100, 0, 0, 0, 0, 0, 0) != 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverIsTheFirstFrameThatIsNotBlack() throws Exception {
        String video = out("cover.mp4");
        // The source is one black second joined by concat to four red seconds, at 64x48 and 10
        // fps.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=black:size=64x48:rate=10:duration=1",
                "-f", "lavfi", "-i", "color=red:size=64x48:rate=10:duration=4", "-filter_complex", "[0][1]concat=n=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", video);
        // The host decodes no video: the retriever gets the frames the decoder would give, black
        // for the first second and red after, at the times TrimVideo asks for.
        Bitmap black = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The duration from ffprobe is stored in milliseconds, the unit that METADATA_KEY_DURATION
        // uses. Frame times are given in microseconds, so 1_000_000 marks the first red second.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf((long) (duration(video) * 1000)));
        ShadowMediaMetadataRetriever.addFrame(video, 0, black);
        ShadowMediaMetadataRetriever.addFrame(video, 1_000_000, red);
        // A video that stays black: its black first frame is saved after every retry, and the
        // next request still has its own retries.
        String dark = out("dark.mp4");
        // dark.mp4 is never written to disk: only its metadata and a black frame exist, and the
        // call still returns 0. A path with neither metadata nor frames returns 1.
        ShadowMediaMetadataRetriever.addMetadata(dark, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(dark, 0, black.copy(Bitmap.Config.ARGB_8888, false));
        assertEquals(0, editor.GetCover(dark, out("dark.png"), 1f, 0));
        assertEquals(1, editor.GetCover(out("none.mp4"), out("none.png"), 1f, 0));

        // At scale 0.5 the 64x48 frame is saved 32 pixels wide. Pixel (16, 12) lies in its middle
        // and must be red, which shows the black frame at time 0 was passed over.
        assertEquals(0, editor.GetCover(video, out("cover.png"), 0.5f, 0));
        Bitmap png = BitmapFactory.decodeFile(out("cover.png"));
        assertEquals(32, png.getWidth());
        assertEquals(Color.RED, png.getPixel(16, 12));
        // 0x89 is the first byte of the PNG signature, so the last argument 0 selects PNG here,
        // while 1 below selects JPEG, whose files begin with 0xFF.
        assertEquals((byte) 0x89, Files.readAllBytes(new File(out("cover.png")).toPath())[0]);

        // Replacing the frame at time 0 with red makes the very first frame usable, so the JPEG
        // case does not depend on skipping black frames.
        ShadowMediaMetadataRetriever.addFrame(video, 0, red.copy(Bitmap.Config.ARGB_8888, false));
        assertEquals(0, editor.GetCover(video, out("cover.jpg"), 1f, 1));
        assertEquals((byte) 0xFF, Files.readAllBytes(new File(out("cover.jpg")).toPath())[0]);
    }

    @Test
    public void transcodesEachInputToTheReferenceFormat() throws Exception {
        // The reference has 320x240 video and 22050 Hz stereo audio, which differs in every
        // checked property from the 160x120, 44100 Hz mono inputs, so each matching output value
        // must come from the reference.
        String ref = clip("ref.mp4", 1, 320, 240, 22050, 2);
        String[] in = {clip("a.mp4", 1, 160, 120, 44100, 1), clip("b.mp4", 1, 160, 120, 44100, 1)};
        // The outputs go into a t subfolder that nothing in the test creates beforehand.
        String[] outs = {out("t/one.mp4"), out("t/two.mp4")};

        // A return of 0 only means the work has started. Completion arrives later as
        // OnTranscodeCompleted messages, one per input, which are polled every 20 ms for up to 30
        // s; field 1 of each message holds the method name.
        assertEquals(0, editor.TransCodeVideoByMediaCodec(ref, in, outs, 0));
        long deadline = System.currentTimeMillis() + 30000;
        while (UnityPlayer.messages.stream().filter(m -> m[1].equals("OnTranscodeCompleted")).count() < 2) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }

        for (String path : outs) {
            JSONArray streams = probe(path).getJSONArray("streams");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                if (s.getString("codec_type").equals("video")) {
                    assertEquals(320, s.getInt("width"));
                    assertEquals(240, s.getInt("height"));
                } else {
                    assertEquals(22050, s.getInt("sample_rate"));
                    assertEquals(2, s.getInt("channels"));
                }
            }
        }
        assertTrue(UnityPlayer.messages.stream().anyMatch(m -> m[1].equals("OnTranscodeProgress")));
        // The test expects -101 when the outputs do not match the inputs in number, -102 for a
        // missing input, and -100 when TrimVideo is given an empty JSON request.
        assertEquals(-101, editor.TransCodeVideoByMediaCodec(ref, in, new String[]{outs[0]}, 0));
        assertEquals(-102, editor.TransCodeVideoByMediaCodec(ref, new String[]{out("none.mp4")}, new String[]{outs[0]}, 0));
        assertEquals(-100, new TrimVideo().transcodeVideoByMediaCodec(new JSONObject()));

        // A reference without sound: the audio takes the default 44100 Hz mono.
        String mute = out("mute.mp4");
        // ffmpeg copies the reference's video stream without re-encoding and drops its audio with
        // -an.
        run("ffmpeg", "-y", "-v", "error", "-i", ref, "-an", "-c:v", "copy", mute);
        String three = out("t/three.mp4");
        assertEquals(0, editor.TransCodeVideoByMediaCodec(mute, new String[]{clip("c.mp4", 1, 160, 120, 22050, 2)}, new String[]{three}, 0));
        while (UnityPlayer.messages.stream().filter(m -> m[1].equals("OnTranscodeCompleted")).count() < 3) {
            // This wait gets a further 30 s beyond the first deadline, which was counted from
            // before the first wait.
            assertTrue(System.currentTimeMillis() < deadline + 30000);
            Thread.sleep(20);
        }
        // The check assumes that the audio is the second stream of the output.
        JSONObject sound = probe(three).getJSONArray("streams").getJSONObject(1);
        assertEquals(44100, sound.getInt("sample_rate"));
        assertEquals(1, sound.getInt("channels"));
    }
}
