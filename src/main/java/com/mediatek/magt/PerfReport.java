/*
 * A Parcelable with no fields: nothing is written and CREATOR reads nothing, so each instance sent
 * through IMagtService arrives as a new empty PerfReport on the other side.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/** A performance report slot that the tuning service answers into. */
public class PerfReport implements Parcelable {
    public PerfReport() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PerfReport> CREATOR = new Creator<PerfReport>() {
        @Override
        public PerfReport createFromParcel(Parcel in) {
            return new PerfReport();
        }

        @Override
        public PerfReport[] newArray(int size) {
            return new PerfReport[size];
        }
    };
}
