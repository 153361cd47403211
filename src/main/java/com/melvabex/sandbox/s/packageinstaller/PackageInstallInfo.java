package com.melvabex.sandbox.s.packageinstaller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One install request for the sandbox's package manager: the APK file to install, the user it
 * is installed for, and the install flags.
 */
public class PackageInstallInfo implements Parcelable {
    public int userId;

    public String packagePath;

    public int flags;

    public PackageInstallInfo(int userId, String packagePath, int flags) {
        this.userId = userId;
        this.packagePath = packagePath;
        this.flags = flags;
    }

    protected PackageInstallInfo(Parcel in) {
        this.userId = in.readInt();
        this.packagePath = in.readString();
        this.flags = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.packagePath);
        dest.writeInt(this.flags);
    }

    public static final Creator<PackageInstallInfo> CREATOR = new Creator<PackageInstallInfo>() {
        @Override
        public PackageInstallInfo createFromParcel(Parcel in) {
            return new PackageInstallInfo(in);
        }

        @Override
        public PackageInstallInfo[] newArray(int size) {
            return new PackageInstallInfo[size];
        }
    };
}
