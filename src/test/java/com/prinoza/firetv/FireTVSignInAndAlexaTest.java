/*
 * Exercises sign-in with a TV provider and Alexa's directives from a launched app on the
 * FireTVTest device. signIn selects a provider the way JavaScript does. toJavaScript keeps only
 * the lines sent to JavaScript, so the asserts compare the whole list of messages and ignore other
 * device output. The login state in SharedPrefUtils is checked next to the messages. A directive
 * reaches the player only after signIn and while the Alexa switch is on.
 */
package com.prinoza.firetv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.prinoza.firetv.sso.AccessEnablerDelegate;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in with a TV provider, and Alexa's directives by ADM, from the Fire TV start. */
public class FireTVSignInAndAlexaTest extends FireTVTest {

    /**
     * JUnit runs FireTVTest's start before this method, so the provider config is already served
     * when the app launches.
     */
    @Before
    public void launch() {
        device.launch();
    }

    private List<String> signIn() {
        return device.perform("js AMZN_SSO.MVPD_SELECTED NorthwindCable");
    }

    private List<String> toJavaScript(String line) {
        // Filters on the to JS: prefix and keeps the order in which the device printed the lines.
        return device.perform(line).stream().filter(printed -> printed.startsWith("to JS: ")).toList();
    }

    @Test
    public void listsTheProvidersByTier() {
        // One query sends both lists. The tier 1 list carries each provider's image, and the other
        // list carries titles for every provider, including those of tier 1.
        assertEquals(List.of(
                "to JS: AMZN_SSO.TIER1_MVPD_LIST [{ \"mvpdId\" : \"NorthwindCable\",\"image\" : \"https:\\/\\/example.com\\/mvpd\\/northwind@2x.png\" },"
                        + "{ \"mvpdId\" : \"BluepeakTV\",\"image\" : \"https:\\/\\/example.com\\/mvpd\\/bluepeak.png\" }]",
                "to JS: AMZN_SSO.OTHER_TIER_MVPD_LIST [{ \"mvpdId\" : \"NorthwindCable\",\"title\" : \"Northwind Cable\" },"
                        + "{ \"mvpdId\" : \"BluepeakTV\",\"title\" : \"Bluepeak TV\" },{ \"mvpdId\" : \"HarborFiber\",\"title\" : \"Harbor Fiber\" },"
                        + "{ \"mvpdId\" : \"SummitSatellite\",\"title\" : \"Summit Satellite\" }]"),
                toJavaScript("js AMZN_SSO.QUERY_TIER1_MVPD_LIST"));
    }

    @Test
    public void signsInWithTheSelectedProvider() {
        // Success comes first, then the selected provider with its tier.
        assertEquals(List.of("to JS: AMZN_SSO.AUTHN_SUCCESS ** msiu ** authn_success",
                "to JS: AMZN_SSO.SELECTED_PROVIDER { \"mvpd\" : \"NorthwindCable\",\"tier\" : 1}"), signIn());
        // A successful sign-in is also stored as the login state.
        assertTrue(SharedPrefUtils.getLoginState());
    }

    @Test
    public void checksTheSignInSignedInAndOut() {
        // Before sign-in, the check answers with error 1.
        assertEquals(List.of("to JS: AMZN_SSO.AUTHN_ERROR1 ** msiu ** authn_error 1"), toJavaScript("js AMZN_SSO.CHECK_AUTHN_STATUS"));
        signIn();
        // Only containment is checked here, since the check may send more than this one line once
        // signed in.
        assertTrue(toJavaScript("js AMZN_SSO.CHECK_AUTHN_STATUS").contains("to JS: AMZN_SSO.AUTHN_SUCCESS ** msiu ** authn_success"));
    }

    @Test
    public void aRecreatedActivityAnswersEachMessageOnce() {
        // Finishing and launching again gives a new activity. The single expected line shows that
        // the old activity no longer answers too.
        device.perform("finish");
        device.launch();
        assertEquals(List.of("to JS: AMZN_SSO.AUTHN_ERROR1 ** msiu ** authn_error 1"), toJavaScript("js AMZN_SSO.CHECK_AUTHN_STATUS"));
    }

    @Test
    public void reportsAMetadataKeyWithoutAUserFieldAsUnsupported() {
        List<Bundle> sent = new ArrayList<>();
        // Calls the delegate directly, with a main-looper handler that collects each message's
        // data. The status is built with a null user field.
        new AccessEnablerDelegate(new Handler(Looper.getMainLooper(), message -> sent.add(message.getData())))
                .setMetadataStatus(new MetadataKey(0), new MetadataStatus(null));
        // Runs what is waiting on the main looper, so the message has been collected before the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unsupported metadata", sent.get(0).getString("result"));
    }

