/*
 * Receives encoded H.264 and AAC frames from the capture. Each frame is copied once, then goes
 * into the rolling cache and into every running recording, and a recording is muxed to MP4 when it
 * ends. The call order is Init, StartCapture, then StartRecord and StopRecord while frames flow,
 * and UnInitRecord at the end. All state is static and guarded by the class lock. Muxing and the
 * game callback run outside that lock, so a file being written does not hold up frame delivery. A
 * recording ends at StopRecord or when add sees a frame later than its end time.
 */
package com.netease.cc.recordlib;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.netease.cc.Constants;
import com.netease.cc.Constants.GameRecordStateCode;
import com.netease.cc.RecordConfig;
import com.netease.cc.capture.CaptureMgr;
import com.netease.cc.utils.CaptureLog;
import com.netease.cc.utils.EventCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The recorder core. It keeps the encoded frames of the last VideoCacheMs in a rolling cache and
 * copies them into each running recording; a stopped recording is written as an MP4 into the
 * folder named by the init parameter "recordDir" (by default java.io.tmpdir) and reported through
 * EventCallback. Frame times are milliseconds on the capture's clock (CaptureListener.getStartTime).
 */
public class RecordLib {
    private static final String TAG = "RecordLib";
    /**
     * A rate's position in this table is the AAC sampling-frequency index written into the
     * AudioSpecificConfig. 44100 sits at index 4, the fallback used in mux.
     */
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    /** One encoded frame, copied out of the encoder's buffer. */
    private static class Frame {
        final boolean video;
        final byte[] data;
        /**
         * The tsMs passed in, in milliseconds on the capture clock. It drives cache trimming,
         * recording ends and muxer timestamps.
         */
        final long ms;
        final boolean key;

        Frame(boolean video, byte[] data, long ms, boolean key) {
            this.video = video;
            this.data = data;
            this.ms = ms;
            this.key = key;
        }
    }

    /** A running recording of one type: its frames so far and when it ends (MAX_VALUE: at Stop). */
    private static class Recording {
        final int type;
        final String prefix;
        /**
         * Compared against each new frame's ms in add, so a frame later than this closes the
         * recording.
         */
        final long endMs;
        final List<Frame> frames = new ArrayList<>();

        Recording(int type, String prefix, long endMs) {
            this.type = type;
            this.prefix = prefix;
            this.endMs = endMs;
        }
    }

    /**
     * Non-null between Init and UnInitRecord. StartCapture refuses to run while it is null, and
     * write reads recordDir from it.
     */
    private static JSONObject initParams;
    /**
     * Set by StartCapture and cleared by stopCapture. StartRecord needs it for the capture clock
     * and refuses while it is null.
     */
    private static CaptureMgr captureMgr;
    /**
     * The shortest span of frames add keeps in the cache. The GameRecordSetVideoCacheMs command
     * changes it.
     */
    private static long videoCacheMs = 30000;
    /**
     * Replaced each time the encoder reports new codec config. It is used by every later write,
     * including recordings that started before the change.
     */
    private static byte[] spsPps;
    /**
     * The values from the last StartCapture. mux builds the track formats from them, so they must
     * match the encoder that produced the frames.
     */
    private static int outWidth, outHeight, sampleRate, channels;
    /**
     * Incremented once per written recording, whether the write succeeds or fails, so ids in
     * reports are unique within the process.
     */
    private static int videoId;
    /**
     * The cache and the recordings hold the same Frame objects. Frame fields are final and nothing
     * writes into data after copy, so sharing them is fine.
     */
    private static final LinkedList<Frame> cache = new LinkedList<>();
    /**
     * Keyed by recordType, so at most one recording of each type runs at a time.
     */
    private static final Map<Integer, Recording> recordings = new TreeMap<>();

    /** Keeps the init parameters; 0, or GAME_RECORD_CODE_JSON_PARAM_INVALID for bad JSON. */
    public static synchronized int Init(String json) {
        try {
            // A second Init replaces the parameters but leaves any running capture and recordings
            // as they are.
            initParams = new JSONObject(json);
        } catch (JSONException e) {
            return GameRecordStateCode.GAME_RECORD_CODE_JSON_PARAM_INVALID;
        }
        return GameRecordStateCode.GAME_RECORD_CODE_OK;
    }

