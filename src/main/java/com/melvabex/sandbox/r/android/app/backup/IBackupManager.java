package com.melvabex.sandbox.r.android.app.backup;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.app.backup.IBackupManager}: its members as the engine reaches them by reflection (null where absent). */
public class IBackupManager {
    public static Class<?> Class = RefClass.load(IBackupManager.class, "android.app.backup.IBackupManager");

    public static class Stub {
        public static Class<?> Class = RefClass.load(IBackupManager.Stub.class, "android.app.backup.IBackupManager$Stub");
        public static RefStaticMethod<android.app.backup.IBackupManager> asInterface;
    }
}
