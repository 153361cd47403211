package com.ixtatec.assistant;

import com.ixtatec.assistant.stubserver.BoxServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the box server stand-in (stubs/server) and points the app at it through the settings
 * box.api.url and box.events.url (the analytics events, to its /events). As a @ClassRule it runs
 * before Robolectric creates the app.
 */
public class BoxServerRule extends ExternalResource {
    public BoxServer server;
    private String eventsUrl;

    @Override
    protected void before() throws Throwable {
        server = BoxServer.start(BoxServer.DATA_FILE);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.getUrl());
        eventsUrl = System.getProperty(AnalyticsTracker.EVENTS_URL_PROPERTY);
        System.setProperty(AnalyticsTracker.EVENTS_URL_PROPERTY, server.getUrl() + "/events");
    }

    @Override
    protected void after() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        if (eventsUrl != null) {
            System.setProperty(AnalyticsTracker.EVENTS_URL_PROPERTY, eventsUrl);
        } else {
            System.clearProperty(AnalyticsTracker.EVENTS_URL_PROPERTY);
        }
        server.stop();
    }
}
