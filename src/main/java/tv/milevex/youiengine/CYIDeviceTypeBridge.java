package tv.milevex.youiengine;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Tells what kind of device the engine runs on.
 */
public class CYIDeviceTypeBridge {
    // Every Fire TV device reports a model name starting with this prefix.
    private static final String FIRE_TV_MODEL_PREFIX = "AFT";

    public static boolean isDeviceTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isFireTV() {
        return Build.MODEL != null && Build.MODEL.startsWith(FIRE_TV_MODEL_PREFIX);
    }
}
