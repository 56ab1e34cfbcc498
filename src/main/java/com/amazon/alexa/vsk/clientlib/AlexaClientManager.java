package com.amazon.alexa.vsk.clientlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point. The app initializes it with its skill and the interfaces it handles,
 * tells it when its down channel (ADM) is ready and when the user enables Alexa; the library signs
 * in with Login with Amazon and tells the Alexa service what the app can do (a Discovery event)
 * and how it stands (status events).
 */
public final class AlexaClientManager {
    private static final String TAG = AlexaClientManager.class.getSimpleName();

    /**
     * The library's own preferences: the cached Alexa API endpoint, the Discovery record and the
     * testing flags.
     */
    static final String CLIENT_LIBRARY_PREFERENCES = "AlexaClientLibrary";
    /**
     * The device's "Collect App Usage Data" privacy setting; on unless the user turned it off.
     */
    private static final String COLLECT_APP_USAGE_DATA_SETTING = "collect_app_usage_data";
    private static final String CAPABILITY_TYPE = "AlexaInterface";
    private static final String CAPABILITY_VERSION = "3";

    enum EventType {
        EVENT_TYPE_DISCOVERY,
        EVENT_TYPE_STATUS_DOWN_CHANNEL_READY,
        EVENT_TYPE_STATUS_ALEXA_ENABLED,
        EVENT_TYPE_STATUS_VISIBILITY
    }

    /**
     * The LWA sign-in and its access token.
     */
    interface AuthManager {
        void startLWA();

        boolean isUserActive();

        String getAccessToken();

        void onCreate(Activity activity);

        void onStart(Activity activity);

        void onResume(Activity activity);

        /**
         * Blocks until LWA has answered; false when no refresh could be asked for.
         */
        boolean refreshAccessToken();
    }

    /**
     * Queues the events and posts them to the Alexa service.
     */
    interface EventManager {
        void onAuthCompleted();

        void onVisibilityChanged(boolean isAppVisible);

        boolean sendMessage(EventType eventType, String message);

        boolean sendMessage(EventType eventType, boolean statusValue, String message);

        void reset();
    }

    private static final AlexaClientManager sInstance = new AlexaClientManager();

    private Context applicationContext;
    private SharedPreferences clientLibraryPreferences;
    private String skillId;
    private String skillStage;
    private String applicationInstanceId;
    private JSONArray capabilities;
    private String capabilitiesHashValue;
    private AuthManager authManager;
    private EventManager eventManager;
    private AlexaApiEndpointProvider alexaApiEndpointProvider;

    private AlexaClientManager() {
    }

    public static AlexaClientManager getSharedInstance() {
        return sInstance;
    }

    /**
     * Signs in and gets ready to post events; called once, when the application starts.
     *
     * @param skillId              the app's video skill
     * @param skillStage           the skill's stage, such as "live"
     * @param interfacesToOverride the Alexa interfaces the app handles, sent as its capabilities
     */
    public void initialize(Context context, String skillId, String skillStage, List<String> interfacesToOverride) {
        applicationContext = context.getApplicationContext();
        clientLibraryPreferences = applicationContext.getSharedPreferences(CLIENT_LIBRARY_PREFERENCES, Context.MODE_PRIVATE);
        this.skillId = skillId;
        this.skillStage = skillStage;
        Log.i(TAG, "Initialize: skill " + skillId + ", stage " + skillStage + ", interfaces " + interfacesToOverride);

        // The mock service stands for the Alexa service: the cached endpoint points at it, so the
        // endpoint lookup and the events go there.
        if (isPreferenceSet("useMockedAlexaService")) {
            AlexaClientEventMockAlexaService mockService = AlexaClientEventMockAlexaService.getInstance();
            if (!mockService.isStarted()) {
                mockService.start();
            }
            new AlexaApiEndpoint("http://127.0.0.1:" + AlexaClientEventMockAlexaService.PORT, -1,
                    System.currentTimeMillis()).writeToSharedPreference(clientLibraryPreferences);
        }

        authManager = new AlexaClientAuthManager();
        eventManager = createEventManager();
        alexaApiEndpointProvider = new AlexaApiEndpointProvider(authManager, clientLibraryPreferences);
        capabilities = new JSONArray();
        for (String interfaceName : interfacesToOverride) {
            JSONObject capability = new JSONObject();
            try {
                capability.put("type", CAPABILITY_TYPE);
                capability.put("interface", interfaceName);
                capability.put("version", CAPABILITY_VERSION);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException while adding capability " + interfaceName, e);
            }
            capabilities.put(capability);
        }
        capabilitiesHashValue = String.valueOf(capabilities.toString().hashCode());

        ((Application) applicationContext).registerActivityLifecycleCallbacks(new ActivityLifecycleForwarder());
        authManager.startLWA();
    }

