/*
 * Shared singleton of plain fields with getters and setters; the defaults apply until a setter
 * changes them.
 */
package com.netease.androidcrashhandler.config;

/**
 * The crash hunter's settings: how many days crash files and zips are kept, how large a zip may
 * be to go over a mobile network, and where zips are uploaded (the system property
 * crashhunter.upload.url, by default the receiver on this machine).
 */
public class ConfigCore {
    private static final ConfigCore sConfigCore = new ConfigCore();
    private int mExpire = 7;
    /**
     * In kilobytes, as the setter's parameter name says, so 1024 means 1 MB.
     */
    private long mCarrierLimit = 1024;
    /**
     * The property is read once, when the singleton is created; after that the value changes only
     * through setmUploadUrl.
     */
    private String mUploadUrl = System.getProperty("crashhunter.upload.url", "http://127.0.0.1:8765/crashhunter/upload");

    public static ConfigCore getInstance() {
        return sConfigCore;
    }

    public int getmExpire() {
        return mExpire;
    }

    public void setmExpire(int days) {
        mExpire = days;
    }

    public long getmCarrierLimit() {
        return mCarrierLimit;
    }

    public void setmCarrierLimit(long kb) {
        mCarrierLimit = kb;
    }

    public String getmUploadUrl() {
        return mUploadUrl;
    }

    public void setmUploadUrl(String url) {
        mUploadUrl = url;
    }
}
