/*
 * Carries no fields across a parcel: writeToParcel writes nothing and createFromParcel returns a
 * new empty instance, so SystemIndex arguments in IMagtService calls arrive empty.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/** A system index slot that the tuning service answers into. */
public class SystemIndex implements Parcelable {
    public SystemIndex() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SystemIndex> CREATOR = new Creator<SystemIndex>() {
        @Override
        public SystemIndex createFromParcel(Parcel in) {
            return new SystemIndex();
        }

        @Override
        public SystemIndex[] newArray(int size) {
            return new SystemIndex[size];
        }
    };
}
