/*
 * Main FireTV activity. It sets up the AccessEnabler authentication library and a set of
 * notification-center modules, and routes authentication callbacks through a static Handler.
 * Messages posted to handler carry an "op_code" that indexes a fixed array of handlers, each
 * calling one method on the static accessEnablerWrapper. Public methods start authentication,
 * authorization, logout and metadata requests on the static accessEnabler. Lifecycle callbacks
 * register, resume and unregister the modules, forward new deep links from intents and from
 * Branch, and require onCreate to have built notificationCenterManager first.
 */
package com.prinoza.firetv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.prinoza.common.BrandedResource;
import com.prinoza.common.Initializer;
import com.prinoza.common.analytics.branchio.BranchIOEvent;
import com.prinoza.common.analytics.branchio.BranchIOModule;
import com.prinoza.common.analytics.branchio.BranchIOWrapper;
import com.prinoza.common.analytics.comscore.ComscoreModule;
import com.prinoza.common.app_status.AppStatusDetectorModule;
import com.prinoza.common.notification.NotificationCenterManager;
import com.prinoza.firetv.alexa.AlexaModule;
import com.prinoza.firetv.deeplink.CapabilityRequestReceiver;
import com.prinoza.firetv.deeplink.DeepLinkModule;
import com.prinoza.firetv.firetvads.AmazonAdRequestModule;
import com.prinoza.firetv.settings.AdvertisementSettingsModule;
import com.prinoza.firetv.sso.AccessEnablerWrapper;
import com.prinoza.firetv.sso.AmazonSSORNMessageHandler;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import tv.milevex.youiengine.CYIActivity;

/**
 * Main activity, integrated with the AccessEnablerWrapper
 **/
public class AppActivity extends CYIActivity {

    private static final String TAG = "AppActivity";
    private Initializer initializer = null;
    /**
     * Assigned in onCreate; onNewIntent, onResume and onDestroy use it without a null check.
     */
    protected NotificationCenterManager notificationCenterManager = null;
    private BranchIOWrapper branchIOWrapper = new BranchIOWrapper();
    private AmazonSSORNMessageHandler amazonSSORNMessageHandler;

    /**
     * Static, so the static handler and its message handlers can reach them; both are set in
     * initializeAccessEnabler.
     */
    public static AccessEnabler accessEnabler;
    public static AccessEnablerWrapper accessEnablerWrapper;

