/*
 * Turns each access enabler callback into a Handler message, so callback results reach code
 * running on the handler's thread. Each forwarded message carries a Bundle from
 * createMessagePayload holding an op_code (0 to 9) and a readable message string, plus fields
 * specific to that callback. The receiving handler tells the callbacks apart by op_code alone.
 * navigateToUrl sends nothing. For the provider dialog, the serialized MVPD list goes into
 * SerializedMVPDListSingleton before the message is sent, so it is already stored when the message
 * arrives.
 */
package com.prinoza.firetv.sso;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.adobe.adobepass.accessenabler.api.IAccessEnablerDelegate;
import com.adobe.adobepass.accessenabler.models.Event;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.adobe.adobepass.accessenabler.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Forwards IAccessEnablerDelegate callbacks to a Handler as messages.
 * Stores serialized MVPD list in SerializedMVPDListSingleton when
 * IAccessEnablerDelegate.displayProviderDialog is invoked.
 */
public class AccessEnablerDelegate implements IAccessEnablerDelegate {

	private static final String LOG_TAG = "AccessEnablerDelegate";

	/**
	 * Target of every message; set once in the constructor and not null-checked, so a null handler
	 * fails on the first forwarded callback.
	 */
	private Handler handler;
    /**
     * Instance from getInstance, cached once and written only by displayProviderDialog.
     */
    private SerializedMVPDListSingleton serializedMVPDListSingleton;

    /** Names of the supported user metadata keys. */
    public static final String METADATA_ATTR_UPSTREAM_USER_ID = "upstreamUserID";
    public static final String METADATA_ATTR_USER_ID = "userID";
    public static final String METADATA_ATTR_HBA_STATUS = "hba_status";
    public static final String METADATA_ATTR_PRIMARY_OID = "primaryOID";
    public static final String METADATA_ATTR_CHANNEL_ID = "channelID";
    public static final String METADATA_ATTR_MVPD = "mvpd";

	// Integer identifiers for IAccessEnablerDelegate messages
	public final int SET_REQUESTOR_COMPLETE = 0;
	/**
	 * These are the op_code values the handler receives, so changing one changes what the handler
	 * sees for that callback.
	 */
	public final int SET_AUTHN_STATUS = 1; // setAuthenticationStatus
	public final int SET_TOKEN = 2;
	public final int TOKEN_REQUEST_FAILED = 3;
	public final int SELECTED_PROVIDER = 4;
	public final int DISPLAY_PROVIDER_DIALOG = 5;
	public final int NAVIGATE_TO_URL = 6;
	public final int SEND_TRACKING_DATA = 7;
	public final int SET_METADATA_STATUS = 8;
	public final int PREAUTHORIZED_RESOURCES = 9;

	public AccessEnablerDelegate(Handler handler) {
		super();
		this.handler = handler;
		serializedMVPDListSingleton = SerializedMVPDListSingleton.getInstance();
		Log.d(LOG_TAG, "initialize AccessEnablerDelegate");
	}

    /**
     * Builds the base bundle shared by every message: op_code is always set, message only when
     * non-null, and callers add their own keys afterwards.
     */
    private Bundle createMessagePayload(int op_code, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("op_code", op_code);
        if (message != null) {
            bundle.putString("message", message);
        }
        return bundle;
    }

	/**
	 * @param status
	 *            The status of the initialization.
	 */
	@Override
	public void setRequestorComplete(int status) {

		String message = "setRequestorComplete(" + status + ")";
		
		Log.d(LOG_TAG, message);

		// obtainMessage returns a pooled Message already targeted at this handler; the payload
		// travels in the data Bundle while what and the arg fields keep their defaults.
		Message msg = handler.obtainMessage();
        Bundle bundle = createMessagePayload(SET_REQUESTOR_COMPLETE, message);
        bundle.putInt("status", status);

		msg.setData(bundle);
		handler.sendMessage(msg);

	}

	@Override
	public void setAuthenticationStatus(int status, String errorCode) {

		String message = "setAuthenticationStatus(" + status + ", " + errorCode + ")";
		
		Log.d(LOG_TAG, message);

		Message msg = handler.obtainMessage();
        Bundle bundle = createMessagePayload(SET_AUTHN_STATUS, message);
        bundle.putInt("status", status);
        // errorCode may be null, and the null is then stored under err_code.
        bundle.putString("err_code", errorCode);

		msg.setData(bundle);
		handler.sendMessage(msg);

	}

    @Override
    public void navigateToUrl(String url) {
        // not handled by this application.
    }

