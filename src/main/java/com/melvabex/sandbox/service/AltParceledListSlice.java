package com.melvabex.sandbox.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parcelables sent through the sandbox's binders in one piece: the count, then each
 * item with its class name.
 */
public class AltParceledListSlice<T extends Parcelable> implements Parcelable {
    private List<T> list;

    public AltParceledListSlice() {
        this.list = new ArrayList<>();
    }

    public AltParceledListSlice(List<T> list) {
        this.list = list != null ? list : new ArrayList<T>();
    }

    public List<T> getList() {
        return list;
    }

    /**
     * Replaces the current items with those read from in, in the layout writeToParcel writes.
     */
    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        list = new ArrayList<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            list.add((T) in.readParcelable(AltParceledListSlice.class.getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(list.size());
        for (T item : list) {
            dest.writeParcelable(item, flags);
        }
    }

    public static final Creator<AltParceledListSlice> CREATOR = new Creator<AltParceledListSlice>() {
        @Override
        public AltParceledListSlice createFromParcel(Parcel in) {
            AltParceledListSlice slice = new AltParceledListSlice();
            slice.readFromParcel(in);
            return slice;
        }

        @Override
        public AltParceledListSlice[] newArray(int size) {
            return new AltParceledListSlice[size];
        }
    };
}
