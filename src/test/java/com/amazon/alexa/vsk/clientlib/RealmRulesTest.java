/*
 * Checks how the default locale's country picks a realm, and how that realm picks the
 * endpoint-lookup URL and the guessed API endpoint. The tests change the JVM-wide default locale,
 * so it is restored after each test.
 */
package com.amazon.alexa.vsk.clientlib;

import android.content.Context;

import com.amazon.alexa.vsk.clientlib.CountryToRealmMapper.Realm;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealmRulesTest {
    /**
     * Read when the instance is built, before a test changes it; JUnit builds one instance per
     * test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Leaves the default locale changed as a side effect; restoreLocale undoes it.
     */
    private static Realm realmFor(Locale locale) {
        Locale.setDefault(locale);
        return new CountryToRealmMapper().getRealmForCurrentLocale();
    }

    @Test
    public void realmComesFromTheLocalesCountry() {
        assertEquals(Realm.NA, realmFor(Locale.US));
        assertEquals(Realm.NA, realmFor(Locale.CANADA_FRENCH));
        assertEquals(Realm.EU, realmFor(Locale.UK));
        assertEquals(Realm.EU, realmFor(Locale.GERMANY));
        // India maps to EU.
        assertEquals(Realm.EU, realmFor(new Locale("hi", "IN")));
        assertEquals(Realm.FE, realmFor(Locale.JAPAN));
        // Australia maps to FE.
        assertEquals(Realm.FE, realmFor(new Locale("en", "AU")));
        assertEquals(Realm.UNKNOWN, realmFor(Locale.CHINA));
        // Locale.ENGLISH has no country, and that gives UNKNOWN just as an unmapped country such
        // as China does.
        assertEquals(Realm.UNKNOWN, realmFor(Locale.ENGLISH));
    }

    @Test
    public void endpointLookupGoesToTheLocalesRealm() {
        Locale.setDefault(Locale.FRANCE);
        // France is in EU, so the lookup host carries "eu".
        assertEquals("https://api.eu.amazonalexa.com/v1/alexaApiEndpoint",
                new AAEVSGateway.AAEVSRequest("token").getAAEVSUrl());
        // A country of no realm is served by North America.
        Locale.setDefault(Locale.CHINA);
        assertEquals("https://api.amazonalexa.com/v1/alexaApiEndpoint",
                new AAEVSGateway.AAEVSRequest("token").getAAEVSUrl());
    }

    @Test
    public void guessedEndpointFollowsTheLocale() {
        Context context = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.JAPAN);
        // Each provider gets its own preferences file with nothing stored, so
        // getCachedEndpoint(true) follows only the locale.
        AlexaApiEndpointProvider.AlexaApiEndpointResult japan = new AlexaApiEndpointProvider(null,
                context.getSharedPreferences("japan", Context.MODE_PRIVATE)).getCachedEndpoint(true);
        assertEquals(AlexaApiEndpoint.FE_ALEXA_API_URL, japan.getAlexaApiEndpoint().getAlexaApiUrl());
        // The FE endpoint guessed for Japan counts as a realm change, while the NA endpoint
        // guessed for the US does not.
        assertTrue(japan.didRealmChange());

        Locale.setDefault(Locale.US);
        AlexaApiEndpointProvider.AlexaApiEndpointResult us = new AlexaApiEndpointProvider(null,
                context.getSharedPreferences("us", Context.MODE_PRIVATE)).getCachedEndpoint(true);
        assertEquals(AlexaApiEndpoint.NA_ALEXA_API_URL, us.getAlexaApiEndpoint().getAlexaApiUrl());
        assertFalse(us.didRealmChange());
    }
}
