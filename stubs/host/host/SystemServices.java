/*
 * The host's part of bound services: when the app binds one of its own services, the system
 * creates it and hands the app the binder the service returns; a run is shown whether each such
 * service is in the foreground, and with which notification.
 */
package host;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class SystemServices extends ShadowContextImpl {
    private static final Map<Service, String> bound = new LinkedHashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Application application = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component != null && application.getPackageName().equals(component.getPackageName())) {
            try {
                // A service that is already running is bound again, not made anew.
                Service service = bound.keySet().stream()
                        .filter(running -> running.getClass().getName().equals(component.getClassName())).findFirst()
                        .orElse(null);
                if (service == null) {
                    service = Robolectric.buildService(
                            Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
                    bound.put(service, "");
                }
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return super.bindService(intent, connection, flags);
    }

    /** Prints each bound service whose foreground state or notification changed since the last call. */
    public static void printForeground() {
        for (Map.Entry<Service, String> entry : bound.entrySet()) {
            ShadowService service = shadowOf(entry.getKey());
            Notification notification = service.getLastForegroundNotification();
            String now = notification == null || service.isForegroundStopped() ? "not in the foreground"
                    : "in the foreground, notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"";
            if (!now.equals(entry.getValue())) {
                System.out.println("service " + entry.getKey().getClass().getSimpleName() + ": " + now);
                entry.setValue(now);
            }
        }
    }

    public static void reset() {
        bound.clear();
    }
}
