package com.melvabex.sandbox.r.android.content;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.content.BroadcastReceiver}: its members as the engine reaches them by reflection (null where absent). */
public class BroadcastReceiver {
    public static Class<?> Class = RefClass.load(BroadcastReceiver.class, "android.content.BroadcastReceiver");
    public static RefMethod<android.content.BroadcastReceiver.PendingResult> getPendingResult;
    public static RefMethod<Object> setPendingResult;
    public static class PendingResult {
        public static Class<?> Class = RefClass.load(BroadcastReceiver.PendingResult.class, "android.content.BroadcastReceiver$PendingResult");
        public static RefConstructor<android.content.BroadcastReceiver.PendingResult> ctor;
        public static RefObject<Integer> mType;
        public static RefObject<Boolean> mOrderedHint;
        public static RefObject<Boolean> mInitialStickyHint;
        public static RefObject<android.os.IBinder> mToken;
        public static RefObject<Integer> mSendingUser;
        public static RefObject<Integer> mFlags;
        public static RefObject<Boolean> mFinished;
    }
}
