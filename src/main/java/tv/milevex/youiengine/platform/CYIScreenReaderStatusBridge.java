/*
 * Tracks whether Android touch exploration, the mode screen readers switch on, is enabled, and
 * forwards each change to native code. _startObservingStatusChanges registers this object as a
 * listener once and caches the manager; _stopObservingStatusChanges or _cleanup unregisters it,
 * after which start can register again. _isScreenReaderEnabled queries the current state directly
 * and does not need observation to be active.
 */
package tv.milevex.youiengine.platform;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class CYIScreenReaderStatusBridge implements AccessibilityManager.TouchExplorationStateChangeListener {
    private final static String LOG_TAG = "CYIScreenReaderStatusBridge";

    /**
     * Non-null exactly while this object is registered, which makes repeated start or stop calls
     * no-ops.
     */
    AccessibilityManager accessibilityManager = null;

    CYIScreenReaderStatusBridge() {}

    public void _cleanup() {
        _stopObservingStatusChanges();
    }

    void _startObservingStatusChanges(final Context context) {
        if (accessibilityManager == null) {
            accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityManager.addTouchExplorationStateChangeListener(this);
        }
    }

    void _stopObservingStatusChanges() {
        if (accessibilityManager != null) {
            accessibilityManager.removeTouchExplorationStateChangeListener(this);
            accessibilityManager = null;
        }
    }

    boolean _isScreenReaderEnabled(final Context context) {
        AccessibilityManager acessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (acessibilityManager != null) {
            return acessibilityManager.isTouchExplorationEnabled();
        } else {
            return false;
        }
    }

    native void nativeOnScreenReaderStateChanged(boolean enabled);

    @Override
    public void onTouchExplorationStateChanged(boolean enabled) {
        nativeOnScreenReaderStateChanged(enabled);
    }
}
