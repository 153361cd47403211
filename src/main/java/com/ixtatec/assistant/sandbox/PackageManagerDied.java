package com.ixtatec.assistant.sandbox;

/**
 * Thrown by SandboxInitializer when the system package manager stops answering while the
 * providers' packages are queried.
 */
public class PackageManagerDied extends Exception {

    public PackageManagerDied(String message, Throwable cause) {
        super(message, cause);
    }
}
