/*
 * Holds one shared static ConfigData, which is null until some code assigns it.
 */
package com.ixtatec.assistant;

import com.ixtatec.assistant.sdk.bean.ConfigBean;

public class ConfigCache {
    public static ConfigBean.ConfigData configData = null;
}
