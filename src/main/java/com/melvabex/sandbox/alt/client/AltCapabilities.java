/*
 * Holds a bit mask of capability flags, an owner package and a set of allowed packages, and
 * answers policy questions from them; it is Parcelable so it can cross a Binder call. Uid forging
 * gates both the allow check and the uid answer: with that bit off, every package is allowed and
 * gets this process's own uid. The parcel form is flags, owner, then a count followed by that many
 * package names, and the reading constructor must follow that same order.
 */
package com.melvabex.sandbox.alt.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;

import java.util.HashSet;
import java.util.Set;

public class AltCapabilities implements Parcelable {

    /**
     * Each flag is a single bit, so flags can be OR'd together: for example, 0x1 | 0x4 = 0x5 turns
     * on full redirection and wakelock restriction.
     */
    public static final long CAP_FULL_REDIRECTION = 0x1;
    public static final long CAP_FORGE_UID = 0x2;
    public static final long CAP_RESTRICT_WAKELOCK = 0x4;
    public static final long CAP_PERSISTENT_PROCESS = 0x8;

    /**
     * Uid reported for any package other than the owner while uid forging is on.
     */
    public static final int REMOTE_UID = 99999;

    private long flags;
    private String ownerPackage;
    private Set<String> allowedPackages;

    /**
     * With flags 0, every predicate returns false, so every package is allowed and gets the real
     * uid.
     */
    public static AltCapabilities DEFAULT = new AltCapabilities(0, null, null);

    public AltCapabilities(long f, String p, Set<String> pkgs) {
        this.flags = f;
        this.ownerPackage = p;
        // A null set becomes an empty one, so later contains and size calls never see null; a
        // non-null set is stored by reference.
        if (pkgs == null)
            this.allowedPackages = new HashSet<>();
        else
            this.allowedPackages = pkgs;
    }

    public boolean isFullRedirection() {
        return (flags & CAP_FULL_REDIRECTION) != 0;
    }

    public boolean isPackageAllowed(String pkg) {
        // The allow set only applies when bit 0x2 is set; otherwise any name, including null,
        // passes.
        if (!this.isForgeUid())
            return true;
        return allowedPackages.contains(pkg);
    }

    public boolean isFirstPackageAllowed(String[] packages) {
        // Only the first entry is checked, and a null or empty array counts as allowed.
        if (packages == null || packages.length == 0)
            return true;
        return this.isPackageAllowed(packages[0]);
    }

    // With uid forging on, every package except the owner sees the remote uid.
    public int getUidFor(String pkg) {
        // A null package never matches the owner, so under forging it gets REMOTE_UID; for
        // example, owner "a" and pkg "b" give 99999.
        if (isForgeUid() && (pkg == null || !pkg.equals(ownerPackage)))
            return REMOTE_UID;
        return Process.myUid();
    }

    public boolean isRestrictWakelock() {
        return (flags & CAP_RESTRICT_WAKELOCK) != 0;
    }

    public boolean isPersistentProcess() {
        return (flags & CAP_PERSISTENT_PROCESS) != 0;
    }

    public boolean isForgeUid() {
        return (flags & CAP_FORGE_UID) != 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected AltCapabilities(Parcel in) {
        flags = in.readLong();
        ownerPackage = in.readString();
        allowedPackages = new HashSet<>();
        int n = in.readInt();
        for (int i = 0; i < n; ++i)
            allowedPackages.add(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.flags);
        dest.writeString(ownerPackage);
        // The count is written before the names so the reader knows how many strings follow;
        // because the reader rebuilds a set, the set's iteration order does not matter.
        int n = allowedPackages.size();
        dest.writeInt(n);
        if(n > 0){
            for (String pkg : allowedPackages)
                dest.writeString(pkg);
        }

    }

    public static final Parcelable.Creator<AltCapabilities> CREATOR = new Parcelable.Creator<AltCapabilities>() {
        @Override
        public AltCapabilities createFromParcel(Parcel source) {
            return new AltCapabilities(source);
        }

        @Override
        public AltCapabilities[] newArray(int size) {
            return new AltCapabilities[size];
        }
    };
}
