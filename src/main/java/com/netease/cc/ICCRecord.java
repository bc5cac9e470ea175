/*
 * The API a game uses to drive the recorder. It initialises with a callback for state JSON, sends
 * JSON commands, starts capture with a RecordConfig, starts and stops recordings, and pushes its
 * own audio as a byte array or buffer.
 */
package com.netease.cc;

import java.nio.ByteBuffer;

/** The game recorder as the game sees it. */
public interface ICCRecord {
    /** Told each recorder state change as JSON. */
    interface CCGameRecordCallback {
        void JsonCallback(String json);
    }

    int ccGameRecordInit(String param, CCGameRecordCallback callback);

    int ccGameRecordExecuteCommand(String json);

    int ccGameRecordStartRecord(String jsonParam);

    void ccGameRecordUnInit();

    int ccGameRecordStartCapture(String jsonParam, RecordConfig conf);

    void ccGameRecordStop(Constants.GameRecordType gameRecordType);

    void ccGameRecordPushGameVoice(byte[] bytes, int length);

    void ccGameRecordPushGameVoice(ByteBuffer byteBuffer, int length);
}
