/*
 * Parcelable record for a single broadcast receiver (process name, component and intent filters),
 * written and read as one entry of the receiver list in AltPackageParserCache.
 */
package com.melvabex.sandbox.parser;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvabex.sandbox.utilities.MyLog;

public class AltReceiverInfoCache implements Parcelable {

    public String processName;
    public ComponentName componentName;
    public IntentFilter[] intentFilters;

    public static final Parcelable.Creator<AltReceiverInfoCache> CREATOR = new Parcelable.Creator<AltReceiverInfoCache>() {
        @Override
        public AltReceiverInfoCache createFromParcel(Parcel source) {
            return new AltReceiverInfoCache(source);
        }

        @Override
        public AltReceiverInfoCache[] newArray(int size) {
            return new AltReceiverInfoCache[size];
        }
    };

    public AltReceiverInfoCache() {
    }

    protected AltReceiverInfoCache(Parcel source) {
        processName = source.readString();
        // componentName is preceded by a 1 or 0 flag, so a null component comes back as null.
        if (source.readInt() == 1) {
            componentName = ComponentName.CREATOR.createFromParcel(source);
        }

        try {
            // On OutOfMemoryError, intentFilters stays null and the object is still returned with
            // its process name and component.
            intentFilters = source.createTypedArray(IntentFilter.CREATOR);
        } catch (OutOfMemoryError e) {
            MyLog.e("receiverInfo  OOM %d ", source.readInt());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(processName);
        if (componentName == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            componentName.writeToParcel(dest, flags);
        }
        // This must remain the last write so that it matches the read order in the Parcel
        // constructor.
        dest.writeTypedArray(intentFilters, flags);
    }
}
