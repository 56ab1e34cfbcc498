package com.amazon.alexa.vsk.clientlib;

import java.util.Locale;

/**
 * Maps the country of the current locale to the Alexa realm that serves it: North America, Europe
 * or the Far East.
 */
final class CountryToRealmMapper {

    enum Realm {
        NA,
        EU,
        FE,
        UNKNOWN
    }

    /**
     * A country no realm lists gives UNKNOWN, which callers treat as NA.
     */
    Realm getRealmForCurrentLocale() {
        switch (Locale.getDefault().getCountry()) {
            case "US":
            case "CA":
            case "MX":
            case "BR":
                return Realm.NA;
            case "GB":
            case "IE":
            case "DE":
            case "AT":
            case "FR":
            case "IT":
            case "ES":
            case "IN":
                return Realm.EU;
            case "JP":
            case "AU":
            case "NZ":
                return Realm.FE;
            default:
                return Realm.UNKNOWN;
        }
    }
}
