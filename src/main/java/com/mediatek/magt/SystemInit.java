/*
 * Parcelable registration record sent with IMagtService.init. writeToParcel and the Parcel
 * constructor move ten fields in one fixed order, and CREATOR sends reading to that constructor.
 * MAGTInitProvider writes packageName into its shared instance.
 */
package com.mediatek.magt;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/** What a client tells the tuning service when it registers. */
public class SystemInit implements Parcelable {
    public String clientVersion;
    public String systemVersion;
    public int tid;
    public int pid;
    public int render_tid;
    public String packageName;
    public byte[] appLicense;
    public byte[] signature;
    /**
     * Written as a strong binder, so the receiving process gets a live reference to the client's
     * object, not a copy.
     */
    public IBinder clientDeathListener;
    public int featureInst;

    public SystemInit() {
    }

    /**
     * Reads must follow writeToParcel's order field for field; any added field needs the same
     * position on both sides.
     */
    protected SystemInit(Parcel in) {
        clientVersion = in.readString();
        systemVersion = in.readString();
        tid = in.readInt();
        pid = in.readInt();
        render_tid = in.readInt();
        packageName = in.readString();
        // createByteArray returns null when null was written, so a missing license or signature
        // comes through as null.
        appLicense = in.createByteArray();
        signature = in.createByteArray();
        clientDeathListener = in.readStrongBinder();
        featureInst = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientVersion);
        dest.writeString(systemVersion);
        dest.writeInt(tid);
        dest.writeInt(pid);
        dest.writeInt(render_tid);
        dest.writeString(packageName);
        dest.writeByteArray(appLicense);
        dest.writeByteArray(signature);
        dest.writeStrongBinder(clientDeathListener);
        dest.writeInt(featureInst);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SystemInit> CREATOR = new Creator<SystemInit>() {
        @Override
        public SystemInit createFromParcel(Parcel in) {
            return new SystemInit(in);
        }

        @Override
        public SystemInit[] newArray(int size) {
            return new SystemInit[size];
        }
    };
}
