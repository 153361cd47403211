/*
 * Pairs a process id with an AltClient handle so the pair can be parcelled. The client travels as
 * its binder behind a 1/0 marker and is rebuilt through AltClient.Stub.asInterface, which yields a
 * proxy or, in the same process, the local object.
 */
package com.melvabex.sandbox.alt.client;

import android.os.Parcel;
import android.os.Parcelable;

public class AltClientInfo implements Parcelable {

    public int pid;
    public AltClient client;

    public AltClientInfo(int pid, AltClient client) {
        this.pid = pid;
        this.client = client;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pid);
        // The marker lets a null client come back as null instead of reading a binder that was
        // never written.
        if (client != null){
            dest.writeInt(1);
            dest.writeStrongBinder(client.asBinder());
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Reads the pid, the marker and the optional binder in the order writeToParcel wrote them.
     */
    protected AltClientInfo(Parcel in) {
        pid = in.readInt();
        if (in.readInt() != 0){
            client = AltClient.Stub.asInterface(in.readStrongBinder());
        } else {
            client = null;
        }
    }

    public static final Creator<AltClientInfo> CREATOR = new Creator<AltClientInfo>() {
        @Override
        public AltClientInfo createFromParcel(Parcel in) {
            return new AltClientInfo(in);
        }

        @Override
        public AltClientInfo[] newArray(int size) {
            return new AltClientInfo[size];
        }
    };
}
