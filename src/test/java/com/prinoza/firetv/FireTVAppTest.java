/*
 * Drives the whole Fire TV program through the device commands set up by FireTVTest and checks
 * what reaches the launcher, Alexa and JavaScript. The tests cover the start-up broadcast and ADM
 * registration, the answer to the launcher's capability request, and deep links and Branch links
 * held until JavaScript asks for them. They also cover the ad-tracking opt-out, ad bid targeting
 * and the stored Alexa switch. Whole lists are compared where order or absence matters, and has is
 * used where one line only needs to appear among others.
 */
package com.prinoza.firetv;

import android.provider.Settings;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Fire TV program's jobs, through AppActivity and its modules as the program joins them. */
public class FireTVAppTest extends FireTVTest {

    /**
     * True when any printed line contains the part as a substring, so a match may sit anywhere
     * inside a longer line.
     */
    private static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(line -> line.contains(part));
    }

    @Test
    public void startsWithItsCapabilitiesAdmAndEveryModuleRegistered() {
        List<String> started = device.launch();
        assertTrue(has(started, "launch com.prinoza.firetv.AppActivity"));
        assertTrue(has(started, "broadcast: #Intent;action=com.amazon.device.CAPABILITIES;package=com.amazon.tv.launcher;"));
        // The ADM registration shows in applicationStart, the lines from the Application's start,
        // not in the lines of the launch.
        assertTrue(has(applicationStart, "component=com.prinoza.firetv/.alexa.ADMMessageHandler;S.registration_id="));
        assertTrue(has(device.perform("js app_status_detector_get_version"),
                "to JS: app_version_status {\"appVersionName\":\"1.0\",\"appVersionCode\":1}"));
    }

    @Test
    public void answersTheLaunchersCapabilityRequest() {
        device.launch();
        // The receiver must answer with exactly one broadcast, and that broadcast must carry every
        // extra below.
        List<String> answer = device.perform("intent .deeplink.CapabilityRequestReceiver com.amazon.device.REQUEST_CAPABILITIES");
        assertEquals(1, answer.size());
        // Each extra is matched in its intent URI form, S. for a string and i. for an int, with
        // the display name URL-encoded.
        for (String extra : List.of("S.amazon.intent.extra.PLAY_INTENT_ACTION=android.intent.action.DEEPLINK",
                "S.amazon.intent.extra.PLAY_INTENT_PACKAGE=com.prinoza.firetv",
                "S.amazon.intent.extra.PLAY_INTENT_CLASS=com.prinoza.firetv.deeplink.DeepLinkActivity",
                "i.amazon.intent.extra.PLAY_INTENT_FLAGS=268468256",
                "S.amazon.intent.extra.PARTNER_ID=prinoza",
                "S.amazon.intent.extra.DATA_EXTRA_NAME=EPISODE_FILTER",
                "S.amazon.intent.extra.DISPLAY_NAME=Prinoza%20TV")) {
            // The expected extra is the failure message, so a missing one is named.
            assertTrue(extra, answer.get(0).contains(extra));
        }
    }

    @Test
    public void handsTheLaunchersDeepLinkToJavaScriptOnceItAsks() {
        // The deep link starts AppActivity but holds the episode id instead of sending it at once.
        List<String> launched = device.perform("intent .deeplink.DeepLinkActivity android.intent.action.DEEPLINK EPISODE_FILTER=episode-101");
        assertTrue(has(launched, "launch com.prinoza.firetv.AppActivity"));
        assertFalse(has(launched, "to JS: deeplink_received"));
        // JavaScript's deeplink_init gets the held link once. A second init gets nothing because
        // the link was already handed over.
        assertEquals(List.of("to JS: deeplink_received {\"url\":\"episode-101\"}"), device.perform("js deeplink_init"));
        assertEquals(List.of(), device.perform("js deeplink_init"));
        // Once JavaScript has asked, a later deep link goes straight to it.
        assertTrue(has(device.perform("intent .deeplink.DeepLinkActivity android.intent.action.DEEPLINK EPISODE_FILTER=episode-202"),
                "to JS: deeplink_received {\"url\":\"episode-202\"}"));

        // The deep link activities have ended, so leaving the app tells Alexa it is in the background.
        assertTrue(has(device.perform("home"), "isAppInForeground property is changed from true to false"));
        // Coming back sets isAppInForeground from false to true again.
        assertTrue(has(device.perform("return"), "isAppInForeground property is changed from false to true"));
    }

    @Test
    public void handsBranchLinksToJavaScriptAfterItsInit() {
        device.launch();
        // A Branch link that arrives before branch_io_init is kept, not sent.
        assertEquals(List.of(), device.perform("branch {\"$deeplink_path\":\"showid/4417\",\"brand\":\"HISTORY\"}"));
        assertEquals(List.of("to JS: branch_io_deeplink_received {\"url\":\"history:\\/\\/udl\\/show\\/4417\"}"),
                device.perform("js branch_io_init"));
        // After init, links go out at once. An unknown brand falls back to the app's own scheme,
        // and both ids of /moviesid/88/12 are kept.
        assertEquals(List.of("to JS: branch_io_deeplink_received {\"url\":\"prinoza:\\/\\/udl\\/movie\\/88\\/12\"}"),
                device.perform("branch {\"$deeplink_path\":\"/moviesid/88/12\",\"brand\":\"Other\"}"));
        // A link without a deeplink path sends nothing.
        assertEquals(List.of(), device.perform("branch {\"~channel\":\"email\"}"));
        // A path with a type but no id sends nothing.
        assertEquals(List.of(), device.perform("branch {\"$deeplink_path\":\"showid\"}"));
        // With no brand at all, the app's own scheme is used.
        assertEquals(List.of("to JS: branch_io_deeplink_received {\"url\":\"prinoza:\\/\\/udl\\/show\\/9\"}"),
                device.perform("branch {\"$deeplink_path\":\"/showid/9\"}"));
    }

    @Test
    public void reportsInterestBasedAdsAndAgainOnResume() {
        device.launch();
        assertEquals(List.of("to JS: provide_intereset_based_ads_value {\"opt_out\":false}"),
                device.perform("js check_intereset_based_ads"));
        // Once limit_ad_tracking is on, the next resume reports the opt-out without JavaScript
        // asking.
        device.perform("setting limit_ad_tracking 1");
        assertTrue(has(device.perform("resume"), "to JS: provide_intereset_based_ads_value {\"opt_out\":true}"));
        // A device without the setting counts as opted out.
        Settings.Secure.putString(device.activity().getContentResolver(), "limit_ad_tracking", null);
        assertEquals(List.of("to JS: provide_intereset_based_ads_value {\"opt_out\":true}"),
                device.perform("js check_intereset_based_ads"));
    }

    @Test
    public void answersAdBidsFromThePatternAndReportsAnUnreadableOne() {
        device.launch();
        // videoContent is a JSON string inside the payload, hence the double escaping. Its single
        // break at 0 lasting 30 becomes imafw_amzninvp1 = 0_30, and the break id goes under
        // imafw_amznbrmId.
        List<String> first = device.perform("js amazon_ad_request {\"adBreakId\":\"b1\",\"videoContent\":\"{\\\"adBreaks\\\":[{\\\"position\\\":0,\\\"duration\\\":30}]}\",\"appId\":\"app\"}");
        assertTrue(first.get(0), first.get(0).startsWith("to JS: amazon_ad_request_success {"));
        assertTrue(first.get(0).contains("\"imafw_amzninvp1\":\"0_30\"") && first.get(0).contains("\"imafw_amznbrmId\":\"b1\""));
        List<String> second = device.perform("js amazon_ad_request {\"adBreakId\":\"b2\",\"videoContent\":\"{\\\"adBreaks\\\":[{\\\"position\\\":0,\\\"duration\\\":15},{\\\"position\\\":600,\\\"duration\\\":60}]}\",\"appId\":\"app\"}");
        // With two breaks, the second, at 600 for 60, is numbered 2 and reads 600_60.
        assertTrue(second.get(0).contains("\"imafw_amzninvp2\":\"600_60\"") && second.get(0).contains("\"imafw_amznslots\":\"o2\""));
        // A pattern that is not a JSON object yields an error event carrying the JSON parser's
        // message.
        assertEquals(List.of("to JS: amazon_ad_request_error {\"error\" : \"Failed to get bids from Amazon. Reason is invalid ad break pattern: "
                        + "Value three of type java.lang.String cannot be converted to JSONObject\"}"),
                device.perform("js amazon_ad_request {\"adBreakId\":\"b3\",\"videoContent\":\"three\",\"appId\":\"app\"}"));
    }

    @Test
    public void storesTheAlexaSwitch() {
        device.launch();
        // Read back from shared preferences after each message, so false followed by true proves
        // each value is written.
        device.perform("js TVE_FireTV_Alexa_Enable {\"enabled\":false}");
        assertFalse(SharedPrefUtils.getAlexaEnabled());
        device.perform("js TVE_FireTV_Alexa_Enable {\"enabled\":true}");
        assertTrue(SharedPrefUtils.getAlexaEnabled());
    }
}
