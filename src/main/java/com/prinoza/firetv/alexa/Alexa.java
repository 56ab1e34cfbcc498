/*
 * Sets up Alexa voice support when constructed. It first initializes the shared AlexaClientManager
 * with the branded skill ID and the three video interfaces. Then it registers with ADM, or reuses
 * an existing registration to mark the down channel ready.
 */
package com.prinoza.firetv.alexa;

import android.content.Context;
import android.util.Log;

import com.prinoza.common.BrandedResource;
import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.device.messaging.ADM;

import java.util.ArrayList;
import java.util.List;

public class Alexa {

    private static final String TAG = "Alexa.java";

    private Context context;

    private AlexaClientManager clientManager;

    /**
     * Any failure while setting up the Alexa client or ADM is logged and swallowed, so construction
     * always succeeds.
     */
    public Alexa(Context context) {
        this.context = context;
        try {
            // Client setup comes first so that the manager is initialized before initADM may call
            // setDownChannelReady; if it throws, ADM setup is skipped too.
            initAlexaClient();
            initADM();
        } catch (Exception e) {
            Log.e(TAG, "Alexa client setup failed", e);
        }
    }

    private void initADM() {
        try {
            // Set up ADM
            ADM adm = new ADM(context);

            // Only when ADM is supported on this platform
            if (adm.isSupported()) {

                // With no stored ID, registration is asynchronous and its result arrives in
                // ADMMessageHandler.onRegistered.
                if (adm.getRegistrationId() == null) {
                    adm.startRegister();
                }
                // Registration already exists
                else {
                    final String registrationId = adm.getRegistrationId();
                    AlexaClientManager.getSharedInstance().setDownChannelReady(true, registrationId);
                }
            }
        } catch (Exception e) {

        }
    }

    private void initAlexaClient() {
        // The skill ID comes from a branded string resource, so each brand can supply its own.
        String alexaSkillId = BrandedResource.getString(context.getApplicationContext(), "alexa_skill_id");
        Log.d(TAG, "****** Alexa skill id: " + alexaSkillId);

        clientManager = AlexaClientManager.getSharedInstance();
        List<String> interfacesToOverride = new ArrayList<>();

        interfacesToOverride.add("Alexa.RemoteVideoPlayer");
        interfacesToOverride.add("Alexa.PlaybackController");
        interfacesToOverride.add("Alexa.SeekController");


        // Registers the listed interfaces with the shared manager, passing the "live" string as
        // the third argument.
        clientManager.initialize(context, alexaSkillId,"live", interfacesToOverride);
    }



}
