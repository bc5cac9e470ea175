// Stand-in for Pixelworks' RenderAMClient, the client of the display chip's render service (a
// device, not rebuilt here). It answers as a device without the chip, keeps every command it is
// sent in commands, and answers getDeviceCommand from deviceAnswers, the device's side.
package com.prinovik.iris.mvdlibrary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RenderAMClient {
    private static RenderAMClient instance;
    public static int created;

    public final String engineClassName;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final Map<String, String> deviceAnswers = new HashMap<>();

    private RenderAMClient(String engineClassName) {
        this.engineClassName = engineClassName;
    }

    public static synchronized RenderAMClient getInstance(String engineClassName) {
        if (instance == null) {
            instance = new RenderAMClient(engineClassName);
            created++;
        }
        return instance;
    }

    public void reset() {
        synchronized (RenderAMClient.class) {
            instance = null;
        }
    }

    public boolean checkDeviceCapability() {
        return false;
    }

    public int queryChipCapability() {
        return 0;
    }

    public int getIrisHwSt() {
        return 0;
    }

    public String getDeviceCommand(String command) {
        return deviceAnswers.get(command);
    }

    public void setDeviceCommand(String command) {
        commands.add(command);
    }

    public boolean isSupportGameFrc() {
        return false;
    }

    public boolean isSupportGameFrcMode(int mode) {
        return false;
    }

    public boolean isSupportSuperResolution() {
        return false;
    }

    public int turnOnSuperResolution() {
        return -1;
    }

    public int turnOffSuperResolution() {
        return -1;
    }

    public int getRaApiVersion() {
        return 1;
    }
}
