// Stand-in for the channel SDK's SdkMgr (a sign-in SDK, not rebuilt here): its properties, read
// as numbers by getPropInt.
package com.netease.ntunisdk.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SdkMgr {
    private static final SdkMgr inst = new SdkMgr();
    public final Map<String, String> props = new ConcurrentHashMap<>();

    public static SdkMgr getInst() {
        return inst;
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
