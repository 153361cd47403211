/*
 * Carries the settings of one sandboxed process between processes as a Parcelable: its ids,
 * process and package names, the binder handles of the sandbox's manager services, a user record,
 * a capabilities object and a Google services flag. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them, and this order differs from the field declaration
 * order. Each optional binder or object is preceded by an int presence flag of 1 or 0, so null
 * fields survive the round trip as null.
 */
package com.melvabex.sandbox.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtatec.assistant.ILocationService;
import com.melvabex.sandbox.alt.client.AltCapabilities;
import com.melvabex.sandbox.sync.account.IAltAccountManager;
import com.melvabex.sandbox.sync.account.IContentService2;

/**
 * 沙盒 进程相关信息
 */
public class AltClientConfig implements Parcelable {
    public int vuid;
    public int vpid;
    public int remoteUid;
    public String processName;
    public String hostedPackage;
    public String initPackage;
    public String corePackage;
    public AltCapabilities capabilities;
    public IContentService2 altContentService;
    public ILocationService altLocationService;
    public IAltAccountManager altAccountManager;
    public AltActivityManager2 altActivityManager;
    public AltPackageManager2 altPackageManager;
    public ServiceManager2 altServiceManager;
    public AltUser altUser;
    /**
     * Only the no-argument constructor leaves this true; the parcel constructor always overwrites
     * it with the sender's value.
     */
    public boolean isSupportGms = true;


    public AltClientConfig() {
    }

    /**
     * Rebuilds the object through CREATOR. The reads mirror writeToParcel step by step, including
     * corePackage coming before initPackage, so a change to either side must be made to both.
     */
    protected AltClientConfig(Parcel in) {
        this.vuid = in.readInt();
        this.vpid = in.readInt();
        this.remoteUid = in.readInt();
        this.processName = in.readString();
        this.hostedPackage = in.readString();
        this.corePackage = in.readString();
        this.initPackage = in.readString();
        // A flag of 0 means no binder follows, so the field stays null and the next int is read as
        // the following flag. A flag of 1 means a strong binder follows, which asInterface wraps.
        if (in.readInt() != 0) {
            this.altActivityManager = AltActivityManager2.Stub.asInterface(in.readStrongBinder());
        }
        if (in.readInt() != 0) {
            this.altPackageManager = AltPackageManager2.AltPackageManagerStub.asInterface(in.readStrongBinder());
        }


        if (in.readInt() != 0) {
            this.altAccountManager = IAltAccountManager.Stub.asInterface(in.readStrongBinder());
        }

        if (in.readInt() != 0) {
            this.altContentService = IContentService2.IContentServiceStub.asInterface(in.readStrongBinder());
        }

        if (in.readInt() != 0) {
            this.altServiceManager = ServiceManager2.Stub.asInterface(in.readStrongBinder());
        }

        if (in.readInt() != 0) {
            this.altLocationService = ILocationService.ILocationServiceStub.asInterface(in.readStrongBinder());
        }

        // Unlike the service fields, the user and capabilities objects are written inline rather
        // than as binders, so they are rebuilt through their own CREATOR from the same parcel
        // position.
        if (in.readInt() != 0) {
            this.altUser = AltUser.CREATOR.createFromParcel(in);
        }


        if (in.readInt() != 0) {
            this.capabilities = AltCapabilities.CREATOR.createFromParcel(in);
        }


        // The byte is the last item in the layout, so any extra trailing field must be added after
        // it on both sides.
        isSupportGms = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the three ints first, then the four strings in the order the parcel constructor
        // reads them.
        dest.writeInt(this.vuid);
        dest.writeInt(this.vpid);
        dest.writeInt(this.remoteUid);
        dest.writeString(this.processName);
        dest.writeString(this.hostedPackage);
        dest.writeString(this.corePackage);
        dest.writeString(this.initPackage);

        // For example, a null altActivityManager writes only a 0, and the reader then leaves that
        // field null.
        if (this.altActivityManager != null) {
            dest.writeInt(1);
            dest.writeStrongBinder(altActivityManager.asBinder());
        } else {
            dest.writeInt(0);
        }


        if (this.altPackageManager != null) {
            dest.writeInt(1);
            dest.writeStrongBinder(altPackageManager.asBinder());
        } else {
            dest.writeInt(0);
        }


        if (this.altAccountManager != null) {
            dest.writeInt(1);
            dest.writeStrongBinder(altAccountManager.asBinder());
        } else {
            dest.writeInt(0);
        }

        if (this.altContentService != null) {
            dest.writeInt(1);
            dest.writeStrongBinder(altContentService.asBinder());
        } else {
            dest.writeInt(0);
        }

        if (this.altServiceManager != null) {
            dest.writeInt(1);
            dest.writeStrongBinder(altServiceManager.asBinder());
        } else {
            dest.writeInt(0);
        }

        if (this.altLocationService != null) {
            dest.writeInt(1);
            dest.writeStrongBinder(altLocationService.asBinder());
        } else {
            dest.writeInt(0);
        }

        // The nested objects write their own fields directly into dest, so their layouts become
        // part of this parcel's layout.
        if (this.altUser != null) {
            dest.writeInt(1);
            altUser.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }


        if (this.capabilities != null) {
            dest.writeInt(1);
            this.capabilities.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        // The flag is stored as the byte 1 or 0, and the reader treats only 1 as true.
        dest.writeByte((byte) (isSupportGms ? 1 : 0));
    }

    public static final Parcelable.Creator<AltClientConfig> CREATOR = new Parcelable.Creator<AltClientConfig>() {
        @Override
        public AltClientConfig createFromParcel(Parcel in) {
            return new AltClientConfig(in);
        }

        @Override
        public AltClientConfig[] newArray(int size) {
            return new AltClientConfig[size];
        }
    };
}
