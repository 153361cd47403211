/*
 * Holds the sandbox's record of one installed package: its name, install time, per-component
 * enabled states, disabled static components, several flags, the installer and the notification
 * state. There are two serialization forms. The Parcelable pair of writeToParcel and the parcel
 * constructor includes disableStaticComponents, while the static pair of writePackageToParcel and
 * readFromParcel leaves that set out. Data must therefore be read back with the partner of the
 * method that wrote it.
 */
package com.melvabex.sandbox.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 虚拟包信息
 */
public class AltPackage implements Parcelable {

    public String packageName;

    public long installTime;

    public Map<String, Boolean> componentStatus;

    public Set<String> disableStaticComponents;

    public boolean customLibraries;

    public boolean customDex;

    public boolean isPlugin;

    public String installer;

    public int notificationState;

    public boolean stopped;

    public boolean mockmode;

    /**
     * Creating empty collections here lets the parcel readers add entries without null checks.
     */
    AltPackage() {
        componentStatus = new HashMap<>();
        disableStaticComponents = new HashSet<>();
    }

    /**
     * The copy gets its own map and set, so later changes to either package's collections do not
     * affect the other.
     */
    AltPackage(AltPackage ap) {
        this.packageName = ap.packageName;
        this.installTime = ap.installTime;
        this.componentStatus = new HashMap<>(ap.componentStatus);
        disableStaticComponents = new HashSet<>(ap.disableStaticComponents);
        this.customLibraries = ap.customLibraries;
        this.customDex = ap.customDex;
        this.isPlugin = ap.isPlugin;
        this.installer = ap.installer;
        this.notificationState = ap.notificationState;
        this.stopped = ap.stopped;
        this.mockmode = ap.mockmode;
    }

    AltPackage(Parcel in) {
        // Calling this() first creates the collections that the loops below fill.
        this();
        this.packageName = in.readString();
        this.installTime = in.readLong();
        // The component map is stored as a count followed by that many name-and-flag pairs, where
        // each flag is an int that is nonzero for true.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String component = in.readString();
            boolean state = in.readInt() != 0;
            componentStatus.put(component, state);
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            disableStaticComponents.add(in.readString());
        }
        this.customLibraries = in.readInt() != 0;
        this.customDex = in.readInt() != 0;
        this.isPlugin = in.readInt() != 0;
        this.installer = in.readString();
        this.notificationState = in.readInt();
        this.stopped = in.readInt() != 0;
        this.mockmode = in.readInt() != 0;
    }

    /**
     * Reads the layout written by writePackageToParcel. Because that layout has no
     * disabled-static-components section, the returned package's set stays empty.
     */
    static AltPackage readFromParcel(Parcel in, int version) {
        AltPackage ap = new AltPackage();
        ap.packageName = in.readString();
        ap.installTime = in.readLong();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String component = in.readString();
            boolean state = in.readInt() != 0;
            ap.componentStatus.put(component, state);
        }
        ap.customLibraries = in.readInt() != 0;
        ap.customDex = in.readInt() != 0;
        ap.isPlugin = in.readInt() != 0;
        ap.installer = in.readString();
        ap.notificationState = in.readInt();
        ap.stopped = in.readInt() != 0;
        ap.mockmode = in.readInt() != 0;
        return ap;
    }

    /**
     * Writes the same fields as writeToParcel except the disabled static components. The output
     * must be read back with readFromParcel, not CREATOR.
     */
    static void writePackageToParcel(AltPackage ap, Parcel out) {
        out.writeString(ap.packageName);
        out.writeLong(ap.installTime);
        out.writeInt(ap.componentStatus.size());
        for (Map.Entry<String, Boolean> entry : ap.componentStatus.entrySet()) {
            out.writeString(entry.getKey());
            out.writeInt(entry.getValue() ? 1 : 0);
        }
        out.writeInt(ap.customLibraries ? 1 : 0);
        out.writeInt(ap.customDex ? 1 : 0);
        out.writeInt(ap.isPlugin ? 1 : 0);
        out.writeString(ap.installer);
        out.writeInt(ap.notificationState);
        out.writeInt(ap.stopped ? 1 : 0);
        out.writeInt(ap.mockmode ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeLong(this.installTime);
        // For example, a map holding a.B mapped to false writes 1, then a.B, then 0.
        dest.writeInt(this.componentStatus.size());
        for (Map.Entry<String, Boolean> entry : this.componentStatus.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue() ? 1 : 0);
        }
        // The set's size and its members sit between the component map and the flags, which
        // matches the order the parcel constructor reads them.
        dest.writeInt(this.disableStaticComponents.size());
        for (String component : this.disableStaticComponents) {
            dest.writeString(component);
        }
        dest.writeInt(this.customLibraries ? 1 : 0);
        dest.writeInt(this.customDex ? 1 : 0);
        dest.writeInt(this.isPlugin ? 1 : 0);
        dest.writeString(this.installer);
        dest.writeInt(this.notificationState);
        dest.writeInt(this.stopped ? 1 : 0);
        dest.writeInt(this.mockmode ? 1 : 0);
    }

    public static final Creator<AltPackage> CREATOR = new Creator<AltPackage>() {
        @Override
        public AltPackage createFromParcel(Parcel in) {
            return new AltPackage(in);
        }

        @Override
        public AltPackage[] newArray(int size) {
            return new AltPackage[size];
        }
    };
}
