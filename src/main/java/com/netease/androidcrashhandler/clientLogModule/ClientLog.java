/*
 * A single shared instance forwards each message to LogUtils at info level under the tag
 * "ClientLog"; nothing is stored.
 */
package com.netease.androidcrashhandler.clientLogModule;

import com.netease.androidcrashhandler.util.LogUtils;

/** The crash hunter's client log. */
public class ClientLog {
    private static final ClientLog sClientLog = new ClientLog();

    public static ClientLog getInstence() {
        return sClientLog;
    }

    public void sendClientLog(String msg) {
        LogUtils.i("ClientLog", msg);
    }
}
