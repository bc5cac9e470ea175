/*
 * Connects a Unity game to a CCRecord game recorder on Android. Unity calls the public methods,
 * and the settings they pass are stored in fields. StartCapture turns those fields into a JSON
 * string and a RecordConfig for the chosen video source: screen projection, a GL texture or a
 * Vulkan buffer. Recorder status and media projection errors go back to the Unity object
 * ScreenMonoObject through OnGameRecordStateCode. The recorder is created once, by Setup(true) or
 * InitOpenglContext, and every method that touches m_Recorder needs that to have happened first.
 * UnInit drops the recorder, and Reset restores the defaults so setup can run again.
 */
package com.netease.CTT1;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.opengl.EGL14;
import android.opengl.EGLContext;

import com.netease.cc.CCRecord;
import com.netease.cc.Constants;
import com.netease.cc.ICCRecord;
import com.netease.cc.RecordConfig;
import com.netease.cc.ccvkimage.CCHBuffer;
import com.netease.cc.mediaprojection.MediaProjectionUtils;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenShot {
    /**
     * Static, so one value is shared by every instance. It is captured from the calling thread's
     * current EGL context and used only for the GameTexture source.
     */
    private static EGLContext m_Context;
    /**
     * Holds the most recently constructed instance, which is how the static entry points
     * InitOpenglContext and onActivityResultStatic reach instance state.
     */
    private static ScreenShot screenShot;

    static
    {
        // Runs when the class is initialised, so the native methods declared at the end of the
        // class are bound before any of them can be called.
        System.loadLibrary("ScreenShot");
    }

    /**
     * Three slots handed to withGameTexture: flipH as 1 or 0, flipV as 1 or 0, then the rotate
     * value, all filled in by SetTextureRecord.
     */
    private Object[] textureRatation = new Object[3];

    private String TAG = "ScreenShot";
    private MediaProjection mp = null;

    private VideoRecordWay m_VideoRecordWay = VideoRecordWay.ScreenCapture;
    private AudioRecordWay m_AudioRecordWay = AudioRecordWay.MicCapture;
    private int m_Quality = Constants.GameRecordQuality.RecordQuality_Low.getValue();

    private int m_TextreId = 0;

    private int m_AudioSampleRate;
    private int m_Channels;
    private int m_BitsPerSample;
    private int m_OptionalSize;
    private int m_OptionalAudioPollRateMs;

    private int m_OutVideoWidth;
    private int m_OutVideoHeight;
    private int m_OutVideoFps;
    private long m_OutVideoBitrate;

    private CCRecord m_Recorder = null;
    private RecordConfig m_RecordConfig = null;
    private String m_RecordJson;

    /**
     * Receives RGBA frames for the Vulkan source; it is created by SetTextureRecord and filled by
     * SwapData.
     */
    private CCHBuffer m_VulkanBuffer = null;
    private ByteBuffer m_VulkanByteBuffer = null;

    private boolean m_Init = false;

    /**
     * Stays -1 until SetTextureRecord or a successful projection request sets it, and Reset puts
     * it back to -1.
     */
    private int m_Width = -1;
    private int m_Height = -1;

    private String m_InitJson = "";

    public ScreenShot() {
        screenShot = this;
    }

    /**
     * Called on every StartCapture, so both the JSON and the RecordConfig reflect whatever the
     * setters stored last.
     */
    private void GenerateConfig() {
        JSONObject json = new JSONObject();
        try {
            json.put("audioSampleRate", m_AudioSampleRate);
            json.put("audioChannelCount", m_Channels);
            json.put("audioBitsPerSample", m_BitsPerSample);
            json.put("recordQuality", m_Quality);
            // Only custom quality sends explicit output width, height, fps and bitrate; for the
            // other quality levels the recorder receives just recordQuality.
            if (m_Quality == Constants.GameRecordQuality.RecordQuality_CUSTOME.getValue()) {
                json.put("outVideoWidth", m_OutVideoWidth);
                json.put("outVideoHeight", m_OutVideoHeight);
                json.put("outVideoFps", m_OutVideoFps);
                json.put("outVideoBitrate", m_OutVideoBitrate);
            }
            if (m_VideoRecordWay == VideoRecordWay.ScreenCapture) {
                json.put("captureType", Constants.VIDEO_FROM_SCREEN);
            } else if (m_VideoRecordWay == VideoRecordWay.GameTexture) {
                json.put("captureType", Constants.VIDEO_FROM_GAME_TEXTURE);
            } else if (m_VideoRecordWay == VideoRecordWay.GameVulkanTexture) {
                json.put("captureType", Constants.VIDEO_FROM_VULKAN);
            }
            json.put("inputWidth", m_Width);
            json.put("inputHeight", m_Height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m_RecordJson = json.toString();

        RecordConfig.Builder rcBuile = new RecordConfig.Builder();
        if (m_VideoRecordWay == VideoRecordWay.ScreenCapture) {
            // For screen capture, mp stays null unless SetNewPermissionPolicyEnable succeeded
            // earlier.
            rcBuile.withScreenCapture(mp);
        } else if (m_VideoRecordWay == VideoRecordWay.GameTexture) {
            rcBuile.withGameTexture(m_TextreId, m_Context, textureRatation);
        } else if (m_VideoRecordWay == VideoRecordWay.GameVulkanTexture) {
            rcBuile.withVulkanCapture(m_VulkanBuffer);
        }
        m_RecordConfig = rcBuile.build();
    }

    public static void InitOpenglContext() {
        // Must run on the thread where the game's GL context is current. If no instance has been
        // constructed, screenShot is null and the next line throws a NullPointerException.
        m_Context = EGL14.eglGetCurrentContext();
        screenShot.InitRecord();
    }

    private void InitRecord() {
        // This guard means only the first call creates the recorder. The m_InitJson it uses is
        // whatever Setup stored before that first call.
        if (m_Init == false) {
            m_Init = true;
            m_Recorder = new CCRecord();
            m_Recorder.ccGameRecordInit(m_InitJson, new ICCRecord.CCGameRecordCallback() {
                @Override
                public void JsonCallback(String json) {
                    // Recorder state JSON is forwarded unchanged to Unity.
                    UnityPlayer.UnitySendMessage("ScreenMonoObject", "OnGameRecordStateCode", json);
                }
            });
        }
    }

    public native void InitNDK();

    public void SetCacheTime(int seconds) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "GameRecordSetVideoCacheMs");
            // Converts seconds to milliseconds, for example 30 becomes 30000.
            json.put("VideoCacheMs", seconds * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m_Recorder.ccGameRecordExecuteCommand(json.toString());
    }

    public void SetRecordRect(
            boolean capture,
            float rectX,
            float rectY,
            float rectW,
            float rectH) {

    }

    public void SetLut(String iammgeFileName, boolean generateMipmaps, int lutID) throws IOException {

    }

    public void SetWaterMark(boolean enable, String path, boolean keepRatio, int width, int height, int alpha, int position) throws IOException {

    }

    public void SetCoverSetting(String Srogg, float Scale, int Mod) {

    }

    public void SetNewPermissionPolicyEnable(boolean Enable) {
        // The Enable flag is not read; each call starts a new media projection request, and its
        // result arrives through onActivityResultStatic.
        MediaProjectionUtils.RequestMediaProjection(
                UnityPlayer.currentActivity,
                new MediaProjectionUtils.ReqMediaProjectionCallback() {
                    @Override
                    public void onError(int dataCode, String msg) {
                        // Failure is sent in the same shape and on the same Unity channel as
                        // recorder status, with empty or zero placeholders and recoredType -1.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("dataCode", dataCode);
                            json.put("fileName", "");
                            json.put("coverName", "");
                            json.put("recoredType", -1);
                            json.put("videoID", 0);
                            json.put("progress", 0);
                            json.put("jsonMsg", msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        UnityPlayer.UnitySendMessage("ScreenMonoObject", "OnGameRecordStateCode", json.toString());
                    }

                    @Override
                    public void onSuccess(int width, int height, MediaProjection p) {
                        // Only stores the size and projection; they take effect at the next
                        // StartCapture.
                        m_Width = width;
                        m_Height = height;
                        mp = p;
                    }
                });
    }

    public void SetPlayID(String PlayID) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "GameRecordSetPlayerID");
            json.put("PlayerID", PlayID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m_Recorder.ccGameRecordExecuteCommand(json.toString());
    }

    public void SetQuality(int Quality, int Size, int Width, int Height, long Bitrate) {
        m_Quality = Quality;
        // quality 8 takes custom output settings
        if (m_Quality == Constants.GameRecordQuality.RecordQuality_CUSTOME.getValue()) {
            m_OutVideoWidth = Size;
            m_OutVideoHeight = Width;
            m_OutVideoFps = Height;
            m_OutVideoBitrate = Bitrate;
        }
    }

    public void SetRGBARecord() {

    }

    public void SetTextureRecord(boolean liquid, int width, int height, int textureID, boolean flipH, boolean flipV, int rotate) {
        m_Width = width;
        m_Height = height;
        // When liquid is true the source is a GL texture; otherwise it is the Vulkan path, which
        // receives frames through SwapData.
        if (liquid) {
            m_VideoRecordWay = VideoRecordWay.GameTexture;

            m_TextreId = textureID;

            textureRatation[0] = flipH ? 1 : 0;
            textureRatation[1] = flipV ? 1 : 0;
            textureRatation[2] = rotate;

        } else {
            m_VideoRecordWay = VideoRecordWay.GameVulkanTexture;

            // A fresh buffer per call; the one it replaces is released here, the last one by Reset.
            if (m_VulkanBuffer != null) {
                m_VulkanBuffer.Release();
            }
            m_VulkanBuffer = new CCHBuffer(width, height);
        }
    }

    public void SetIFrameInterval(float seconds) {

    }

    public void EnableAudioPlaybackCapture(boolean enable) {
        if (enable) {
            m_AudioRecordWay = AudioRecordWay.MediaVoice;
        } else {
            m_AudioRecordWay = AudioRecordWay.MicCapture;
        }
    }

    public void EnableRecordAudio(boolean enable) {

    }

    /**
     * Always returns 0. On the native branch the recorder is not created here, so it must come
     * from a later InitOpenglContext.
     */
    public int Setup(boolean useRecordLib, String InitJson) {
        m_InitJson = InitJson;
        if (useRecordLib) {
            InitRecord();
        } else {
            InitNDK();
        }
        return 0;
    }

    public int StartRecord(int principalToken, int userNickId, int Type, int recordType, int roomId, int heroId, int battleId, String heroName, String fileNamePrefix, int startDeltaSeconds, int endDeltaSeconds, int comboTimeSeconds) {
        JSONObject json = new JSONObject();
        try {
            json.put("recordType", recordType);
            json.put("englishFileNamePrefix", fileNamePrefix);
            json.put("chineseHeroName", heroName);
            // The three time values are converted from seconds to milliseconds. The numeric ids
            // are sent as strings.
            json.put("startDeltaMs", startDeltaSeconds * 1000);
            json.put("endDeltaMs", endDeltaSeconds * 1000);
            json.put("comboTimeMs", comboTimeSeconds * 1000);
            json.put("heroId", Integer.toString(heroId));
            json.put("battleId", Integer.toString(battleId));
            json.put("roomId", Integer.toString(roomId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m_Recorder.ccGameRecordStartRecord(json.toString());
    }

    public int Stop(int Type) {
        // Maps -1, 0, 1 and 2 to recorder types. Any other value makes no call, yet the method
        // still returns 0.
        if (Type == -1) {
            m_Recorder.ccGameRecordStop(Constants.GameRecordType.Record_Unknown);
        } else if (Type == 0) {
            m_Recorder.ccGameRecordStop(Constants.GameRecordType.Global_Record);
        } else if (Type == 1) {
            m_Recorder.ccGameRecordStop(Constants.GameRecordType.Highlight_Record);
        } else if (Type == 2) {
            m_Recorder.ccGameRecordStop(Constants.GameRecordType.DeathReplay_Record);
        }
        return 0;
    }

    public int PauseRecord(boolean Enable) {
        return 0;
    }

    public void EnableCloudStorage(boolean Enable, String url) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "EnableCloudStorage");
            // Both branches send the token; only the enable flag differs, 1 or 0.
            if (Enable) {
                json.put("enable", 1);
                json.put("token", url);
            } else {
                json.put("enable", 0);
                json.put("token", url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m_Recorder.ccGameRecordExecuteCommand(json.toString());
    }

    public int StartCapture() {
        // The config must be rebuilt before starting, because the source and sizes may have
        // changed since the last capture.
        GenerateConfig();
        return m_Recorder.ccGameRecordStartCapture(m_RecordJson, m_RecordConfig);
    }

    public int StopCapture() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "StopCapture");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m_Recorder.ccGameRecordExecuteCommand(json.toString());
        return 0;
    }

    public int InitGameVoice(int sampleRate, int channels, int bitsPerSample, int optionalSize, int audioPollRateMs) {
        m_AudioRecordWay = AudioRecordWay.GameVoice;

        m_AudioSampleRate = sampleRate;
        m_Channels = channels;
        m_BitsPerSample = bitsPerSample;
        m_OptionalSize = optionalSize;
        m_OptionalAudioPollRateMs = audioPollRateMs;

        return 0;
    }

    public void PushGameVoiceData(byte[] audioData, int dataSize) {
        m_Recorder.ccGameRecordPushGameVoice(audioData, dataSize);
    }

    int voiceDataBufferSize = -1;
    ByteBuffer voiceDataBuffer;

    public void PushGameVoiceDataByIntPtr(int dataSize) {
        // The buffer only grows, so it is reallocated when a larger size arrives. For example,
        // 4096 then 2048 reuses the 4096-byte buffer, and dataSize tells the recorder how many
        // bytes are valid.
        if (dataSize > voiceDataBufferSize) {
            voiceDataBufferSize = dataSize;
            voiceDataBuffer = ByteBuffer.allocateDirect(voiceDataBufferSize).order(ByteOrder.LITTLE_ENDIAN);
        }
        // Rewinds so the native fill starts at position 0 of the reused buffer.
        voiceDataBuffer.rewind();
        getVoiceData(voiceDataBuffer);
        m_Recorder.ccGameRecordPushGameVoice(voiceDataBuffer, dataSize);
    }

    public void UnInit() {
        // Without an initialised recorder this does nothing. Otherwise it shuts the recorder down
        // and Reset clears m_Init so InitRecord can build a new one.
        if (m_Init) {
            m_Recorder.ccGameRecordUnInit();
            m_Recorder = null;

            Reset();
        }
    }

    public int CommandExecute(String json) {
        return m_Recorder.ccGameRecordExecuteCommand(json);
    }

    public void PushRGBAData(byte[] RGBAData) {

    }

    private void Reset() {
        m_VideoRecordWay = VideoRecordWay.ScreenCapture;
        m_AudioRecordWay = AudioRecordWay.MicCapture;
        m_Quality = Constants.GameRecordQuality.RecordQuality_Low.getValue();

        m_TextreId = 0;

        m_AudioSampleRate = 0;
        m_Channels = 0;
        m_BitsPerSample = 0;
        m_OptionalSize = 0;
        m_OptionalAudioPollRateMs = 0;

        m_Recorder = null;
        m_RecordConfig = null;

        m_InitJson = "";

        if (m_VulkanBuffer != null) {
            m_VulkanBuffer.Release();
            m_VulkanBuffer = null;
        }

        // The native destroyData runs only if SwapData ever allocated the frame buffer.
        if (m_VulkanByteBuffer != null) {
            m_VulkanByteBuffer = null;

            destroyData();
        }

        m_Init = false;

        m_Height = -1;
        m_Width = -1;
    }

    private void onActivityResult(int requestCode, int resultCode, Intent data) {
        MediaProjectionUtils.onActivityResult(UnityPlayer.currentActivity, requestCode, resultCode, data);
    }

    public static void onActivityResultStatic(int requestCode, int resultCode, Intent data) {
        // A no-op when no instance exists; otherwise it forwards the activity result so the
        // pending projection request can finish.
        if (screenShot != null) {
            screenShot.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void SwapData() {
        // Order matters here: the native side swaps first, then getData copies the frame into the
        // direct buffer, and then it is pushed to m_VulkanBuffer. That buffer is null unless
        // SetTextureRecord took the non-liquid path.
        swapBuffer();

        if (m_VulkanByteBuffer == null || m_VulkanByteBuffer.capacity() < m_Width * m_Height * 4) {
            // 4 bytes per RGBA pixel, e.g. 1280x720 gives 3686400 bytes. Kept until Reset, and
            // allocated again when SetTextureRecord sets a larger size.
            m_VulkanByteBuffer = ByteBuffer.allocateDirect(m_Width * m_Height * 4).order(ByteOrder.LITTLE_ENDIAN);
        }
        getData(m_VulkanByteBuffer);
        m_VulkanBuffer.PushRGBA(m_VulkanByteBuffer, m_Width * m_Height * 4);
    }

    public native void swapBuffer();

    public native void getData(ByteBuffer buffer);

    public native void destroyData();

    public native void getVoiceData(ByteBuffer buffer);

}