    /**
     * Starts capturing with the sizes, quality and audio format of json; the capture's result
     * code, GAME_RECORD_CODE_NOT_INIT before Init, or GAME_RECORD_CODE_JSON_PARAM_INVALID.
     */
    public static synchronized int StartCapture(String json, RecordConfig config) {
        if (initParams == null) {
            return GameRecordStateCode.GAME_RECORD_CODE_NOT_INIT;
        }
        // fps stays 30 for every preset quality; only the custom quality changes it.
        int fps = 30, bitrate;
        try {
            JSONObject params = new JSONObject(json);
            // optInt gives 0 for a missing field. A zero rate or channel count later keeps mux
            // from adding an audio track.
            sampleRate = params.optInt("audioSampleRate");
            channels = params.optInt("audioChannelCount");
            int bitsPerSample = params.optInt("audioBitsPerSample");
            int quality = params.optInt("recordQuality", Constants.GameRecordQuality.RecordQuality_Low.getValue());
            if (quality == Constants.GameRecordQuality.RecordQuality_CUSTOME.getValue()) {
                // The custom quality needs all four fields. getInt and getLong throw JSONException
                // when one is missing, which returns JSON_PARAM_INVALID.
                outWidth = params.getInt("outVideoWidth");
                outHeight = params.getInt("outVideoHeight");
                fps = params.getInt("outVideoFps");
                bitrate = (int) params.getLong("outVideoBitrate");
            } else {
                int inWidth = params.getInt("inputWidth");
                int inHeight = params.getInt("inputHeight");
                if (inWidth <= 0 || inHeight <= 0) {
                    return GameRecordStateCode.GAME_RECORD_CODE_JSON_PARAM_INVALID;
                }
                // High, Medium, Low, SuperHigh scale the short side to 720, 540, 360, 1080;
                // the ScreenRes levels keep the input size.
                int[] shortSides = {720, 540, 360, 1080};
                // For example, 1920x1080 at quality 1 gives scale min(1, 720/1080) = 0.667. An
                // input whose short side is already below the target keeps scale 1 and is never
                // enlarged.
                float scale = quality >= 1 && quality <= 4
                        ? Math.min(1f, shortSides[quality - 1] / (float) Math.min(inWidth, inHeight)) : 1f;
                // Clearing the low bit rounds down to an even size, as the encoder needs. For
                // example, 1920 * 0.667 rounds to 1280 and 1080 * 0.667 to 720, while 721 would
                // become 720.
                outWidth = Math.round(inWidth * scale) & ~1;
                outHeight = Math.round(inHeight * scale) & ~1;
                // Bits per pixel: SuperHigh 0.2, High 0.15, Medium 0.1, Low 0.07.
                float bpp = quality == 4 || quality == 7 ? 0.2f : quality == 1 || quality == 5 ? 0.15f
                        : quality == 2 || quality == 6 ? 0.1f : 0.07f;
                // For example, 1280 * 720 * 30 * 0.15 = 4147200 bits per second at High quality.
                bitrate = (int) (outWidth * outHeight * fps * bpp);
            }
            CaptureLog.info(TAG, "StartCapture " + outWidth + "x" + outHeight + "@" + fps + " " + bitrate
                    + " audio " + sampleRate + "/" + channels + "/" + bitsPerSample);
            // A new manager is made on every call.
            captureMgr = new CaptureMgr();
            int ret = captureMgr.InitCapture(config, 0, 0, outWidth, outHeight, fps, bitrate, 1, 0,
                    sampleRate, channels, bitsPerSample);
            // StartCapture runs only when InitCapture returned 0; otherwise InitCapture's code is
            // returned.
            return ret != 0 ? ret : captureMgr.StartCapture();
        } catch (JSONException e) {
            return GameRecordStateCode.GAME_RECORD_CODE_JSON_PARAM_INVALID;
        }
    }

