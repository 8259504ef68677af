/*
 * Starts the Hebcal stand-in around each test and points HebcalClient at it; stop ends it early,
 * so that the service is gone.
 */
package net.dorverix.shabbat;

import java.io.IOException;

import net.dorverix.stubs.HebcalStandIn;

import org.junit.rules.ExternalResource;

final class HebcalService extends ExternalResource {
    private HebcalStandIn server;

    @Override protected void before() throws IOException {
        server = new HebcalStandIn();
        System.setProperty("hebcal.base.url", server.baseUrl());
    }

    @Override protected void after() {
        stop();
        System.clearProperty("hebcal.base.url");
    }

    void stop() {
        server.close();
    }
}
