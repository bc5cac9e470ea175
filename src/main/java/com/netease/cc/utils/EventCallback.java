/*
 * Holds the process-wide callback that RecordLib.report sends to.
 */
package com.netease.cc.utils;

import com.netease.cc.ICCRecord;

/** Where the recorder sends its state JSON: the callback of the last init. */
public class EventCallback {
    /**
     * volatile so recorder threads see the latest assignment. While it is null, reports are
     * dropped.
     */
    public static volatile ICCRecord.CCGameRecordCallback callback;
}
