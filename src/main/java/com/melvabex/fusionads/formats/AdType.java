package com.melvabex.fusionads.formats;

/**
 * What an ad promotes: content, or an app to install.
 */
public enum AdType {
    Content,
    AppInstall
}
