/*
 * Checks that a status event rejected with 401 and then 403 is sent again each time with a newly
 * refreshed token, until the third attempt is accepted.
 */
package com.amazon.alexa.vsk.clientlib;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class AuthErrorJobTest extends AlexaClientTest {

    @Test
    public void rejectedTokenIsRefreshedAndTheEventSentAgain() throws Exception {
        // The server revokes the token on each of these two answers; the third status event gets
        // 200.
        server.answer(STATUS, 401, 403);
        startInForeground();

        // One more event than expected is awaited, which shows nothing follows the accepted event.
        List<AlexaServer.Event> events = await(5, Duration.ofSeconds(30));
        assertEquals(List.of(DISCOVERY, STATUS, STATUS, STATUS), names(events));
        // Each rejected token was refreshed before the event went again, and the event carries the new one.
        assertEquals(events.get(0).token, events.get(1).token);
        assertNotEquals(events.get(1).token, events.get(2).token);
        assertNotEquals(events.get(2).token, events.get(3).token);
        assertEquals(events.get(3).token, events.get(3).body.getJSONObject("event")
                .getJSONObject("endpoint").getJSONObject("scope").getString("token"));
    }
}
