/*
 * Lets the JavaScript layer switch Alexa handling on or off through a single event. The value is
 * written both to SharedPrefUtils, which ADMMessageHandler checks before acting on messages, and
 * to the shared AlexaClientManager.
 */
package com.prinoza.firetv.alexa;

import android.util.Log;

import com.prinoza.common.notification.NotificationCenter;
import com.prinoza.firetv.SharedPrefUtils;
import com.amazon.alexa.vsk.clientlib.AlexaClientManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.milevex.youiengine.CYIActivity;

public class AlexaModule extends NotificationCenter {

    private static final String TAG = "AlexaModule";

    public AlexaModule(CYIActivity activity) {
        super(activity);
    }

    @Override
    public List<String> getSupportedEvents() {
        List<String> supportedEvents = new ArrayList<>();

        // Only this event name is dispatched to onEventFromJavaScriptReceived below.
        supportedEvents.addAll(Arrays.asList(
                "TVE_FireTV_Alexa_Enable"
                )
        );

        return supportedEvents;
    }

    @Override
    public void onEventFromJavaScriptReceived(String eventName, String params) {
        try {
            // Params are parsed before the event name is checked, so invalid JSON is ignored for
            // any event.
            JSONObject paramsObj = new JSONObject(params);
            switch (eventName) {
                case "TVE_FireTV_Alexa_Enable": {
                    // Throws JSONException when "enabled" is missing or not a boolean, and the
                    // catch below then leaves both settings unchanged.
                    Boolean enable = paramsObj.getBoolean("enabled");
                    Log.d("Alexa", "Alexa enable "+enable);
                    SharedPrefUtils.setAlexaEnabled(enable);
                    AlexaClientManager.getSharedInstance().setAlexaEnabled(enable);

                    break;
                }
                default:
                    break;
            }
        } catch (JSONException e) {

        }

    }
}
