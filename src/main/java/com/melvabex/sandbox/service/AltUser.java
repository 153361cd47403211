package com.melvabex.sandbox.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One user of the sandbox, as the package manager hands it to a client process at its start.
 */
public class AltUser implements Parcelable {
    public int userId;

    public AltUser(int userId) {
        this.userId = userId;
    }

    protected AltUser(Parcel in) {
        this.userId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
    }

    public static final Creator<AltUser> CREATOR = new Creator<AltUser>() {
        @Override
        public AltUser createFromParcel(Parcel in) {
            return new AltUser(in);
        }

        @Override
        public AltUser[] newArray(int size) {
            return new AltUser[size];
        }
    };
}
