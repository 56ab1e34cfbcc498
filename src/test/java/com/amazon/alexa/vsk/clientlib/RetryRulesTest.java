package com.amazon.alexa.vsk.clientlib;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RetryRulesTest extends AlexaClientTest {

    @Test
    public void statusEventIsDroppedAfterTwoRetriesWithGrowingBackoff() throws Exception {
        server.answer(STATUS, 500, 500, 500);
        startInForeground();

        List<AlexaServer.Event> events = await(5, Duration.ofMinutes(2));
        assertEquals(List.of(DISCOVERY, STATUS, STATUS, STATUS), names(events));
        // Each retry waits a random part of its window, 5 s and then 10 s (and a second of slack).
        assertTrue(events.get(2).receivedAt - events.get(1).receivedAt <= 6000);
        assertTrue(events.get(3).receivedAt - events.get(2).receivedAt <= 11000);
    }
}
