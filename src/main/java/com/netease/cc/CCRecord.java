/*
 * Implements ICCRecord by passing recording calls to the RecordLib wrappers and game voice data to
 * CaptureMgr. The native library loads once, when the class is first used. An atomic state moves
 * from idle to ready only after RecordLib.Init returns 0, and ccGameRecordUnInit moves it back so
 * init can run again. Init merges a device-info object into the caller's JSON. The command, start,
 * capture, stop and voice methods pass straight through without checking that state.
 */
package com.netease.cc;

import android.os.Build;

import com.netease.cc.capture.CaptureMgr;
import com.netease.cc.recordlib.RecordLib;
import com.netease.cc.utils.CaptureLog;
import com.netease.cc.utils.EventCallback;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CCRecord implements ICCRecord {

    static {
        // If the library can't be loaded, the class fails on first use and no method runs.
        System.loadLibrary("androidmainruns");
    }

    /**
     * This one value is sent as both sdk_version and sdk_build, and getVersion returns it.
     */
    private static int sdkVersion = 20001;
    private AtomicInteger state;
    private static int idleState = 0;
    private static int readyState = 1;

    public CCRecord() {
        state = new AtomicInteger(idleState);
    }

    @Override
    public int ccGameRecordInit(String param, CCGameRecordCallback callback) {
        int ret = 0;
        // When the state is already ready, init returns 0 at once and leaves the stored callback
        // and the native session unchanged.
        if (state.get() != readyState) {
            // The callback is stored even if the native init then fails.
            EventCallback.callback = callback;
            try {
                CaptureLog.setLevel(1);
                String encodeStr = createDeviceId();
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("system", "android");
                deviceInfo.put("sys_version", Build.VERSION.RELEASE);
                deviceInfo.put("device", Build.MODEL);
                deviceInfo.put("device_id", encodeStr);
                deviceInfo.put("mac", "-2");
                deviceInfo.put("sdk_version", String.valueOf(sdkVersion));
                deviceInfo.put("sdk_build", String.valueOf(sdkVersion));
                deviceInfo.put("client_no", encodeStr);

                // param must be JSON object text, or this throws and init returns -1001. A
                // "deviceInfo" key already in param is replaced.
                JSONObject json = new JSONObject(param);
                json.put("deviceInfo", deviceInfo);
                ret = RecordLib.Init(json.toString());
                // A nonzero native result is returned as is, and the state stays idle, so the next
                // call tries again.
                if (ret != 0) {
                    CaptureLog.error("CCRecord", "CCGameRecordInit Failed " + ret);
                } else {
                    state.set(readyState);
                    CaptureLog.info("CCRecord", "CCGameRecordInit Success, SDK Version is " + sdkVersion);
                }
            } catch (Throwable e) {
                CaptureLog.error("CCRecord", e.toString());
                ret = Constants.GameRecordStateCode.GAME_RECORD_CODE_UNKNOWN_ERROR;
            }
        }
        return ret;
    }

    // Formats the natively encoded device string as a UUID-like id
    private String createDeviceId() {
        String deviceStr = Build.ID + Build.MODEL + Build.HOST;
        String encodeStr = a(deviceStr);
        // Needs the string returned on the line above to be at least 20 characters, or substring
        // throws. A 32-character string gives groups of 8, 4, 4, 4 and 12 characters, 36 in total
        // with the hyphens.
        return encodeStr.substring(0, 8) + '-' + encodeStr.substring(8, 12) + '-' + encodeStr.substring(12, 16) + '-' + encodeStr.substring(16, 20) + '-' + encodeStr.substring(20);
    }

    @Override
    public int ccGameRecordExecuteCommand(String json) {
        CaptureLog.info("CCRecord", "ccGameRecordExecuteCommand- " + json);
        return RecordLib.Command(json);
    }

    @Override
    public int ccGameRecordStartRecord(String jsonParam) {
        CaptureLog.info("CCRecord", "ccGameRecordStartRecord: jsonParam:" + jsonParam);
        return RecordLib.StartRecord(jsonParam);
    }

    @Override
    public void ccGameRecordUnInit() {
        // The state is reset before the native uninit, so a later init call always reaches
        // RecordLib.Init again.
        state.set(idleState);
        RecordLib.UnInitRecord();
        CaptureLog.info("CCRecord", "ccGameRecordUnInit Success");
    }

    @Override
    public int ccGameRecordStartCapture(String jsonParam, RecordConfig conf) {
        return RecordLib.StartCapture(jsonParam, conf);
    }

    @Override
    public void ccGameRecordStop(Constants.GameRecordType gameRecordType) {
        // Sends the enum's int value, for example 1 for Highlight_Record.
        RecordLib.StopRecord(gameRecordType.getValue());
    }

    @Override
    public void ccGameRecordPushGameVoice(byte[] bytes, int length) {
        CaptureMgr mgr = CaptureMgr.GetInstance();
        // With no CaptureMgr instance, the voice data is dropped silently.
        if (mgr != null) {
            // ByteBuffer.wrap shares the array rather than copying it.
            mgr.ccGameRecordPushGameVoice(ByteBuffer.wrap(bytes), length);
        }
    }

    @Override
    public void ccGameRecordPushGameVoice(ByteBuffer byteBuffer, int length) {
        CaptureMgr mgr = CaptureMgr.GetInstance();
        if (mgr != null) {
            mgr.ccGameRecordPushGameVoice(byteBuffer, length);
        }
    }

    public int getVersion() {
        return sdkVersion;
    }

    private native String a(String deviceStr);
}
