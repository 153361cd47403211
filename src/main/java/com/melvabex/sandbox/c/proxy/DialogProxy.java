package com.melvabex.sandbox.c.proxy;

/**
 * The stub for floating or translucent sandboxed activities (SandboxConstants.DIALOG_PROXY_CLASS);
 * it behaves as ActivityProxy, and its manifest entry has a translucent theme.
 */
public class DialogProxy extends ActivityProxy {

    public static class P extends DialogProxy {
    }
}
