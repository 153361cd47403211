package com.melvabex.sandbox.sync.account;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One account as the sandbox's account service lists it: isSystem is true for an account of the
 * real device, false for one stored in the sandbox.
 */
public class AccountWrapper implements Parcelable {
    public String name;
    public String type;
    public boolean isSystem;

    public AccountWrapper(String name, String type, boolean isSystem) {
        this.name = name;
        this.type = type;
        this.isSystem = isSystem;
    }

    protected AccountWrapper(Parcel in) {
        this.name = in.readString();
        this.type = in.readString();
        this.isSystem = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeByte((byte) (isSystem ? 1 : 0));
    }

    public static final Parcelable.Creator<AccountWrapper> CREATOR = new Parcelable.Creator<AccountWrapper>() {
        @Override
        public AccountWrapper createFromParcel(Parcel in) {
            return new AccountWrapper(in);
        }

        @Override
        public AccountWrapper[] newArray(int size) {
            return new AccountWrapper[size];
        }
    };
}
