package com.melvabex.sandbox.service;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a broadcast's PendingResult, carried between the activity manager and a client
 * process. toPendingResult builds a PendingResult again, whose finish() answers the broadcast
 * that mToken names.
 */
public class PendingResultInfo implements Parcelable {
    public int mType;
    public boolean mOrderedHint;
    public boolean mInitialStickyHint;
    public IBinder mToken;
    public int mSendingUser;
    public int mFlags;
    public int mResultCode;
    public String mResultData;
    public Bundle mResultExtras;
    public boolean mAbortBroadcast;
    public boolean mFinished;

    public PendingResultInfo(BroadcastReceiver.PendingResult result) {
        mType = com.melvabex.sandbox.r.android.content.BroadcastReceiver.PendingResult.mType.get(result);
        mOrderedHint = com.melvabex.sandbox.r.android.content.BroadcastReceiver.PendingResult.mOrderedHint.get(result);
        mInitialStickyHint = com.melvabex.sandbox.r.android.content.BroadcastReceiver.PendingResult.mInitialStickyHint.get(result);
        mToken = com.melvabex.sandbox.r.android.content.BroadcastReceiver.PendingResult.mToken.get(result);
        mSendingUser = com.melvabex.sandbox.r.android.content.BroadcastReceiver.PendingResult.mSendingUser.get(result);
        mFlags = com.melvabex.sandbox.r.android.content.BroadcastReceiver.PendingResult.mFlags.get(result);
        mFinished = com.melvabex.sandbox.r.android.content.BroadcastReceiver.PendingResult.mFinished.get(result);
        mResultCode = result.getResultCode();
        mResultData = result.getResultData();
        mResultExtras = result.getResultExtras(false);
        mAbortBroadcast = result.getAbortBroadcast();
    }

    protected PendingResultInfo(Parcel in) {
        mType = in.readInt();
        mOrderedHint = in.readInt() != 0;
        mInitialStickyHint = in.readInt() != 0;
        mToken = in.readStrongBinder();
        mSendingUser = in.readInt();
        mFlags = in.readInt();
        mResultCode = in.readInt();
        mResultData = in.readString();
        mResultExtras = in.readBundle();
        mAbortBroadcast = in.readInt() != 0;
        mFinished = in.readInt() != 0;
    }

    public BroadcastReceiver.PendingResult toPendingResult() {
        BroadcastReceiver.PendingResult result = com.melvabex.sandbox.r.android.content.BroadcastReceiver.PendingResult.ctor.newInstance(
                mResultCode, mResultData, mResultExtras, mType, mOrderedHint, mInitialStickyHint, mToken, mSendingUser, mFlags);
        if (mAbortBroadcast) {
            result.abortBroadcast();
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeInt(mOrderedHint ? 1 : 0);
        dest.writeInt(mInitialStickyHint ? 1 : 0);
        dest.writeStrongBinder(mToken);
        dest.writeInt(mSendingUser);
        dest.writeInt(mFlags);
        dest.writeInt(mResultCode);
        dest.writeString(mResultData);
        dest.writeBundle(mResultExtras);
        dest.writeInt(mAbortBroadcast ? 1 : 0);
        dest.writeInt(mFinished ? 1 : 0);
    }

    public static final Creator<PendingResultInfo> CREATOR = new Creator<PendingResultInfo>() {
        @Override
        public PendingResultInfo createFromParcel(Parcel in) {
            return new PendingResultInfo(in);
        }

        @Override
        public PendingResultInfo[] newArray(int size) {
            return new PendingResultInfo[size];
        }
    };
}
