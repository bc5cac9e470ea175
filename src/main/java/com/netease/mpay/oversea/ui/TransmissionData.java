/*
 * Carries a payment page's URL and callback into the SDK's screens through an intent. The URL
 * travels in the parcel, while the callback stays in a static map under a numeric id. This works
 * only while the same process is alive: after a restart the map is empty and getCallback returns
 * null.
 */
package com.netease.mpay.oversea.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.mpay.oversea.PaymentCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What the SDK hands its screens through an intent. */
public class TransmissionData {
    /**
     * A payment page to open. The callback can't cross a parcel, so it waits in this process
     * under an id that the parcel carries.
     */
    public static class PaymentWebData implements Parcelable {
        /**
         * Shared by all instances and read from the activity side; a concurrent map because
         * entries are added and read on different threads.
         */
        private static final Map<Long, PaymentCallback> CALLBACKS = new ConcurrentHashMap<>();
        private static long nextId;

        public final String url;
        private final long callbackId;

        public PaymentWebData(String url, PaymentCallback callback) {
            this.url = url;
            synchronized (PaymentWebData.class) {
                // The class lock makes each id unique even when instances are built on several
                // threads.
                callbackId = ++nextId;
            }
            // A null callback is not stored, and getCallback then returns null.
            if (callback != null) {
                CALLBACKS.put(callbackId, callback);
            }
        }

        /**
         * Rebuilt from a parcel; it only looks up a callback that was registered earlier in this
         * process.
         */
        protected PaymentWebData(Parcel in) {
            url = in.readString();
            callbackId = in.readLong();
        }

        public PaymentCallback getCallback() {
            return CALLBACKS.get(callbackId);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must be written in the same order the parcel constructor reads: URL, then id.
            dest.writeString(url);
            dest.writeLong(callbackId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PaymentWebData> CREATOR = new Creator<PaymentWebData>() {
            @Override
            public PaymentWebData createFromParcel(Parcel in) {
                return new PaymentWebData(in);
            }

            @Override
            public PaymentWebData[] newArray(int size) {
                return new PaymentWebData[size];
            }
        };
    }
}
