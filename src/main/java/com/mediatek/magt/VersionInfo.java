/*
 * Immutable three-part version; getVersionString joins the parts with dots, e.g. 1, 2, 30 gives
 * "1.2.30".
 */
package com.mediatek.magt;

/** A version as major.minor.build. */
public final class VersionInfo {
    public final int major;
    public final int minor;
    public final int build;

    public VersionInfo(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    public String getVersionString() {
        return major + "." + minor + "." + build;
    }
}
