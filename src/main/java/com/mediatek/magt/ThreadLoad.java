/*
 * Parcelable record of one thread: three ints written and read in the same order, tid, priority,
 * tidGroup. IMagtService sends it in arrays, and ServiceState copies it into its map.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/** A critical thread of the game: its id, priority and group. */
public class ThreadLoad implements Parcelable {
    public int tid;
    public int priority;
    public int tidGroup;

    public ThreadLoad() {
    }

    /**
     * Must read in writeToParcel's order; swapping two reads would silently exchange values, since
     * all three are ints.
     */
    protected ThreadLoad(Parcel in) {
        tid = in.readInt();
        priority = in.readInt();
        tidGroup = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tid);
        dest.writeInt(priority);
        dest.writeInt(tidGroup);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThreadLoad> CREATOR = new Creator<ThreadLoad>() {
        @Override
        public ThreadLoad createFromParcel(Parcel in) {
            return new ThreadLoad(in);
        }

        @Override
        public ThreadLoad[] newArray(int size) {
            return new ThreadLoad[size];
        }
    };
}
