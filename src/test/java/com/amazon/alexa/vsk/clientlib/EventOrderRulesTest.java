/*
 * Checks that a status event waits until discovery is accepted, even when discovery needs three
 * retries.
 */
package com.amazon.alexa.vsk.clientlib;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EventOrderRulesTest extends AlexaClientTest {

    @Test
    public void statusEventsWaitUntilDiscoveryIsAccepted() throws Exception {
        // Discovery is retried past the status events' limit of two retries.
        server.answer(DISCOVERY, 500, 500, 500);
        startInForeground();

        // Three 500s and then a 200 give four discoveries; the status event comes only after the
        // last of them.
        assertEquals(List.of(DISCOVERY, DISCOVERY, DISCOVERY, DISCOVERY, STATUS),
                names(await(6, Duration.ofMinutes(3))));
    }
}
