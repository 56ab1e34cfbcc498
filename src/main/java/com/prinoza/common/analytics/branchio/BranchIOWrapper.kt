/*
 * Starts a Branch session with the activity's intent data. When Branch returns link data with no
 * error and a deep-link path, the data is converted to an app deep link. The link is kept in uri
 * and passed to the given handler.
 */
package com.prinoza.common.analytics.branchio

import android.app.Activity
import android.util.Log
import io.branch.referral.Branch

private const val TAG = "BranchIOWrapper"
private const val DEEPLINK_PATH = "\$deeplink_path"

class BranchIOWrapper {

    /**
     * Holds the last converted link, or null when the path names no id.
     */
    var uri: String? = null

    fun initBranchIO(activity: Activity, deepLinkHandler: (String) -> Unit, defaultBrandName: String) {
        val branch = Branch.getInstance()

        // Branch init
        branch.initSession(
            Branch.BranchReferralInitListener { referringParams, error ->
                if (error == null && referringParams.has(DEEPLINK_PATH)) {
                    Log.d(TAG, "branch io deeplink: $referringParams")
                    // A path that names no id gives no uri, and the handler does not run.
                    uri = transformBranchIoLinkMetaDataToDeepLink(referringParams, defaultBrandName)

                    Log.d(TAG, "deeplink received: $uri")

                    uri?.let(deepLinkHandler)
                }
            },
            activity.intent.data, activity
        )
    }
}
