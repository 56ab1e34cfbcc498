/*
 * Checks that turning Alexa off after start posts exactly one more status event, reporting
 * isAlexaEnabled as False.
 */
package com.amazon.alexa.vsk.clientlib;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AlexaDisabledJobTest extends AlexaClientTest {

    @Test
    public void disablingAlexaPostsOneStatusEvent() throws Exception {
        startInForeground();
        // Discovery and the foreground status event come first, so the event from disabling is the
        // third.
        await(2, Duration.ofSeconds(30));

        manager.setAlexaEnabled(false);

        // Four events are awaited but three expected, so no further event follows within 30 s.
        List<AlexaServer.Event> events = await(4, Duration.ofSeconds(30));
        assertEquals(List.of(DISCOVERY, STATUS, STATUS), names(events));
        JSONObject property = events.get(2).body.getJSONObject("event").getJSONObject("payload")
                .getJSONObject("change").getJSONArray("properties").getJSONObject(0);
        assertEquals("isAlexaEnabled", property.getString("name"));
        assertEquals("False", property.getString("value"));
    }
}
