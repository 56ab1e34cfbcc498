/*
 * The host's part of bound services: when the app binds one of its own services, the system
 * creates it and hands the app the binder the service returns, and destroys it when its last
 * connection is unbound; a run is shown whether each such service is in the foreground, and with
 * which notification.
 */
package host;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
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

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class SystemServices extends ShadowContextImpl {
    private static final Map<Service, String> bound = new LinkedHashMap<>();
    private static final Map<ServiceConnection, Service> connections = new IdentityHashMap<>();
    /** Robolectric also lists a bind among the started services; these are not started. */
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());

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
                connections.put(connection, service);
                bindIntents.add(intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        Service service = connections.remove(connection);
        if (service != null && !connections.containsValue(service)) {
            bound.remove(service);
            service.onDestroy();
            System.out.println("service " + service.getClass().getSimpleName() + ": unbound and destroyed");
        }
    }

    static boolean isBind(Intent intent) {
        return bindIntents.contains(intent);
    }

    /** Prints each bound service whose foreground state or notification changed since the last call. */
    public static void printForeground() {
        for (Map.Entry<Service, String> entry : bound.entrySet()) {
            ShadowService service = shadowOf(entry.getKey());
            // The notification shown is the latest one posted under the foreground's id.
            Notification notification = service.getLastForegroundNotification() == null ? null
                    : shadowOf(entry.getKey().getSystemService(NotificationManager.class))
                            .getNotification(service.getLastForegroundNotificationId());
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
        connections.clear();
        bindIntents.clear();
    }
}
