/*
 * Base for parts of a Host that can be started and stopped.
 */
package com.ixtatec.assistant;

public abstract class Component {
    protected Host host;
    public void setHost(Host host) {
        this.host = host;
    }
    public abstract void start();
    public abstract void stop();
}
