package com.melvabex.sandbox;

/**
 * Stand-in for the callback interface of the sandbox engine's native library (the library itself
 * can't be had). NativeUtils.nativeScanFolder reports through it and asks it whether to stop.
 */
public interface NativeObserver {

    void onResult(int ret, long result);

    int cancelCheckThreshold();

    boolean isCancled();
}