	@Override
	public void setToken(String token, String resourceId) {

		String message = "setToken(" + token + ", " + resourceId + ")";
		
		// The token itself is kept out of the log
		Log.d(LOG_TAG, "setToken(<redacted>, " + resourceId + ")");

		Message msg = handler.obtainMessage();
        Bundle bundle = createMessagePayload(SET_TOKEN, message);
        bundle.putString("resource_id", resourceId);
        bundle.putString("token", token);

		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void tokenRequestFailed(String resourceId, String errorCode, String errDescription) {

		// The three failure fields are also forwarded one by one under resource_id, err_code and
		// err_description, next to the combined message.
		String message = "tokenRequestFailed(" + resourceId + ", " + errorCode + ", " + errDescription + ")";
		Log.d(LOG_TAG, message);

		Message msg = handler.obtainMessage();
        Bundle bundle = createMessagePayload(TOKEN_REQUEST_FAILED, message);
        bundle.putString("resource_id", resourceId);
        bundle.putString("err_code", errorCode);
        bundle.putString("err_description", errDescription);

		msg.setData(bundle);
		handler.sendMessage(msg);

	}

	@Override
	public void selectedProvider(Mvpd mvpd) {

		// A null provider is logged as the text null and sent with a null mvpd_id, so the handler
		// must accept a missing id.
		String message = "selectedProvider(" + (mvpd != null ? mvpd.getId() : "null") + ")";

		Log.d(LOG_TAG, message);

		Message msg = handler.obtainMessage();
        Bundle bundle = createMessagePayload(SELECTED_PROVIDER, message);
        bundle.putString("mvpd_id", mvpd == null ? null : mvpd.getId());

		msg.setData(bundle);
		handler.sendMessage(msg);

	}

	@Override
	public void displayProviderDialog(ArrayList<Mvpd> mvpds) {

		// mvpds.size() is read first, so a null list throws here before any message is sent.
		String message = "displayProviderDialog(" + mvpds.size() + " mvpds)";

		Log.d(LOG_TAG, message);

		Message msg = handler.obtainMessage();
        Bundle msgBundle = createMessagePayload(DISPLAY_PROVIDER_DIALOG, message);

        ArrayList<String> serializedMvpds = new ArrayList<String>();
        // An MVPD whose serialize throws IOException is logged and skipped, so the stored list can
        // be shorter than mvpds: five providers with one failure store four strings.
        for (Mvpd mvpd:mvpds) {
            try {
                serializedMvpds.add(mvpd.serialize());
            } catch (IOException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

		// The serialized list is stored in a globally accessible place instead of the message bundle.
		serializedMVPDListSingleton.setMvpdsList(serializedMvpds);

		// This bundle holds only op_code and message; the handler reads the provider list from the
		// singleton, which was filled just before this send.
		msg.setData(msgBundle);
		handler.sendMessage(msg);

	}

	@Override
	public void sendTrackingData(Event event, ArrayList<String> eventData) {

		// The event data is joined with a vertical bar for the log; event must be non-null because
		// its type is read here and again for event_type.
		String message = "sendTrackingData(" + Utils.joinStrings(eventData, "|") + ", " + event.getType() + ")";
		
		Log.d(LOG_TAG, message);

		Message msg = handler.obtainMessage();
        Bundle bundle = createMessagePayload(SEND_TRACKING_DATA, message);
        bundle.putInt("event_type", event.getType());
        bundle.putStringArrayList("event_data", eventData);

		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void setMetadataStatus(MetadataKey key, MetadataStatus status) {

		String message = "setMetadataStatus(" + key.getKey() + ", " + status + ")";
		
		Log.d(LOG_TAG, message);

		Message msg = handler.obtainMessage();
        Bundle bundle = createMessagePayload(SET_METADATA_STATUS, message);

		// Check whether the metadata key is one of the supported user metadata keys.
		String keyName = key.getArgument("user_metadata_name");
		// The six supported names map to 0 through 5 and any other name to -1; the code below only
		// checks whether a name is supported. For example, userID gives 1 and is forwarded, while
		// an unknown name gives -1 and becomes an error entry.
		int keyType;
		// A key without the user_metadata_name argument switches on "" and is reported as
		// unsupported, since a switch on a null String throws NullPointerException.
		switch (keyName == null ? "" : keyName) {
			case METADATA_ATTR_UPSTREAM_USER_ID:
				keyType = 0;
				break;
			case METADATA_ATTR_USER_ID:
				keyType = 1;
				break;
			case METADATA_ATTR_HBA_STATUS:
				keyType = 2;
				break;
			case METADATA_ATTR_PRIMARY_OID:
				keyType = 3;
				break;
			case METADATA_ATTR_CHANNEL_ID:
				keyType = 4;
				break;
			case METADATA_ATTR_MVPD:
				keyType = 5;
				break;
			default:
				keyType = -1;
				break;
		}

		// Unsupported metadata keys are reported as an error
		if (keyType != 0 && keyType != 1 && keyType != 2 && keyType != 3 && keyType != 4 && keyType != 5) {
			// Unsupported keys send the fixed pair key error and result unsupported metadata, so
			// the handler never sees their real name.
			bundle.putString("key", "error");
			bundle.putString("result", "unsupported metadata");
		} else {
			// Supported keys send the argument name itself and the status's user metadata result
			// as a String.
			bundle.putString("key", key.getArgument("user_metadata_name"));
			bundle.putString("result", (String)status.getUserMetadataResult());
		}

		msg.setData(bundle);
		handler.sendMessage(msg);
	}



	@Override
	public void preauthorizedResources(ArrayList<String> resources) {

		// The resources are joined with a comma and space for the log only; the bundle gets the
		// list itself under resources.
		String message = "preauthorizedResources(" + Utils.joinStrings(resources, ", ") + ")";
		
		Log.d(LOG_TAG, message);

		Message msg = handler.obtainMessage();
        Bundle bundle = createMessagePayload(PREAUTHORIZED_RESOURCES, message);

        bundle.putStringArrayList("resources", resources);

		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
