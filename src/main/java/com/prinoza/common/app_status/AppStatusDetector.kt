/*
 * Finds out whether the installed version code is higher than the one kept in private shared
 * preferences, and reads the version name and code from the package manager.
 */
package com.prinoza.common.app_status

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo

private const val UPDATE_DETECTOR_PREFERENCES = "UpdateDetectorPref"
private const val UPDATE_DETECTOR_CURRENT_VERSION_CODE_KEY = "UpdateDetectorCurrentVersionCodeKey"

class AppStatusDetector {

    /**
     * Checks if the app was updated since the last saved version code.
     * On first run the current version code is only stored and false is returned.
     */
    fun isAppUpdated(context: Context): Boolean {

        val sharedPref = context.getSharedPreferences(UPDATE_DETECTOR_PREFERENCES, Context.MODE_PRIVATE)
        // Int.MIN_VALUE marks that no version code has been stored yet.
        val savedAppVersionCode = sharedPref.getInt(UPDATE_DETECTOR_CURRENT_VERSION_CODE_KEY, Int.MIN_VALUE)
        val currentAppVersionCode = getVersionCode(context)

        // If 5 is stored and the current code is 6, the result is true and 6 is stored. If 6 is
        // stored, the result is false and nothing is written. If 7 is stored (a downgrade), the
        // result is false and 7 stays.
        val appUpdated = savedAppVersionCode != Int.MIN_VALUE && savedAppVersionCode < currentAppVersionCode

        if(savedAppVersionCode == Int.MIN_VALUE || appUpdated) {
            updateCurrentAppVersionCode(sharedPref, currentAppVersionCode)
        }

        return appUpdated
    }

    fun getVersionCode(context: Context): Int {
        return getPackageInfo(context).versionCode
    }

    fun getVersionName(context: Context): String {
        return getPackageInfo(context).versionName
    }

    private fun getPackageInfo(context: Context): PackageInfo {
        return context.packageManager.getPackageInfo(
            context.packageName, 0
        )
    }

    private fun updateCurrentAppVersionCode(pref: SharedPreferences, newAppVersionCode: Int) {
        val editor = pref.edit()
        editor.putInt(UPDATE_DETECTOR_CURRENT_VERSION_CODE_KEY, newAppVersionCode)
        // apply writes asynchronously, so the call returns before the value reaches disk.
        editor.apply()
    }
}