    @Test
    public void givesATokenOnlyForAGrantedResource() {
        signIn();
        // A granted resource gets a token event; only the prefix is checked, not the token text.
        assertTrue(toJavaScript("js AMZN_SSO.GET_AUTHZ_TOKEN PRINOZA_LIVE").get(0).startsWith("to JS: AMZN_SSO.AUTHZ_TOKEN_AVAIL "));
        // Any other resource fails with a message naming the provider and the resource.
        assertEquals(List.of("to JS: AMZN_SSO.AUTHZ_TOKEN_REQUEST_FAILED Northwind Cable does not grant OTHER"),
                toJavaScript("js AMZN_SSO.GET_AUTHZ_TOKEN OTHER"));
    }

    @Test
    public void sendsTheUsersMetadata() {
        signIn();
        // The metadata combines the selected provider with the user's upstream id and hba_status.
        assertEquals(List.of("to JS: AMZN_SSO.USER_METADATA { \"mvpd\" : \"NorthwindCable\", \"upstreamUserID\" : \"nw-upstream-1001\", \"hba_status\" : \"false\"}"),
                toJavaScript("js AMZN_SSO.GET_USER_METADATA"));
    }

    @Test
    public void signsOut() {
        signIn();
        // Logging out clears the stored login state, and the next check answers with error 1 as
        // before sign-in.
        device.perform("js AMZN_SSO.LOGOUT");
        assertFalse(SharedPrefUtils.getLoginState());
        assertEquals(List.of("to JS: AMZN_SSO.AUTHN_ERROR1 ** msiu ** authn_error 1"), toJavaScript("js AMZN_SSO.CHECK_AUTHN_STATUS"));
    }

    @Test
    public void alexaDirectivesReachThePlayerOnlyWhileSignedInAndOn() {
        // Before sign-in, a directive sends nothing.
        assertEquals(List.of(), toJavaScript("adm {\"directive\":\"Play\"}"));
        signIn();
        assertEquals(List.of("to JS: player_play {}"), toJavaScript("adm {\"directive\":\"Play\"}"));
        assertEquals(List.of("to JS: player_pause {}"), toJavaScript("adm {\"directive\":\"Pause\"}"));
        // Rewind and FastForward move 30 seconds back or ahead, while AdjustSeekPosition's 90000
        // becomes 90, divided by 1000.
        assertEquals(List.of("to JS: player_seek_to {\"position\":-30}"), toJavaScript("adm {\"directive\":\"Rewind\"}"));
        assertEquals(List.of("to JS: player_seek_to {\"position\":30}"), toJavaScript("adm {\"directive\":\"FastForward\"}"));
        assertEquals(List.of("to JS: player_seek_to {\"position\":90}"), toJavaScript("adm {\"directive\":\"AdjustSeekPosition\",\"value\":90000}"));
        assertEquals(List.of("to JS: player_restart {}"), toJavaScript("adm {\"directive\":\"StartOver\"}"));
        // SearchAndPlay sends its id, or without one the first id in next5shows, here show-9.
        assertEquals(List.of("to JS: player_play_from_search {\"id\":\"show-7\"}"),
                toJavaScript("adm {\"directive\":\"SearchAndPlay\",\"show\":\"s7\",\"id\":\"show-7\"}"));
        assertEquals(List.of("to JS: player_play_from_search {\"id\":\"show-9\"}"),
                toJavaScript("adm {\"directive\":\"SearchAndPlay\",\"show\":\"s8\",\"next5shows\":[{\"id\":\"show-9\"},{\"id\":\"show-10\"}]}"));
        // A directive with no handler reaches JavaScript as a media error.
        assertEquals(List.of("to JS: MEDIA_ERROR {\"error\" : \"Unhandled{type=NOT_SUPPORTED}\"}"), toJavaScript("adm {\"directive\":\"Next\"}"));
        // A message that is not JSON is dropped without output.
        assertEquals(List.of(), toJavaScript("adm not a directive"));
        // With the Alexa switch off, even a signed-in user's directive sends nothing.
        device.perform("js TVE_FireTV_Alexa_Enable {\"enabled\":false}");
        assertEquals(List.of(), toJavaScript("adm {\"directive\":\"Play\"}"));
    }

    @Test
    public void aShowRequestStartsTheAppOnlyWhenItIsNotOpen() {
        signIn();
        String show = "adm {\"directive\":\"SearchAndPlay\",\"show\":\"s7\",\"id\":\"show-7\"}";
        // While the app is open, the show request launches nothing.
        assertFalse(device.perform(show).stream().anyMatch(line -> line.startsWith("launch ")));
        device.perform("finish");
        // After finish, the same request starts AppActivity, through an activity start in the
        // leanback launcher category.
        List<String> background = device.perform(show);
        assertTrue(background.contains("launch com.prinoza.firetv.AppActivity"));
        assertTrue(background.stream().anyMatch(line -> line.startsWith("start activity: ")
                && line.contains("category=android.intent.category.LEANBACK_LAUNCHER")));
    }
}
