/*
 * Builds an ad break pattern from the video metadata, sends a bid request with a fixed timeout,
 * and reports the outcome to a listener as a JSON string. On success, the key-value pairs in the
 * response are sorted into groups by key, each key gets a FreeWheel prefix, and all groups are
 * merged into one flat map. On failure, the reason string goes into a message that is quoted and
 * wrapped in an object with a single error field.
 */
package com.prinoza.firetv.firetvads

import android.content.Context

import com.amazon.device.ads.aftv.AdBreakPattern
import com.amazon.device.ads.aftv.AmazonFireTVAdCallback
import com.amazon.device.ads.aftv.AmazonFireTVAdRequest
import com.amazon.device.ads.aftv.AmazonFireTVAdResponse
import com.amazon.device.ads.aftv.AmazonFireTVAdsKeyValuePair

import org.json.JSONObject

private const val AMZNSLOT_REGION = "amznregion"

private const val ERROR_MESSAGE_TEMPLATE = "Failed to get bids from Amazon. Reason is %s"

/**
 * The %s receives text that is already a quoted JSON string, so the result is a valid object such
 * as {"error" : "Failed ..."}.
 */
private const val ERROR_OBJECT_TEMPLATE = "{\"error\" : %s}"

private const val AMZNBRMID_KEY = "amznbrmId"

private const val AMZN_PMP_PREFIX = "amznslots"

private const val AMZN_APS_PREFIX = "aps"

private const val FREEWHEEL_ATTR_PREFIX = "imafw_"

private const val AMZN_OTT_PREFIX = "ott"
/**
 * String.matches needs the whole key to match, so only amzninvp1 through amzninvp15 pass;
 * amzninvp0 and amzninvp16 do not.
 */
private const val AMZNINVP_PATTERN = "amzninvp(1[0-5]|[1-9])$"

private const val DEFAULT_TIMEOUT = 4000L

class AmazonAdRequestWrapper {

    /**
     * Requests bids for the given ad break and reports the FreeWheel key-values as a JSON string.
     */
    fun adRequest(
        context: Context,
        videoMetaData: VideoMetaData,
        statusListener: AmazonAdRequestStatusListener
    ) {
        val adBreakPattern = AdBreakPattern.builder()
            .withId(videoMetaData.adBreakId)
            .withJsonString(videoMetaData.videoContent)
            .build()
        AmazonFireTVAdRequest.builder()
            .withAppID(videoMetaData.appId)
            .withContext(context)
            .withAdBreakPattern(adBreakPattern)
            .withTimeOut(DEFAULT_TIMEOUT)
            .withCallback(object : AmazonFireTVAdCallback {
                override fun onSuccess(amazonFireTVAdResponse: AmazonFireTVAdResponse) {
                    val adResponse = amazonFireTVAdResponse.adServerTargetingParams
                    val adResponses = toAdServerParams(adResponse)
                    // The map becomes one JSON object whose fields are the prefixed keys, for
                    // example {"imafw_amznregion":"..."}.
                    statusListener.onSuccess(JSONObject(adResponses).toString())
                }

                override fun onFailure(amazonFireTVAdResponse: AmazonFireTVAdResponse) {
                    val errorMessage =
                        String.format(ERROR_MESSAGE_TEMPLATE, amazonFireTVAdResponse.reasonString)
                    // The message goes in as a quoted, escaped JSON string.
                    val jsonError = String.format(ERROR_OBJECT_TEMPLATE, JSONObject.quote(errorMessage))
                    statusListener.onError(jsonError)
                }
            })
            .withTestFlag(videoMetaData.isDebug)
            .build()
            .executeRequest()
    }


    /**
     * onSuccess receives the flattened key-value object as JSON text, and onError receives the
     * wrapped error object.
     */
    interface AmazonAdRequestStatusListener {
        fun onSuccess(metaData: String)
        fun onError(errorMessage: String)
    }

    /**
     * The order of the when branches decides the group for each key: the invp pattern and the
     * exact region and brmId keys are checked before the ott, amznslots and aps prefix tests, and
     * a key that matches none is dropped.
     */
    private fun toAdServerParams(adResponses: List<AmazonFireTVAdsKeyValuePair>): Map<String, String> {
        val adServerParams = HashMap<String, String>()
        /**
         * For each AmazonFireTVAdsKeyValuePair, store the key-value pairs that need to be passed to the ad server.
         */

        val invpQueryParams = HashMap<String, String>()
        val ottQueryParams = HashMap<String, String>()
        val apsQueryParams = HashMap<String, String>()
        val amazonSlotsQueryParams = HashMap<String, String>()
        // Both values start empty and are always written to the output, so the region and brmId
        // keys are present even when the response lacks them; if a key repeats, its last value
        // wins.
        var region = ""
        var brmId = ""

        for (pair in adResponses) {
            when {
                pair.key.matches(AMZNINVP_PATTERN.toRegex()) -> {
                    invpQueryParams[pair.key] = pair.value
                }

                pair.key == AMZNSLOT_REGION -> {
                    region = pair.value
                }

                pair.key == AMZNBRMID_KEY -> {
                    brmId = pair.value
                }

                pair.key.startsWith(AMZN_OTT_PREFIX) -> {
                    ottQueryParams[pair.key] = pair.value
                }

                pair.key.startsWith(AMZN_PMP_PREFIX) -> {
                    amazonSlotsQueryParams[pair.key] = pair.value
                }

                pair.key.startsWith(AMZN_APS_PREFIX) -> {
                    apsQueryParams[pair.key] = pair.value
                }
            }
        }
        // Every grouped key gets the imafw_ prefix, so aps_x becomes imafw_aps_x, and the four
        // groups never share a key.
        for (set in invpQueryParams) {
            adServerParams[FREEWHEEL_ATTR_PREFIX + set.key] = set.value
        }
        for (set in ottQueryParams) {
            adServerParams[FREEWHEEL_ATTR_PREFIX + set.key] = set.value
        }
        for (set in amazonSlotsQueryParams) {
            adServerParams[FREEWHEEL_ATTR_PREFIX + set.key] = set.value
        }
        for (set in apsQueryParams) {
            adServerParams[FREEWHEEL_ATTR_PREFIX + set.key] = set.value
        }
        adServerParams[FREEWHEEL_ATTR_PREFIX + AMZNSLOT_REGION] = region
        adServerParams[FREEWHEEL_ATTR_PREFIX + AMZNBRMID_KEY] = brmId
        return adServerParams
    }
}
