/*
 * Identifies a notification by its int id together with an optional tag. Equality and hashing both
 * use the two fields, and the record can be sent through a Parcel.
 */
package com.melvabex.sandbox.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AltNotificationRecord implements Parcelable {
    public int id;
    public String tag;

    public AltNotificationRecord(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    protected AltNotificationRecord(Parcel in) {
        this.id = in.readInt();
        this.tag = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AltNotificationRecord) {
            AltNotificationRecord other = (AltNotificationRecord) obj;
            // TextUtils.equals treats two null tags as equal, so records with the same id and no
            // tag match.
            return (this.id == other.id) && TextUtils.equals(this.tag, other.tag);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null tag adds 0 to the hash, so records that are equal with null tags still hash the
        // same.
        return id + (tag == null ? 0 : tag.hashCode());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.tag);
    }

    public static final Creator<AltNotificationRecord> CREATOR = new Creator<AltNotificationRecord>() {
        @Override
        public AltNotificationRecord createFromParcel(Parcel in) {
            return new AltNotificationRecord(in);
        }

        @Override
        public AltNotificationRecord[] newArray(int size) {
            return new AltNotificationRecord[size];
        }
    };
}
