/*
 * Checks two rules directly. The first is how the Branch transform turns a link's path and brand
 * into a deep link. The second is which targeting keys a full ad request hands to JavaScript. link
 * builds the metadata JSON and passes the app's own scheme, which the transform uses when the
 * brand is not known.
 */
package com.prinoza.firetv;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static com.prinoza.common.analytics.branchio.BranchIODeepLinkTransformerKt.transformBranchIoLinkMetaDataToDeepLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the Fire TV jobs rest on: the Branch link transform and the ad targeting filter. */
public class FireTVRulesTest extends FireTVTest {

    private static String link(String path, String brand) throws Exception {
        return transformBranchIoLinkMetaDataToDeepLink(new JSONObject().put("$deeplink_path", path).put("brand", brand), "prinoza");
    }

    @Test
    public void branchLinksNameTheBrandScreenAndIds() throws Exception {
        // Known brands map to their own schemes, with A&E going to aetv. The id suffix of the type
        // is dropped, so showid becomes show and specialsid becomes special.
        assertEquals("aetv://udl/show/1", link("showid/1", "A&E"));
        assertEquals("lifetime://udl/special/2", link("specialsid/2", "Lifetime"));
        assertEquals("history://udl/movie/3", link("moviesid/3", "HISTORY"));
        // A type without the id suffix is passed on as it stands, with the fallback scheme.
        assertEquals("prinoza://udl/episode/4", link("episode/4", "Someone else"));
        // A leading slash is dropped, an empty brand falls back, and every id after the type is
        // kept: 5 and 6.
        assertEquals("prinoza://udl/show/5/6", link("/showid/5/6", ""));
        assertEquals("history://udl/show/7", link("/showid/7", "HISTORY"));
        // A path with a type but no id, or an empty path, gives null.
        assertNull(link("showid", "HISTORY"));
        assertNull(link("", "HISTORY"));
    }

    @Test
    public void adTargetingKeepsOnlyAmazonsBidKeysUnderTheFreewheelPrefix() throws Exception {
        StringBuilder breaks = new StringBuilder();
        // Builds 16 breaks at 0, 60 and so on up to 900, each 30 long, escaped to sit inside the
        // videoContent string.
        for (int i = 0; i < 16; i++) {
            breaks.append(i == 0 ? "" : ",").append("{\\\"position\\\":").append(i * 60).append(",\\\"duration\\\":30}");
        }
        device.launch();
        List<String> answer = device.perform("js amazon_ad_request {\"adBreakId\":\"b\",\"videoContent\":\"{\\\"adBreaks\\\":[" + breaks
                + "]}\",\"appId\":\"app\",\"isDebug\":true}");
        JSONObject targeting = new JSONObject(answer.get(0).substring("to JS: amazon_ad_request_success ".length()));
        // The 15th break starts at 14 × 60 = 840, and the keys stop at imafw_amzninvp15, so the
        // 16th break gets no key.
        assertEquals("840_30", targeting.getString("imafw_amzninvp15"));
        assertFalse(targeting.has("imafw_amzninvp16"));
        // The timeout key is left out, while the app id and the isDebug flag come back as
        // imafw_ott_app and imafw_aps_test.
        assertFalse(targeting.has("imafw_amzn_timeout"));
        assertEquals("app", targeting.getString("imafw_ott_app"));
        assertEquals("1", targeting.getString("imafw_aps_test"));
        assertTrue(targeting.has("imafw_amznregion"));
        // Exactly 20 keys, so nothing outside the expected bid keys slips through.
        assertEquals(20, targeting.length());
    }
}
