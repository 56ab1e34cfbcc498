package com.amazon.alexa.vsk.clientlib;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TokenRefreshRulesTest extends AlexaClientTest {

    @Test
    public void eventIsDroppedAfterFiveRefreshedTokensAreRejected() throws Exception {
        server.answer(STATUS, 401, 403, 401, 403, 401, 403);
        startInForeground();

        List<AlexaServer.Event> events = await(8, Duration.ofMinutes(2));
        assertEquals(List.of(DISCOVERY, STATUS, STATUS, STATUS, STATUS, STATUS, STATUS), names(events));
        // Every attempt after the first went with a token refreshed after the rejection.
        assertEquals(6, events.stream().skip(1).map(event -> event.token).collect(Collectors.toSet()).size());
        // Each event went again 6 s after its rejection (and a second of slack).
        for (int i = 2; i < events.size(); i++) {
            long waited = events.get(i).receivedAt - events.get(i - 1).receivedAt;
            assertTrue("waited " + waited, waited >= 6000 && waited <= 7000);
        }
    }
}
