/*
 * A Parcelable with no fields: writeToParcel writes nothing and CREATOR builds a fresh empty
 * instance without reading, so arrays of it cross the binder as entries with no content.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/** A game configuration entry handed to the tuning service. */
public class GameConfig implements Parcelable {
    public GameConfig() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GameConfig> CREATOR = new Creator<GameConfig>() {
        @Override
        public GameConfig createFromParcel(Parcel in) {
            return new GameConfig();
        }

        @Override
        public GameConfig[] newArray(int size) {
            return new GameConfig[size];
        }
    };
}
