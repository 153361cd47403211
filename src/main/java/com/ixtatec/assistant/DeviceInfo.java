package com.ixtatec.assistant;

/**
 * Device details of the sandbox (AdRequest2's psDevInfo). The app sends none, so it has no fields.
 */
public class DeviceInfo {
}
