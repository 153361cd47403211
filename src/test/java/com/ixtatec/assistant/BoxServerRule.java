package com.ixtatec.assistant;

import com.ixtatec.assistant.stubserver.BoxServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the box server stand-in (stubs/server) and points the app at it through the setting
 * box.api.url. As a @ClassRule it runs before Robolectric creates the app.
 */
public class BoxServerRule extends ExternalResource {
    public BoxServer server;

    @Override
    protected void before() throws Throwable {
        server = BoxServer.start(BoxServer.DATA_FILE);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.getUrl());
    }

    @Override
    protected void after() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        server.stop();
    }
}
