package com.melvabex.sandbox.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One dex file of a package that the engine loads from another path: the original path and
 * the path loaded in its place.
 */
public class AltDexOverride implements Parcelable {
    public String packageName;

    public String originalPath;

    public String overridePath;

    public AltDexOverride(String packageName, String originalPath, String overridePath) {
        this.packageName = packageName;
        this.originalPath = originalPath;
        this.overridePath = overridePath;
    }

    protected AltDexOverride(Parcel in) {
        this.packageName = in.readString();
        this.originalPath = in.readString();
        this.overridePath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeString(this.originalPath);
        dest.writeString(this.overridePath);
    }

    public static final Creator<AltDexOverride> CREATOR = new Creator<AltDexOverride>() {
        @Override
        public AltDexOverride createFromParcel(Parcel in) {
            return new AltDexOverride(in);
        }

        @Override
        public AltDexOverride[] newArray(int size) {
            return new AltDexOverride[size];
        }
    };
}
