package com.melvabex.sandbox.p;

/**
 * The root of a game class loader rebuilt for plugins: it sees only the platform's classes (the
 * parent of the system class loader), not the box's own, so the game's and plugins' classes are
 * found in their own loaders below it.
 */
public class PluginClassLoader extends ClassLoader {

    public PluginClassLoader() {
        super(ClassLoader.getSystemClassLoader().getParent());
    }
}
