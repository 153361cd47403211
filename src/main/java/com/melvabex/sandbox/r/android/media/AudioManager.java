package com.melvabex.sandbox.r.android.media;

import com.melvabex.sandbox.r.RefClass;
import com.melvabex.sandbox.r.RefConstructor;
import com.melvabex.sandbox.r.RefMethod;
import com.melvabex.sandbox.r.RefObject;
import com.melvabex.sandbox.r.RefStaticMethod;
import com.melvabex.sandbox.r.RefStaticObject;

/** Mirror of {@code android.media.AudioManager}: its members as the engine reaches them by reflection (null where absent). */
public class AudioManager {
    public static Class<?> Class = RefClass.load(AudioManager.class, "android.media.AudioManager");
    public static RefStaticMethod<android.media.IAudioService> getService;
    public static RefStaticObject<android.media.IAudioService> sService;
}
