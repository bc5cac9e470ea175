/*
 * Mutable record of one client's registration and what it set up, filled by save and
 * setThreadLoads and cleared by reset. save marks it registered and not died. reset returns every
 * field to its zero value and empties the map, so a reset state reads as never registered.
 */
package com.mediatek.magt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a MAGTService client registered with the service, kept so that
 * checkServiceInitialization can replay it after the service died.
 */
public class ServiceState {
    public boolean registered;
    public boolean died;
    public MAGTService service;
    public SystemInit initData;
    public int option;
    public int activeCode;
    public int flags;
    public boolean gameConfigSet;
    public GameConfig[] gameConfigArray;
    public int gameConfigCount;
    public boolean threadLoadsSet;
    public ThreadLoad[] threadLoadArray;
    public int threadLoadCount;
    /** The registered threads by thread id. */
    public final Map<Integer, ThreadLoad> threadLoadMap = new LinkedHashMap<>();
    public boolean serviceStarted;
    public int serviceFlags;

    public void reset() {
        registered = false;
        died = false;
        service = null;
        initData = null;
        option = 0;
        activeCode = 0;
        flags = 0;
        gameConfigSet = false;
        gameConfigArray = null;
        gameConfigCount = 0;
        threadLoadsSet = false;
        threadLoadArray = null;
        threadLoadCount = 0;
        threadLoadMap.clear();
        serviceStarted = false;
        serviceFlags = 0;
    }

    /** Records a registration; a replayed init records it again and ends the died state. */
    public void save(MAGTService service, SystemInit initData, int option, int activeCode, int flags) {
        this.service = service;
        this.initData = initData;
        this.option = option;
        this.activeCode = activeCode;
        this.flags = flags;
        registered = true;
        died = false;
    }

    /**
     * Keeps the caller's array as it is, but copies the first threadCount entries into the map, so
     * later edits to those ThreadLoad objects don't reach it. A repeated tid keeps its first
     * position but takes the last values: tids 5, 7, 5 leave two entries, 5 then 7, with 5 holding
     * the third entry's priority and group. A threadCount beyond the array's length throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setThreadLoads(ThreadLoad[] threadLoads, int threadCount) {
        threadLoadArray = threadLoads;
        threadLoadCount = threadCount;
        threadLoadsSet = true;
        threadLoadMap.clear();
        for (int i = 0; i < threadCount; i++) {
            ThreadLoad copy = new ThreadLoad();
            copy.tid = threadLoads[i].tid;
            copy.priority = threadLoads[i].priority;
            copy.tidGroup = threadLoads[i].tidGroup;
            threadLoadMap.put(copy.tid, copy);
        }
    }
}
