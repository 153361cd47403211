package com.melvabex.sandbox.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The sandbox's record of one download a sandboxed package enqueued with the download provider:
 * its id there, the package, and the component to tell when it completes.
 */
public class AltDownloadRequest implements Parcelable {
    public long id;
    public String packageName;
    public String notificationPkg;
    public String notificationClass;
    public String notificationextras;

    public AltDownloadRequest() {
    }

    public AltDownloadRequest(Parcel in) {
        this.id = in.readLong();
        this.packageName = in.readString();
        this.notificationPkg = in.readString();
        this.notificationClass = in.readString();
        this.notificationextras = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.packageName);
        dest.writeString(this.notificationPkg);
        dest.writeString(this.notificationClass);
        dest.writeString(this.notificationextras);
    }

    public static final Parcelable.Creator<AltDownloadRequest> CREATOR = new Parcelable.Creator<AltDownloadRequest>() {
        @Override
        public AltDownloadRequest createFromParcel(Parcel in) {
            return new AltDownloadRequest(in);
        }

        @Override
        public AltDownloadRequest[] newArray(int size) {
            return new AltDownloadRequest[size];
        }
    };
}
