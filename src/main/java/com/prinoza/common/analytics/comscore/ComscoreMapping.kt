package com.prinoza.common.analytics.comscore

/**
 * Maps JavaScript property names to the keys sent to Comscore, for example "show" becomes "c4".
 */
private val mappings = mapOf(
        "tagType" to "c1",
        "clientID" to "c2",
        "network" to "c3",
        "show" to "c4",
        "episode" to "c6",
        "applicationName" to "ns_ap_an",
        "contentAssetID" to "ns_st_ci", // id
        "publisherBrandName" to "ns_st_pu",
        "programTitle" to "ns_st_pr", //show title
        "episodeTitle" to "ns_st_ep", //episode title.
        "clipLength" to "ns_st_cl", //length
        "contentGenre" to "ns_st_ge", //genre
        "tmsID" to "ns_st_ti", //guide TMS ID
        "adLoadFlag" to "ns_st_ia",
        "completeEpisodeFlag" to "ns_st_ce", // is it full episode
        "digitalAirdate" to "ns_st_ddt", // date digitaly aired
        "stationTitle" to "ns_st_st", // station
        "seasonNumber" to "ns_st_sn", //season
        "episodeNumber" to "ns_st_en", //episode
        "videoAdPodIndex" to "_ad_pod_index",
        "tvAirdate" to "ns_st_tdt", // TV Airdate of Episode
        "directTvValue" to "ca2",
        "directTvAuthentication" to "ca3",
        "networkName" to "ca4", // TV channel name
        "showName" to "ca6"
)
/**
 * Names with no mapping pass through unchanged, so unknown properties are still sent under their
 * own key.
 */
fun getMapping(propertyName: String) = mappings[propertyName] ?: propertyName
