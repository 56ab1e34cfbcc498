package com.prinoza.common.analytics.branchio

import android.util.Log
import org.json.JSONObject

private const val DEEPLINK_PATH = "\$deeplink_path"
private const val BRAND_KEY = "brand"
private const val DEEPLINK_FORMAT = "%s://udl/%s/%s"
private const val DEEPLINK_FORMAT_VIDEO = "%s://udl/%s/%s/%s"

/**
 * Turns Branch link data into "<brand>://udl/<screen>/<id>" or, with four or more path segments,
 * "<brand>://udl/<screen>/<id>/<extra>".
 */
fun transformBranchIoLinkMetaDataToDeepLink(branchIoMetaData: JSONObject, defaultBrandName: String): String {
    val deepLinkPath = branchIoMetaData.optString(DEEPLINK_PATH)
    val brand = branchIoMetaData.optString(BRAND_KEY)
    val paths = deepLinkPath.split("/")
    // With a leading slash, "/showid/12/34" splits into "", "showid", "12", "34", so the type sits
    // at index 1.
    if (paths.size > 3) {
        val contentType = paths[1]
        val contentId = paths[2]
        val extraContentId = paths[3]
        return String.format(DEEPLINK_FORMAT_VIDEO, brandToDeepLinkBrandName(brand, defaultBrandName), contentTypeToDeepLinkScreen(contentType), contentId, extraContentId).also {
            Log.d("BranchIOWrapper format", it)
        }
    }
    // A path with no "/" gives one segment and paths[1] throws; an empty or absent path does the
    // same.
    val contentType = paths[0]
    val contentId = paths[1]
    return String.format(DEEPLINK_FORMAT, brandToDeepLinkBrandName(brand, defaultBrandName), contentTypeToDeepLinkScreen(contentType), contentId)
}

/**
 * Unknown content types pass through unchanged as the screen name.
 */
private fun contentTypeToDeepLinkScreen(contentTypeName: String): String = when (contentTypeName) {
    "showid" -> "show"
    "specialsid" -> "special"
    "moviesid" -> "movie"
    else -> contentTypeName
}

/**
 * Brand names must match exactly; anything else, including an empty brand, falls back to the
 * default.
 */
private fun brandToDeepLinkBrandName(brandName: String, defaultBrandName: String): String = when (brandName) {
    "A&E" -> "aetv"
    "Lifetime" -> "lifetime"
    "HISTORY" -> "history"
    else -> defaultBrandName
}
