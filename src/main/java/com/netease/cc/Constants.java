/*
 * Holds the shared constants of the recording API: string names for commands and notifications,
 * int-backed enums for quality and record type, status codes, and int selectors for audio source,
 * video source and screen orientation. CCRecord uses
 * GameRecordStateCode.GAME_RECORD_CODE_UNKNOWN_ERROR as its init failure result, and
 * GameRecordType.getValue as the int it passes to RecordLib.StopRecord.
 */
package com.netease.cc;

public class Constants {

    public static final String MERGE_VIDEOS = "MergeVideos";
    public static final String ENABLE_CLOUD_STORAGE = "EnableCloudStorage";
    public static final String UPLOAD_RECORD = "UploadRecord";
    public static final String SET_PLAYER_ID = "SetPlayerID";
    public static final String ACTION_LOG = "GameRecordAction";
    public static final String CAPTURE_START = "StartCapture";
    public static final String CAPTURE_STOP = "StopCapture";

    public static final String NOTIFY_MERGE_VIDEOS = "NotifyMergeVideos";
    public static final String NOTIFY_UPLOAD_PROGRESS = "NotifyUploadProgress";
    public static final String NOTIFY_UPLOAD_RECORD = "NotifyUploadRecord";
    public static final String NOTIFY_WRITE_FILE = "NotifyWriteFile";

    /**
     * Numeric values aren't in declaration order (SuperHigh is 4 but comes after Low at 3), so
     * code should read getValue, not ordinal.
     */
    public enum GameRecordQuality {
        RecordQuality_High(1),
        RecordQuality_Medium(2),
        RecordQuality_Low(3),
        RecordQuality_SuperHigh(4),
        RecordQuality_ScreenRes_High(5),
        RecordQuality_ScreenRes_Medium(6),
        RecordQuality_ScreenRes_SuperHigh(7),
        RecordQuality_CUSTOME(8);

        GameRecordQuality(int value) {
            setValues(value);
        }

        private int val;

        public int getValue() {
            return val;
        }

        /**
         * Enum constants are single shared objects, so calling this changes the value every user
         * sees, including fromValue lookups.
         */
        public void setValues(int val) {
            this.val = val;
        }
    }

    public enum GameRecordType {
        Record_Unknown(-1),
        Global_Record(0),
        Highlight_Record(1),
        DeathReplay_Record(2);

        private int val;

        GameRecordType(int value) {
            setValues(value);
        }

        /**
         * Searches linearly and returns the first constant whose value matches. An unmatched value
         * such as 5 returns Record_Unknown, and so does -1.
         */
        public static GameRecordType fromValue(int value) {
            for (GameRecordType m : values()) {
                if (m.getValue() == value) {
                    return m;
                }
            }
            return Record_Unknown;
        }

        public int getValue() {
            return val;
        }

        public void setValues(int val) {
            this.val = val;
        }
    }

    /**
     * This is an inner class, but its members are compile-time constants, so callers read them
     * through the class name, as CCRecord does.
     */
    public class GameRecordStateCode {

        /**
         * 0 means success and every other code here is negative: -1 to -12 are general, the -200s
         * cover upload and game-audio push, the -300s cover screen-capture permission, and -401
         * covers the audio encoder.
         */
        public static final int GAME_RECORD_CODE_OK = 0;
        public static final int GAME_RECORD_CODE_UNKNOWN_JSON_COMMAND = -1;
        public static final int GAME_RECORD_CODE_JSON_PARAM_INVALID = -2;
        public static final int GAME_RECORD_CODE_NOT_INIT = -10;
        public static final int GAME_RECORD_CODE_NOT_CAPTURE_YET = -11;
        public static final int GAME_RECORD_CODE_ALREADY_RECORDING = -12;


        //===========upload error==============
        public static final int GAME_RECORD_CODE_CLOUD_UPLOAD_NOT_ENABLED = -200;
        public static final int GAME_RECORD_CODE_UPLOAD_FILE_NOT_EXIST = -201;


        //===========audio error==============

        // push audio game
        public static final int GAME_RECORD_CODE_ASYNC_AUDIO_GAME_PUSH_ERROR = -207;
        public static final int GAME_RECORD_CODE_ASYNC_AUDIO_GAME_PUSH_EXCEPTION = -208;

        // 音频编码器初始化失败
        public static final int GAME_RECORD_CODE_ASYNC_AUDIO_ENCODER_INIT_ERROR = -401;


        //===========capture error==============

        // Capture Screen 权限申请
        public static final int GAME_RECORD_CODE_ASYNC_CAPTURE_SCREEN_PERMISSION_EXCEPTION = -307;
        public static final int GAME_RECORD_CODE_ASYNC_CAPTURE_SCREEN_PERMISSION_FAILED = -308;


        /**
         * Returned by ccGameRecordInit whenever it catches a Throwable.
         */
        public static final int GAME_RECORD_CODE_UNKNOWN_ERROR = -1001;
    }

    /**
     * Audio source selectors run from 1 to 3, just like the video source selectors below, and
     * orientation uses 1 and 2, so 0 is not a valid value in any of these groups.
     */
    public static final int AUDIO_FROM_MIC = 1;
    public static final int AUDIO_FROM_PROCESS_CAPTURE = 2;
    public static final int AUDIO_FROM_GAME_PUSH = 3;

    public static final int VIDEO_FROM_GAME_TEXTURE = 1;
    public static final int VIDEO_FROM_SCREEN = 2;
    public static final int VIDEO_FROM_VULKAN = 3;

    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 2;
}
