/*
 * Reports the device's locale settings as plain data: the preferred locales with their language
 * and country parts, an international currency code per locale, the default decimal and grouping
 * separators, the 24-hour clock setting and the calendar type. Each static method reads the
 * current configuration or defaults on every call and keeps no state. On API 24 and later the full
 * ordered locale list is used. On older releases only the single configuration locale is read, so
 * the locale and currency arrays have one entry there, and both arrays are built from the same
 * list in the same order.
 */
package tv.milevex.youiengine.platform;

import android.content.Context;
import android.icu.util.Calendar;
import android.os.Build;
import android.os.LocaleList;
import android.text.format.DateFormat;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CYILocaleBridge {
    /**
     * Value holder for one locale; rawLocaleString is Locale.toString(), so language "en" with
     * country "US" gives "en_US".
     */
    public static class CYILocale {
        private CYILocale() {
            languageCode = "";
            countryCode = "";
            rawLocaleString = "";
        }

        public CYILocale(String language, String country, String raw) {
            languageCode = language;
            countryCode = country;
            rawLocaleString = raw;
        }

        public String languageCode;
        public String countryCode;
        public String rawLocaleString;
    }

    /**
     * Entries follow the configuration's locale list order, so index 0 is the primary locale.
     */
    public static CYILocale[] _getLocales(final Context context) {
        CYILocale[] localeArray;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            localeArray = new CYILocale[localeList.size()];
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                localeArray[i] = new CYILocale(locale.getLanguage(), locale.getCountry(), locale.toString());
            }
        } else {
            Locale locale = context.getResources().getConfiguration().locale;
            localeArray = new CYILocale[1];
            localeArray[0] = new CYILocale(locale.getLanguage(), locale.getCountry(), locale.toString());
        }

        return localeArray;
    }

    public static String[] _getCurrencies(final Context context) {
        String[] currencyArray;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            currencyArray = new String[localeList.size()];
            for (int i = 0; i < localeList.size(); i++) {
                // getInternationalCurrencySymbol gives the ISO 4217 code for the locale's country,
                // for example "USD" for en_US.
                DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(localeList.get(i));
                currencyArray[i] = dfs.getInternationalCurrencySymbol();
            }
        } else {
            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(context.getResources().getConfiguration().locale);
            currencyArray = new String[1];
            currencyArray[0] = dfs.getInternationalCurrencySymbol();
        }

        return currencyArray;
    }

    public static String _getLocalDecimalPoint() {
        // Uses the JVM default locale rather than the Context configuration, so it can differ from
        // the first entry of _getLocales.
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        return String.valueOf(dfs.getDecimalSeparator());
    }

    public static String _getLocalGroupingSeparator() {
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        return String.valueOf(dfs.getGroupingSeparator());
    }

    public static boolean _uses24HourClock(final Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static String _getLocalCalendar(final Context context) {
        // android.icu is only present from API 24, so older releases always get this fallback
        // value.
        String calendar = "gregorian";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getInstance uses the default locale, so getType names that locale's calendar system,
            // such as "gregorian" or "buddhist".
            Calendar cal = android.icu.util.Calendar.getInstance();
            calendar = cal.getType();
        }

        return calendar;
    }
}
