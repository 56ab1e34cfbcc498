/*
 * Returns the default time zone's ID, such as "Europe/Paris".
 */
package tv.milevex.youiengine.platform;

import java.util.TimeZone;

public class CYITimeZoneBridge {
    static String _getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