    /** The commands of the Java side, by their "cmd". */
    public static int Command(String json) {
        JSONObject command;
        try {
            command = new JSONObject(json);
        } catch (JSONException e) {
            return GameRecordStateCode.GAME_RECORD_CODE_JSON_PARAM_INVALID;
        }
        // A missing "cmd" reads as an empty string and falls to the unknown-command result.
        switch (command.optString("cmd")) {
            case "GameRecordSetVideoCacheMs":
                // Command is not synchronized as a whole, so only this write takes the lock.
                synchronized (RecordLib.class) {
                    videoCacheMs = command.optLong("VideoCacheMs", videoCacheMs);
                }
                return GameRecordStateCode.GAME_RECORD_CODE_OK;
            case "GameRecordSetPlayerID":
            case Constants.ENABLE_CLOUD_STORAGE:
                // Accepted; videos are only written locally, so neither the player id nor cloud
                // storage changes what is recorded.
                return GameRecordStateCode.GAME_RECORD_CODE_OK;
            case Constants.CAPTURE_STOP:
                // Only the capture stops. Running recordings stay open and are written later by
                // StopRecord or UnInitRecord.
                stopCapture();
                return GameRecordStateCode.GAME_RECORD_CODE_OK;
            case "CaptureError":
                // Reported with type -1 and id 0, since the error belongs to no recording.
                report(command.optInt("code"), "", -1, 0, "CaptureError");
                return GameRecordStateCode.GAME_RECORD_CODE_OK;
            default:
                return GameRecordStateCode.GAME_RECORD_CODE_UNKNOWN_JSON_COMMAND;
        }
    }

