/*
 * Pairs each interest-based ads event with the string name used to identify it.
 */
package com.prinoza.firetv.settings

enum class AdvertisementSettingsEvent(val eventName:String) {
    CHECK_INTERESET_BASED_ADS("check_intereset_based_ads"),
    PROVIDE_INTERESET_BASED_ADS_VALUE("provide_intereset_based_ads_value")
}
