package com.amazon.alexa.vsk.clientlib;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServerErrorJobTest extends AlexaClientTest {

    @Test
    public void serverErrorIsRetriedWithBackoff() throws Exception {
        server.answer(STATUS, 500);
        startInForeground();

        List<AlexaServer.Event> events = await(4, Duration.ofSeconds(30));
        assertEquals(List.of(DISCOVERY, STATUS, STATUS), names(events));
        // The first retry waits a random part of 5 s (and a second of slack).
        long waited = events.get(2).receivedAt - events.get(1).receivedAt;
        assertTrue("waited " + waited, waited <= 6000);
    }
}
