/*
 * Checks the first two events after a foreground start: a discovery describing the endpoint, its
 * capabilities and its scope, then a status event reporting the foreground, both sent with the
 * same bearer token.
 */
package com.amazon.alexa.vsk.clientlib;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DiscoveryJobTest extends AlexaClientTest {

    @Test
    public void discoveryThenStatusEventWithTheBearerToken() throws Exception {
        startInForeground();

        // Three events are awaited but two expected, so nothing else is sent within 30 s.
        List<AlexaServer.Event> events = await(3, Duration.ofSeconds(30));
        assertEquals(List.of(DISCOVERY, STATUS), names(events));

        AlexaServer.Event discovery = events.get(0);
        // Only the token's prefix is checked, not its value.
        assertTrue(discovery.token.startsWith("Atza|"));
        JSONObject payload = discovery.body.getJSONObject("event").getJSONObject("payload");
        JSONObject endpoint = payload.getJSONArray("endpoints").getJSONObject(0);
        // The id joins four parts with "##": the Android id, the skill id, the stage and the
        // package name, with dots in the skill id and the package name turned into dashes, e.g.
        // a1b2c3d4##amzn1-ask-skill-test##live##…
        assertEquals(ANDROID_ID + "##amzn1-ask-skill-test##live##" + application.getPackageName().replace('.', '-'),
                endpoint.getString("endpointId"));
        // The registration id passed with setDownChannelReady comes back as the cookie's
        // applicationInstanceId.
        assertEquals(REGISTRATION_ID, endpoint.getJSONObject("cookie").getString("applicationInstanceId"));
        List<String> interfaces = new ArrayList<>();
        JSONArray capabilities = endpoint.getJSONArray("capabilities");
        for (int i = 0; i < capabilities.length(); i++) {
            interfaces.add(capabilities.getJSONObject(i).getString("interface"));
        }
        // Capabilities list the interfaces in the same order they were given to initialize.
        assertEquals(INTERFACES, interfaces);
        JSONObject scope = payload.getJSONObject("scope");
        assertEquals(discovery.token, scope.getString("token"));
        assertEquals(SKILL_ID, scope.getString("skillId"));
        assertEquals("live", scope.getString("skillStage"));

        AlexaServer.Event status = events.get(1);
        assertEquals(discovery.token, status.token);
        JSONObject change = status.body.getJSONObject("event").getJSONObject("payload").getJSONObject("change");
        JSONObject property = change.getJSONArray("properties").getJSONObject(0);
        assertEquals("isAppInForeground", property.getString("name"));
        assertEquals("True", property.getString("value"));
        // The status event's context carries exactly two properties.
        assertEquals(2, status.body.getJSONObject("context").getJSONArray("properties").length());
    }
}
