/*
 * A Host wrapping a Hub-created component, obtained only through create.
 */
package com.ixtatec.assistant;

public class Session extends Host {


    private Session(Component component) {
        super(component);
    }

    public static Session create() {
        return new Session(Hub.createComponent());
    }


}