    /**
     * @param registrationId the app's ADM registration id, which names this app instance to the
     *                       Alexa service
     */
    public void setDownChannelReady(boolean isDownChannelReady, String registrationId) {
        if (!TextUtils.isEmpty(registrationId) && !registrationId.equals(applicationInstanceId)) {
            applicationInstanceId = registrationId;
            AlexaClientEventManager.onApplicationInstanceIdSet();
        }
        AlexaClientEventManager.onDownChannelReadyChanged(isDownChannelReady);
    }

    public void setAlexaEnabled(boolean isAlexaEnabled) {
        AlexaClientEventManager.onAlexaEnabledChanged(isAlexaEnabled);
    }

    /**
     * True when the testing flag of that name is set in the library's preferences, or as the system
     * property "alexa.<name>" (how a run on this machine sets it before the app starts).
     */
    static boolean isPreferenceSet(String preferenceName) {
        SharedPreferences preferences = sInstance.clientLibraryPreferences;
        return preferences != null && preferences.getBoolean(preferenceName, false)
                || Boolean.getBoolean("alexa." + preferenceName);
    }

    static String getAndroidId() {
        return Settings.Secure.getString(sInstance.applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device serial number.
     */
    static String getDsn() {
        return Build.SERIAL;
    }

    static String getCapabilitiesHashValue() {
        return sInstance.capabilitiesHashValue;
    }

    Context getApplicationContext() {
        return applicationContext;
    }

    SharedPreferences getClientLibrarySharedPrefernces() {
        return clientLibraryPreferences;
    }

    String getSkillId() {
        return skillId;
    }

    String getSkillStage() {
        return skillStage;
    }

    String getApplicationInstanceId() {
        return applicationInstanceId;
    }

    AuthManager getAuthManager() {
        return authManager;
    }

    EventManager getEventManager() {
        return eventManager;
    }

    AlexaApiEndpointProvider getAlexaApiEndpointProvider() {
        return alexaApiEndpointProvider;
    }

    boolean isCollectAppUsageDataEnabled() {
        return Settings.Secure.getInt(applicationContext.getContentResolver(), COLLECT_APP_USAGE_DATA_SETTING, 1) != 0;
    }

    void addCapabilities(JSONObject endpoint) throws JSONException {
        endpoint.put("capabilities", capabilities);
    }

    /**
     * The event manager's delayed jobs run on a looper thread of its own.
     */
    private static EventManager createEventManager() {
        HandlerThread eventThread = new HandlerThread(AlexaClientEventManager.class.getSimpleName());
        eventThread.start();
        FutureTask<EventManager> creation = new FutureTask<>(AlexaClientEventManager::new);
        new Handler(eventThread.getLooper()).post(creation);
        try {
            return creation.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("Event manager could not be created.", e);
        }
    }

    /**
     * Hands the activities' lifecycle to the auth manager, and tells the event manager whether the
     * app is in the foreground: while any of its activities is started.
     */
    private class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {
        private int startedActivities = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            authManager.onCreate(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            authManager.onStart(activity);
            if (startedActivities++ == 0) {
                eventManager.onVisibilityChanged(true);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            authManager.onResume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedActivities == 0) {
                eventManager.onVisibilityChanged(false);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
