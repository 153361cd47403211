package com.melvabex.sandbox.service;

/**
 * Process names of the sandbox's slots.
 */
public class ProcessNameHelper {

    /**
     * Names a sandboxed process after its slot, so that processes of the same name in different
     * slots stay apart.
     */
    public static String resolveProcessName(String processName, int vpid) {
        return processName + ":" + vpid;
    }
}
