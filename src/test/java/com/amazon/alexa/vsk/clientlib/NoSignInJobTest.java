/*
 * Checks that with no signed-in account nothing is posted and no access token is obtained.
 */
package com.amazon.alexa.vsk.clientlib;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

import java.time.Duration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NoSignInJobTest extends AlexaClientTest {

    @Test
    public void nothingIsPostedWithoutSignIn() throws Exception {
        AuthorizationManager.setSignedIn(false);
        startInForeground();

        // Long enough for every sign-in retry (after 10, 20, 30 and 40 s).
        assertEquals(0, await(1, Duration.ofMinutes(2)).size());
        // Even after every sign-in retry has run, the auth manager holds no token.
        assertEquals(null, manager.getAuthManager().getAccessToken());
    }
}
