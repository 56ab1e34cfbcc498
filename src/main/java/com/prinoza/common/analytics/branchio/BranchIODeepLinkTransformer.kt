package com.prinoza.common.analytics.branchio

import android.util.Log
import org.json.JSONObject

private const val DEEPLINK_PATH = "\$deeplink_path"
private const val BRAND_KEY = "brand"
private const val DEEPLINK_FORMAT = "%s://udl/%s/%s"
private const val DEEPLINK_FORMAT_VIDEO = "%s://udl/%s/%s/%s"

/**
 * Turns Branch link data into "<brand>://udl/<screen>/<id>" or, with three or more path segments,
 * "<brand>://udl/<screen>/<id>/<extra>"; a path that names no id gives no link (null).
 */
fun transformBranchIoLinkMetaDataToDeepLink(branchIoMetaData: JSONObject, defaultBrandName: String): String? {
    val deepLinkPath = branchIoMetaData.optString(DEEPLINK_PATH)
    val brand = branchIoMetaData.optString(BRAND_KEY)
    // A leading slash is dropped, so "/showid/12/34" and "showid/12/34" both split into "showid",
    // "12", "34", with the type at index 0.
    val paths = deepLinkPath.removePrefix("/").split("/")
    if (paths.size > 2) {
        val contentType = paths[0]
        val contentId = paths[1]
        val extraContentId = paths[2]
        return String.format(DEEPLINK_FORMAT_VIDEO, brandToDeepLinkBrandName(brand, defaultBrandName), contentTypeToDeepLinkScreen(contentType), contentId, extraContentId).also {
            Log.d("BranchIOWrapper format", it)
        }
    }
    // A path with no "/", or an empty or absent one, gives one segment and no id.
    if (paths.size < 2) return null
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