    /**
     * Starts a recording of json's recordType. Global records from now; the other types from
     * startDeltaMs before now, out of the cache, to endDeltaMs after now (0: to Stop).
     */
    public static synchronized int StartRecord(String json) {
        if (captureMgr == null) {
            return GameRecordStateCode.GAME_RECORD_CODE_NOT_CAPTURE_YET;
        }
        JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            return GameRecordStateCode.GAME_RECORD_CODE_JSON_PARAM_INVALID;
        }
        int type = params.optInt("recordType");
        if (recordings.containsKey(type)) {
            return GameRecordStateCode.GAME_RECORD_CODE_ALREADY_RECORDING;
        }
        // getStartTime is in nanoseconds, so the difference divided by 1,000,000 gives
        // milliseconds since the capture started.
        long now = (SystemClock.elapsedRealtimeNanos() - captureMgr.getStartTime()) / 1_000_000;
        boolean global = type == Constants.GameRecordType.Global_Record.getValue();
        // For example, with now 60000 and startDeltaMs 10000, the recording wants frames from
        // 50000 on.
        long startMs = global ? now : now - params.optLong("startDeltaMs");
        long endDeltaMs = params.optLong("endDeltaMs");
        // With endDeltaMs 5000 and now 60000, the recording ends at 65000. Zero or negative means
        // it runs until StopRecord.
        Recording recording = new Recording(type, params.optString("englishFileNamePrefix", "record"),
                global || endDeltaMs <= 0 ? Long.MAX_VALUE : now + endDeltaMs);
        // The recording opens on the last key frame at or before its start, so it can be decoded.
        int from = -1;
        for (int i = 0; i < cache.size(); i++) {
            Frame frame = cache.get(i);
            // The first key frame is taken even if it is after startMs, so a cache with no older
            // key frame still opens on one. With key frames at 45000, 48000 and 52000 and startMs
            // 50000, from settles on 48000.
            if (frame.video && frame.key && (from < 0 || frame.ms <= startMs)) {
                from = i;
            }
        }
        if (from >= 0) {
            // With no key frame in the cache the recording starts empty, and add waits for the
            // next video key frame.
            recording.frames.addAll(cache.subList(from, cache.size()));
        }
        recordings.put(type, recording);
        return GameRecordStateCode.GAME_RECORD_CODE_OK;
    }

    /** Ends the recording of that type (every recording for Record_Unknown) and writes it. */
    public static void StopRecord(int type) {
        List<Recording> stopped = new ArrayList<>();
        synchronized (RecordLib.class) {
            for (Iterator<Recording> it = recordings.values().iterator(); it.hasNext(); ) {
                Recording recording = it.next();
                // Record_Unknown matches every recording, which UnInitRecord relies on.
                if (type == Constants.GameRecordType.Record_Unknown.getValue() || recording.type == type) {
                    stopped.add(recording);
                    it.remove();
                }
            }
        }
        // Writing happens after the lock is released, so frames keep arriving while files are
        // muxed.
        for (Recording recording : stopped) {
            write(recording);
        }
    }

    /** Keeps the encoder's SPS and PPS (Annex B), which every written video starts with. */
    public static synchronized int initVideoSpsPps(ByteBuffer data, int offset, int size) {
        spsPps = copy(data, offset, size);
        return GameRecordStateCode.GAME_RECORD_CODE_OK;
    }

    public static void addVideoFrame(ByteBuffer data, int offset, int size, long ptsMs, long tsMs, boolean keyFrame) {
        // The frame's time is tsMs.
        add(new Frame(true, copy(data, offset, size), tsMs, keyFrame));
    }

    public static void addAudioFrame(ByteBuffer data, int offset, int size, long ptsMs, long tsMs) {
        // Audio frames are marked key, which only sets the muxer's key-frame flag. Cache trimming
        // and recording starts look only at video key frames.
        add(new Frame(false, copy(data, offset, size), tsMs, true));
    }

    /** Stops the capture, writes the running recordings, and goes back to not initialised. */
    public static void UnInitRecord() {
        // The capture stops first so no new frames arrive. Then every recording is written, and
        // only then is the shared state cleared.
        stopCapture();
        StopRecord(Constants.GameRecordType.Record_Unknown.getValue());
        synchronized (RecordLib.class) {
            initParams = null;
            spsPps = null;
            // Clearing the cache keeps the next capture from opening recordings on old frames.
            cache.clear();
        }
    }

    private static void stopCapture() {
        CaptureMgr mgr;
        synchronized (RecordLib.class) {
            // The manager is taken out under the lock but stopped outside it, so encoder callbacks
            // that enter add are not blocked meanwhile.
            mgr = captureMgr;
            captureMgr = null;
        }
        if (mgr != null) {
            mgr.StopCapture();
            mgr.UnInitCapture();
        }
    }

    private static byte[] copy(ByteBuffer data, int offset, int size) {
        byte[] bytes = new byte[size];
        // Reading through a duplicate leaves the encoder's buffer position unchanged. get throws
        // BufferUnderflowException when offset plus size passes the limit.
        ByteBuffer view = data.duplicate();
        view.position(offset);
        view.get(bytes);
        return bytes;
    }

    private static void add(Frame frame) {
        List<Recording> ended = new ArrayList<>();
        synchronized (RecordLib.class) {
            cache.add(frame);
            // Drops whole groups of pictures older than the cache length, keeping a key frame first.
            while (true) {
                int next = -1;
                for (int i = 1; i < cache.size(); i++) {
                    // The search starts at index 1, so it finds the key frame that begins the
                    // second group.
                    if (cache.get(i).video && cache.get(i).key) {
                        next = i;
                        break;
                    }
                }
                // With videoCacheMs 30000, key frames at 0, 2000 and 4000, and a new frame at
                // 32500, the group at 0 is dropped because 32500 - 2000 >= 30000. The group at
                // 2000 stays because 32500 - 4000 < 30000, so the cache always spans at least
                // videoCacheMs once it is that long.
                if (next < 0 || frame.ms - cache.get(next).ms < videoCacheMs) {
                    break;
                }
                // Trimming always cuts at a key frame, so after any trim the cache starts with a
                // video key frame.
                cache.subList(0, next).clear();
            }
            for (Iterator<Recording> it = recordings.values().iterator(); it.hasNext(); ) {
                Recording recording = it.next();
                // The frame past the end is not added to the recording it closes.
                if (frame.ms > recording.endMs) {
                    ended.add(recording);
                    it.remove();
                } else if (!recording.frames.isEmpty() || (frame.video && frame.key)) {
                    recording.frames.add(frame);
                }
            }
        }
        for (Recording recording : ended) {
            write(recording);
        }
    }

    private static void write(Recording recording) {
        String dir = initParams == null ? null : initParams.optString("recordDir", null);
        File file = new File(dir != null ? dir : System.getProperty("java.io.tmpdir"),
                recording.prefix + "_" + System.currentTimeMillis() + ".mp4");
        int id;
        synchronized (RecordLib.class) {
            id = ++videoId;
        }
        try {
            mux(recording.frames, file);
            report(GameRecordStateCode.GAME_RECORD_CODE_OK, file.getAbsolutePath(), recording.type, id, Constants.NOTIFY_WRITE_FILE);
        } catch (Exception e) {
            CaptureLog.error(TAG, "write " + file + " " + e);
            // Removes the partial file so only complete videos are left in the folder.
            file.delete();
            report(GameRecordStateCode.GAME_RECORD_CODE_UNKNOWN_ERROR, "", recording.type, id, e.toString());
        }
    }

    private static void mux(List<Frame> frames, File file) throws Exception {
        // Also covers a recording that never saw a key frame. write catches the exception and
        // reports a failure.
        if (spsPps == null || frames.isEmpty()) {
            throw new IllegalStateException("nothing was encoded");
        }
        android.media.MediaMuxer muxer = new android.media.MediaMuxer(file.getPath(),
                android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        // The encoder gives "start code, SPS, start code, PPS"; the PPS starts at the second code.
        int pps = 4;
        while (pps + 3 < spsPps.length && !(spsPps[pps] == 0 && spsPps[pps + 1] == 0 && spsPps[pps + 2] == 0 && spsPps[pps + 3] == 1)) {
            pps++;
        }
        // csd-0 is the first start code plus the SPS, and csd-1 is the rest from the second start
        // code. Math.min keeps both slices inside an array shorter than four bytes.
        videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsPps, 0, Math.min(pps, spsPps.length)).slice());
        videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(spsPps, Math.min(pps, spsPps.length), spsPps.length - Math.min(pps, spsPps.length)).slice());
        int videoTrack = muxer.addTrack(videoFormat);
        // -1 means no audio track; audio frames are then skipped when samples are written.
        int audioTrack = -1;
        boolean hasAudio = false;
        for (Frame frame : frames) {
            hasAudio |= !frame.video;
        }
        // Both fields must be positive: a 0 from a missing StartCapture field would give an
        // invalid audio format.
        if (hasAudio && sampleRate > 0 && channels > 0) {
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            // AudioSpecificConfig of AAC-LC: object type 2, the rate's index, the channel count.
            int rateIndex = 4;
            for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
                if (AAC_SAMPLE_RATES[i] == sampleRate) {
                    rateIndex = i;
                }
            }
            // Object type 2 takes the top 5 bits, the rate index the next 4, and the channels the
            // next 4. For 44100 Hz stereo that is 0x1000 | 0x200 | 0x10 = 0x1210, written as bytes
            // 0x12 0x10.
            int asc = (2 << 11) | (rateIndex << 7) | (channels << 3);
            audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (asc >> 8), (byte) asc}));
            audioTrack = muxer.addTrack(audioFormat);
        }
        muxer.start();
        // Timestamps are relative to the recording's first frame, which is a video key frame.
        long first = frames.get(0).ms;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (Frame frame : frames) {
            if (!frame.video && audioTrack < 0) {
                continue;
            }
            // Milliseconds become microseconds, and earlier audio is clamped to 0. For example, a
            // frame at 1500 ms with first at 1000 gets 500000.
            info.set(0, frame.data.length, Math.max(0, frame.ms - first) * 1000,
                    frame.key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(frame.video ? videoTrack : audioTrack, ByteBuffer.wrap(frame.data), info);
        }
        muxer.stop();
        muxer.release();
    }

    /** Tells the game the recorder's state, shaped as ScreenShot's own messages. */
    private static void report(int dataCode, String fileName, int type, int id, String msg) {
        // Without a registered callback, reports are dropped.
        if (EventCallback.callback == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("dataCode", dataCode);
            json.put("fileName", fileName);
            json.put("coverName", "");
            json.put("recoredType", type);
            json.put("videoID", id);
            // progress is 100 only for OK reports, including the successful file write.
            json.put("progress", dataCode == GameRecordStateCode.GAME_RECORD_CODE_OK ? 100 : 0);
            json.put("jsonMsg", msg);
        } catch (JSONException e) {
            // These puts use fixed keys and finite values, so this is not expected to run. If it
            // does, it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        EventCallback.callback.JsonCallback(json.toString());
    }
}