    /**
     * The no-argument Handler binds to the Looper of the thread on which this class is
     * initialized.
     */
    public static final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // A missing "op_code" reads as 0 and is treated as SET_REQUESTOR. Any value outside 0
            // to 9 throws ArrayIndexOutOfBoundsException; for example, 3 runs
            // handleSetTokenRequestFailed.
            int opCode = data.getInt("op_code");
            Log.d(TAG, "handleMessage: " + opCode);
            messageHandlers[opCode].handle(data);
        }
    };

    public interface MessageHandler {
        void handle(Bundle data);
    }

    /**
     * The array position is the op_code, so inserting or reordering entries changes which wrapper
     * method each message reaches.
     */
    private static MessageHandler[] messageHandlers = new MessageHandler[]{

            //SET_REQUESTOR op_code = 0
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.handleSetRequestor(data);
                }
            },

            //SET_AUTHN_STATUS op_code = 1
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.handleSetAuthnStatus(data);
                }
            },

            //SET_TOKEN op_code = 2
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.handleSetToken(data);
                }
            },

            //SET_TOKEN_REQUEST_FAILED op_code = 3
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.handleSetTokenRequestFailed(data);
                }
            },

            //SELECTED_PROVIDER op_code = 4
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.handleSelectedProvider(data);
                }
            },

            //DISPLAY_PROVIDER_DIALOG op_code = 5
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.handleDisplayProviderDialog(data);
                }
            },

            //NO_OPERATION op_code = 6
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.noOperation(data);
                }
            },

            //SEND_TRACKING_DATA op_code = 7
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.handleSendTrackingData(data);
                }
            },

            //SET_METADATA_STATUS op_code = 8
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.handleSetMetadataStatus(data);
                }
            },

            //PREAUTHORIZED_RESOURCES op_code = 9
            new MessageHandler() {
                @Override
                public void handle(Bundle data) {
                    accessEnablerWrapper.handlePreauthorizedResources(data);
                }
            }

    };


    public NotificationCenterManager provideNotificationCenterManager;

    /**
     * Initiates the getAuthentication flow.
     **/
    public void queryMVPDList() {
        // The flag is set and the selected MVPD cleared before getAuthentication starts, so the
        // wrapper sees both when the flow's callbacks arrive.
        accessEnablerWrapper.sendRNMVPDListAfterGetAuthentication = true;
        accessEnablerWrapper.setCurrentSelectedMVPDId(null);
        accessEnabler.getAuthentication();
    }

    /**
     * Initiates the logout flow.
     **/
    public void logout() {
        accessEnabler.logout();
    }

    /**
     * Requests the current user's meta data.
     **/
    public void getUserMetaData() {
        accessEnablerWrapper.getUserMetaData();
    }

    /**
     * Initiates the checkAuthentication flow.
     **/
    public void checkAuthNStatus() {
        accessEnabler.checkAuthentication();
    }

    /**
     * Initiates the getAuthorization flow.
     *
     * @param callBackId the token callBackId.
     **/
    public void getAuthZToken(String callBackId) {
        accessEnabler.getAuthorization(callBackId);
    }

    /**
     * Sets the selected provider and initiates the getAuthentication flow.
     *
     * @param mvpdID the mvpd id.
     **/
    public void setCurrentAuthenticatedMVPD(String mvpdID) {
        // The MVPD is recorded before getAuthentication so the wrapper already has it when the
        // authentication callbacks fire.
        accessEnablerWrapper.setCurrentSelectedMVPDId(mvpdID);
        accessEnabler.getAuthentication();
    }

    /**
     * Initializes the AccessEnabler.
     *
     * @param appContext the application context.
     **/
    public void initializeAccessEnabler(Context appContext) {
        // If the factory throws, the error is only logged and accessEnabler keeps its previous
        // value. The wrapper below is created either way.
        try {
            Log.d(TAG, "***** AccessEnabler.Factory.getInstance()......");
            accessEnabler = AccessEnabler.Factory.getInstance(appContext);
            accessEnabler.enableLogging(true);
        } catch (Exception e) {
            Log.d(TAG, "Failed to initialize the AccessEnabler library. Getting run time exception.... [" + e.toString() + "]");
        }
        accessEnablerWrapper = new AccessEnablerWrapper(appContext);
    }

    /**
     * Each module receives this activity. DeepLinkModule starts from the launch intent's
     * EPISODE_FILTER extra, and BranchIOModule starts from whatever URI the Branch wrapper holds
     * at this point.
     */
    public NotificationCenterManager provideNotificationCenterManager() {
        NotificationCenterManager notificationCenterManager = new NotificationCenterManager();

        notificationCenterManager.addModule(new AlexaModule(this));
        notificationCenterManager.addModule(new ComscoreModule(this));
        notificationCenterManager.addModule(new AmazonAdRequestModule(this));
        notificationCenterManager.addModule(new DeepLinkModule(this, getDeepLinkUrl(getIntent())));
        notificationCenterManager.addModule(new AdvertisementSettingsModule(this));
        notificationCenterManager.addModule(new AppStatusDetectorModule(this));
        notificationCenterManager.addModule(new BranchIOModule(this, branchIOWrapper.getUri()));

        return notificationCenterManager;
    }

    private String getDeepLinkUrl(Intent intent) {
        // Returns null when the intent has no such extra.
        return intent.getStringExtra("EPISODE_FILTER");
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Replacing the stored intent means later getIntent calls see the newest launch, not the
        // original one.
        super.setIntent(newIntent);
        //Notify DeepLink Module with new url from new intent
        Pair<String, String> event = new Pair<>("DEEPLINK_URI_UPDATE_EVENT", getDeepLinkUrl(newIntent));
        // Sends the new value, which may be null, to DeepLinkModule under the
        // DEEPLINK_URI_UPDATE_EVENT key.
        notificationCenterManager.updateModule(DeepLinkModule.class, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FireTVApplication.getInstance(this).setLastActivity(this);

        CapabilityRequestReceiver capabilityRequestReceiver = new CapabilityRequestReceiver();
        capabilityRequestReceiver.broadcastCapabilities(this);

        Context appContext = getApplicationContext();

        amazonSSORNMessageHandler = new AmazonSSORNMessageHandler(this);

        // The AccessEnabler is set up before the modules are built and registered. The manager
        // must be both assigned and registered before onStart, onResume or onNewIntent can use it.
        initializeAccessEnabler(appContext);

        notificationCenterManager = provideNotificationCenterManager();
        notificationCenterManager.registerModules();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Branch is initialized on every start. Its callback sends the deep link to
        // BranchIOModule, and the branch_io_brand_name string resource must exist or
        // BrandedResource throws.
        branchIOWrapper.initBranchIO(this, new Function1<String, Unit>() {
            @Override
            public Unit invoke(String deepLink) {
                Pair<String, String> event = new Pair<>(BranchIOEvent.DEEP_LINK_FROM_BRANCH_IO.getEventName(), deepLink);
                // Skips forwarding when no manager exists yet.
                if (notificationCenterManager != null) {
                    notificationCenterManager.updateModule(BranchIOModule.class, event);
                }
                // Returning null is acceptable for a Kotlin Unit-returning function called from
                // Java.
                return null;
            }
        }, BrandedResource.getString(this, "branch_io_brand_name"));
    }

    @Override
    protected void onResume() {
        // Modules are resumed before super.onResume and unregistered before super.onDestroy.
        notificationCenterManager.resumeModules();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        FireTVApplication.getInstance(this).setLastActivity(null);
        notificationCenterManager.unregisterModules();
        amazonSSORNMessageHandler.unregister();
        super.onDestroy();
    }
}
