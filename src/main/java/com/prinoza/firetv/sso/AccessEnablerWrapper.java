/*
 * Connects the app to the AccessEnabler instance held by AppActivity and relays its results to the
 * RN side as string messages under "AMZN_SSO." names. The constructor sets the delegate, signs the
 * requestor id with a key from a bundled PKCS12 store, calls setRequestor and starts a background
 * download of the MVPD config, which fills the static tier-1 list and config map. The static
 * handle methods take result Bundles, update the shared static user state (mvpdId, upstreamUserId,
 * hbaStatus) and send messages. Status 1 in handleSetAuthnStatus asks for the selected provider,
 * and handleSelectedProvider in turn requests the upstream user id and hba status metadata. All
 * state is static, so a constructor must have run before any static method that uses accessEnabler
 * or the MVPD list singleton.
 */
package com.prinoza.firetv.sso;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.adobe.adobepass.accessenabler.utils.SerializableNameValuePair;
import com.prinoza.common.BrandedResource;
import com.prinoza.common.PlatformSendRNMessageModuleAndroidImpl;
import com.prinoza.firetv.AppActivity;
import com.prinoza.firetv.SharedPrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessEnablerWrapper {

    private static final String LOG_TAG = "AccessEnablerWrapper";
    private Context ctx;
    /**
     * Static, so each new instance overwrites the requestor and its signature for all callers.
     */
    private static String requestor = "";
    private static String signedRequestorId = "";

    private AccessEnablerDelegate delegate = null;
    /**
     * Static copy of AppActivity.accessEnabler taken in the constructor; every static request
     * method calls through it, so they need a constructor to have run with a non-null instance.
     */
    private static AccessEnabler accessEnabler;

    public static String PRODUCTION_URL;
    public static String STAGING_URL;

    /**
     * Set by every constructor call; sendRNMVPDList reads the serialized MVPD list from it.
     */
    private static SerializedMVPDListSingleton serializedMVPDListSingleton;

    /**
     * Ids of config entries whose tier is 1, appended by the download thread and read on other
     * threads, hence the synchronized wrapper; entries are never removed, so repeated downloads
     * can add duplicates, which contains() does not mind.
     */
    private static List<String> mvpdConfigTier1 = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One config entry per MVPD id; a later entry with the same id replaces the earlier one. Every
     * id in mvpdConfigTier1 has an entry here, because the download puts into this map before
     * adding to the list.
     */
    private static Map<String, MVPDConfigItem> mvpdConfigEntriesMap = Collections.synchronizedMap(new HashMap<String, MVPDConfigItem>());

    /**
     * When true, the next handleDisplayProviderDialog sends the MVPD lists instead of forwarding a
     * selection, then resets it to false.
     */
    public static boolean sendRNMVPDListAfterGetAuthentication = false;

    /**
     * These three are cleared by handleSetAuthnStatus and handleSelectedProvider and refilled by
     * handleSetMetadataStatus.
     */
    private static String upstreamUserId = null;  // metadata for user ID to show on UI
    private static String mvpdId= null;  // the MVPD of the currently logged in user
    private static String hbaStatus= null;
    /**
     * Set through setCurrentSelectedMVPDId and forwarded to setSelectedProvider by
     * handleDisplayProviderDialog; stays null until first set.
     */
    private static String currentSelectedMVPDId;


    public AccessEnablerWrapper(Context context) {
        ctx = context;

        serializedMVPDListSingleton = SerializedMVPDListSingleton.getInstance();

        Log.d(LOG_TAG, "**** instantiate delegate .... ");
        // The delegate is created even when accessEnabler is null, but it is only attached in the
        // branch below.
        delegate = new AccessEnablerDelegate(AppActivity.handler);

        accessEnabler = AppActivity.accessEnabler;

        requestor = BrandedResource.getString(ctx.getApplicationContext(),"adobepass_requestor_id");
        // Runs after ctx is assigned because signRequestor loads the password and key store
        // through it.
        signedRequestorId = signRequestor(requestor);

        if (accessEnabler != null) {
            Log.d(LOG_TAG, "setDelegate");
            accessEnabler.setDelegate(delegate);
            Log.d(LOG_TAG, "setRequestor");
            // The requestor id is sent together with its Base64 signature.
            accessEnabler.setRequestor(requestor, signedRequestorId);

            // The config download starts only here, and only when an AccessEnabler exists; without
            // it the tier-1 list and config map stay empty.
            retrieveMVPDConfig(BrandedResource.getString(context.getApplicationContext(),"mvpd_config_url"));
        } else {
            Log.d(LOG_TAG, "Error: AccessEnabler is NULL");
        }
    }

    /**
     * Returns at once; the collections fill later on a new thread, so sendRNMVPDList or
     * handleSelectedProvider run before the download ends see fewer or no tier-1 entries. Nothing
     * is cleared first, so each call adds to what earlier calls stored.
     */
    public static void retrieveMVPDConfig(final String config_url) {
        new Thread(new Runnable() {
            public void run() {
                String json = "";
                try {
                    // A failed download returns null and an oversized one returns ""; parsing
                    // either throws, and the catches leave the collections unchanged.
                    json = downloadFileFromInternet(config_url);
                    try {
                        JSONObject object = new JSONObject(json);
                        JSONArray optionList = object.getJSONArray("mvpdWhitelist");

                        // Each entry is stored as soon as it is parsed, so an entry missing "mvpd"
                        // or "tier" stops the loop but keeps the entries before it.
                        for(int i = 0; i < optionList.length(); i++) {
                            JSONObject option = optionList.getJSONObject(i);
                            String mvpd = option.getString("mvpd");
                            int tier = option.getInt("tier");
                            String phoneLoggedInImage_2x = "";
                            // The 2x image is preferred: an entry with both phoneLoggedInImage_2x
                            // and phoneLoggedInImage uses the first; with neither, the image is
                            // "".
                            if (option.has("phoneLoggedInImage_2x")) {
                                phoneLoggedInImage_2x = option.getString("phoneLoggedInImage_2x");
                            } else  if (option.has("phoneLoggedInImage")) {
                                phoneLoggedInImage_2x = option.getString("phoneLoggedInImage");
                            }
                            String pickerImage_2x = "";
                            if (option.has("pickerImage_2x")) {
                                pickerImage_2x = option.getString("pickerImage_2x");
                            }

                            MVPDConfigItem entry = new MVPDConfigItem();
                            entry.mvpd = mvpd;
                            entry.loggedInImage_2x = phoneLoggedInImage_2x;
                            entry.pickerImage_2x = pickerImage_2x;
                            mvpdConfigEntriesMap.put(mvpd, entry);

                            // Only tier 1 is tracked; any other tier value still gets a map entry
                            // and later counts as tier 2 in handleSelectedProvider.
                            if (tier == 1) {
                                mvpdConfigTier1.add(mvpd);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

            }
        }).start();
    }

    // log out of AccessEnabler
    public void logout() {
        accessEnabler.logout();
    }

    /**
     * Builds two JSON arrays by joining strings: the tier-1 array holds id and image for each MVPD
     * whose id is in mvpdConfigTier1, and the other array holds id and display name for every
     * MVPD, tier 1 included. For MVPDs A (tier 1) and B, the first is [{ "mvpdId" : "A","image" :
     * ... }] and the second lists A then B.
     */
    public static void sendRNMVPDList() {
        ArrayList<MvpdListItem> deserializedItemList = new ArrayList<>();
        ArrayList<String> mvpdList = serializedMVPDListSingleton.getMvpdsList();
        try {
            // A serialized entry that fails to deserialize ends the loop; MVPDs decoded before it
            // are still sent.
            for (String serializedMvpd : mvpdList) {
                Mvpd mvpd = Mvpd.deserialze(serializedMvpd);
                deserializedItemList.add(new MvpdListItem(mvpd));
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString());
        }

        // create 2 lists: tier 1 MVPDs and all MVPDs
        String tier1MvpdListJSON = "";
        String otherTierMvpdListJSON = "";
        ListIterator<MvpdListItem> deserializedItemListItr = deserializedItemList.listIterator();
        while (deserializedItemListItr.hasNext()) {
            MvpdListItem mvpdItem = deserializedItemListItr.next();
            Mvpd mvpd = mvpdItem.getMvpd();

            if (mvpdConfigTier1.contains(mvpd.getId())) {
                // A comma goes in only before the second and later entries, so no array starts
                // with one.
                if (!tier1MvpdListJSON.equals("")) {
                    tier1MvpdListJSON = tier1MvpdListJSON + ",";
                }
                // Values are joined in as quoted, escaped JSON strings.
                tier1MvpdListJSON = tier1MvpdListJSON + "{ \"mvpdId\" : " + JSONObject.quote(mvpd.getId()) + ",\"image\" : " + JSONObject.quote(mvpdConfigEntriesMap.get(mvpd.getId()).loggedInImage_2x) + " }";
            }

            if (!otherTierMvpdListJSON.equals("")) {
                otherTierMvpdListJSON = otherTierMvpdListJSON + ",";
            }
            otherTierMvpdListJSON = otherTierMvpdListJSON + "{ \"mvpdId\" : " + JSONObject.quote(mvpd.getId()) + ",\"title\" : " + JSONObject.quote(mvpd.getDisplayName()) + " }";
        }
        // With no MVPDs, or none in tier 1, the array is just "[]".
        tier1MvpdListJSON = "[" + tier1MvpdListJSON + "]";
        otherTierMvpdListJSON = "[" + otherTierMvpdListJSON + "]";

        PlatformSendRNMessageModuleAndroidImpl sendMessageModule = new PlatformSendRNMessageModuleAndroidImpl();
        // The tier-1 list is always sent before the full list.
        sendMessageModule.javaSendRNMessage("AMZN_SSO.TIER1_MVPD_LIST", tier1MvpdListJSON);
        sendMessageModule.javaSendRNMessage("AMZN_SSO.OTHER_TIER_MVPD_LIST", otherTierMvpdListJSON);
    }

    // Remembers the MVPD selected by the user
    public void setCurrentSelectedMVPDId(String mvpdId) {
        // Instance method, but it writes the static field that handleDisplayProviderDialog reads.
        currentSelectedMVPDId = mvpdId;
    }

    // Signs the requestor id with the private key from the PKCS12 credential store.
    // The signed requestor id is passed along with setRequestor().
    String signRequestor(String unsignedRequestorToken) {
        Log.d(LOG_TAG, "signing requestor: " + unsignedRequestorToken);

        byte[] signature = null;
        try {
            // The same password opens the store and the private key entry below.
            String pass = BrandedResource.getString(ctx.getApplicationContext(),"credential_store_passwd");

            InputStream keystoreInput = BrandedResource.getRawResourceByKey(ctx.getApplicationContext(), "adobepass2048");
            Signature sig = Signature.getInstance("SHA256WithRSA");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keystoreInput, pass.toCharArray());

            // Stops at the first alias holding a key entry; if there is none, alias stays at the
            // last alias seen, and it is null only when the store has no aliases.
            Enumeration<String> aliases = keyStore.aliases();
            String alias = null;
            while (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    break;
                }
            }

            // Signing goes ahead only if the chosen entry is a private key entry that the store
            // password opens.
            KeyStore.PrivateKeyEntry pkEntry = alias != null
                    ? (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
                            new KeyStore.PasswordProtection(pass
                                    .toCharArray()))
                    : null;

            sig.initSign(pkEntry.getPrivateKey());
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            sig.update(unsignedRequestorToken.getBytes());
            signature = sig.sign();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT wraps output at 76 characters and ends it with a newline; a 256-byte
        // signature becomes 344 characters over five lines.
        String encoded = new String(Base64.encode(signature, Base64.DEFAULT));

        Log.d(LOG_TAG, "signed requestor: " + encoded);

        return encoded;
    }

    public static void noOperation(Bundle data) {
        Log.d(LOG_TAG, "******* noOperation ???? [" + data.getInt("status") + "]");
    }

    // result of setRequestor()
    public static void handleSetRequestor(Bundle data) {
        Log.d(LOG_TAG, "handleSetRequestor");

        int status = data.getInt("status");
        // Statuses 0 and 1 are accepted with no action; any other value throws a RuntimeException
        // to the caller.
        switch (status) {
            case 0:
                break;
            case 1:
                break;
            default:
                {
                    throw new RuntimeException("setRequestor(): Unknown status code.");
                }
        }
    }
    
    // Result of the authentication status check
    public static void handleSetAuthnStatus(Bundle data) {
        Log.d(LOG_TAG, "***** handleSetAuthnStatus");

        int status = data.getInt("status");
        String errCode = data.getString("err_code");
        // User fields are cleared on every status, so values from an earlier check never outlive a
        // new one.
        mvpdId = null;
        upstreamUserId = null;
        hbaStatus = null;

        PlatformSendRNMessageModuleAndroidImpl sendMessageModule = new PlatformSendRNMessageModuleAndroidImpl();
        switch (status) {
            case 0: // status code 0 means the app is NOT currently authenticated
            {
                SharedPrefUtils.setLoginState(false);
                String errorDescription="** msiu ** authn_error 1";
                sendMessageModule.javaSendRNMessage("AMZN_SSO.AUTHN_ERROR1", errorDescription);
            }
                break;
            case 1: // status code 1 means the app IS authenticated (requests the selected provider)
            {
                Log.d("Alexa", "Alexa: SSO Auth success");
                String successDescription="** msiu ** authn_success";
                sendMessageModule.javaSendRNMessage("AMZN_SSO.AUTHN_SUCCESS", successDescription);
                SharedPrefUtils.setLoginState(true);
                // Login state is stored before the selected provider is requested, which starts
                // the chain that refills mvpdId and the metadata fields.
                accessEnabler.getSelectedProvider();
            }
            break;
            default:
            {
                SharedPrefUtils.setLoginState(false);
                String errorDescription="** msiu ** authn_error 2";
                sendMessageModule.javaSendRNMessage("AMZN_SSO.AUTHN_ERROR2", errorDescription);
                // The error message and login state go out before the throw, so the RN side still
                // learns of an unknown status.
                throw new RuntimeException("setAuthnStatus(): Unknown status code.");
            }
        }
    }
    
    // Authorization token received; it is passed on to RN
    public static void handleSetToken(Bundle data) {
        Log.d(LOG_TAG, "handleSetToken");

        String resourceId = data.getString("resource_id");
        // A null or blank token sends no message at all; a non-empty token is forwarded unchanged.
        String encodedShortAuthToken = data.getString("token");

        PlatformSendRNMessageModuleAndroidImpl sendMessageModule = new PlatformSendRNMessageModuleAndroidImpl();
        String shortTokenError = null;
        // verify that we have an token
        if (encodedShortAuthToken == null || encodedShortAuthToken.trim().length() == 0) {
            shortTokenError = "empty token";
        } else {
            sendMessageModule.javaSendRNMessage("AMZN_SSO.AUTHZ_TOKEN_AVAIL", encodedShortAuthToken);
        }

        if (shortTokenError == null) {
           Log.i(LOG_TAG, "return media token ....");
       }
    }

    public static void handleSetTokenRequestFailed(Bundle data) {
        Log.d(LOG_TAG, "handleSetTokenRequestFailed");
        String resourceId = data.getString("resource_id");
        String errorCode = data.getString("err_code");
        String errorDescription = data.getString("err_description");

        PlatformSendRNMessageModuleAndroidImpl sendMessageModule = new PlatformSendRNMessageModuleAndroidImpl();
        // Only err_description is forwarded, and it is sent as is even when null.
        sendMessageModule.javaSendRNMessage("AMZN_SSO.AUTHZ_TOKEN_REQUEST_FAILED", errorDescription);
    }

    // Get Selected Provider returns the user's selected MVPD
    public static void handleSelectedProvider(Bundle data) {
        Log.d(LOG_TAG, "handleSelectedProvider");
        // mvpdId keeps a null mvpd_id, while the message below uses "" in its place.
        mvpdId = data.getString("mvpd_id");

        upstreamUserId = null;
        // Metadata from the previous provider is cleared before it is requested again below.
        hbaStatus = null;

        String selectedMvpdId = mvpdId;
        if (selectedMvpdId == null) {
            selectedMvpdId = "";
        }

        // Tier 2 covers every MVPD not in the config's tier-1 list, including when the config has
        // not loaded yet.
        int tier = 2;
        if (mvpdConfigTier1.contains(selectedMvpdId)) {
                 tier = 1;
        }

        PlatformSendRNMessageModuleAndroidImpl sendMessageModule = new PlatformSendRNMessageModuleAndroidImpl();
        // For id X in tier 1 the payload is { "mvpd" : "X","tier" : 1}.
        sendMessageModule.javaSendRNMessage("AMZN_SSO.SELECTED_PROVIDER", "{ \"mvpd\" : \"" + selectedMvpdId + "\",\"tier\" : " + tier + "}");

        // Both requests go out after the message is sent; their results reach upstreamUserId and
        // hbaStatus only through handleSetMetadataStatus.
        getUpStreamUserId();  //this will end up receiving this value in next step
        getHbaStatus();

    }
    
    public static void handleDisplayProviderDialog(Bundle data) {
        // The Bundle is not read; with the flag off and no remembered MVPD, nothing happens.
        if (sendRNMVPDListAfterGetAuthentication) {
            sendRNMVPDList();

            // Cleared after sending, so only the first dialog after the flag is set sends the
            // lists.
            sendRNMVPDListAfterGetAuthentication = false;
        } else {
            // if an MVPD has been selected, pass it on to the AccessEnabler
            if (currentSelectedMVPDId != null) {
                accessEnabler.setSelectedProvider(currentSelectedMVPDId);
            }
        }
    }

    
    public static void handleSetMetadataStatus(Bundle data) {

        String key = data.getString("key");
        String result = data.getString("result");

        // Results with a null key or result are dropped without logging; keys other than
        // upstreamUserID and hba_status are logged but not stored.
        if (key != null && result != null) {
            Log.d(LOG_TAG, "handleSetMetadataStatus()   key = [" + key + "]");
            Log.d(LOG_TAG, "handleSetMetadataStatus()   result = [" + result + "]");

            if (key.equals("upstreamUserID")) {
                upstreamUserId = result;
            } else if (key.equals("hba_status")){
                hbaStatus = result;
            }
        }
    }
    
    public static void handlePreauthorizedResources(Bundle data) {
        Log.d(LOG_TAG, "handlePreauthorizedResources");
    }

    public static void handleSendTrackingData(Bundle data) {
    }
    
    public static void getUserMetaData() {
        PlatformSendRNMessageModuleAndroidImpl sendMessageModule = new PlatformSendRNMessageModuleAndroidImpl();
        // Reports cached values, so it gives defaults if called before the metadata results
        // arrive. A null mvpdId is written as the text null, a null user id as "" and a null hba
        // status as "false": with nothing cached the payload is { "mvpd" : "null",
        // "upstreamUserID" : "", "hba_status" : "false"}.
        sendMessageModule.javaSendRNMessage("AMZN_SSO.USER_METADATA", "{ \"mvpd\" : \"" + mvpdId + "\", \"upstreamUserID\" : \"" + (upstreamUserId == null ? "" : upstreamUserId) + "\", \"hba_status\" : \"" + (hbaStatus == null ? "false" : hbaStatus) + "\"}");
    }
    
    // Requests the user id from the MVPD source
    public static void getUpStreamUserId() {
        MetadataKey userIdKey = new MetadataKey(3);
        userIdKey.addArgument(new SerializableNameValuePair("user_metadata_name", "upstreamUserID"));
        // The answer arrives later; handleSetMetadataStatus stores it only if it comes back under
        // the key upstreamUserID.
        accessEnabler.getMetadata(userIdKey);

    }

    /**
     * handleSetMetadataStatus keeps results only for upstreamUserID and hba_status, so this and
     * the other getters below just issue the request.
     */
    public static void getUserId() {
        MetadataKey userIdKey = new MetadataKey(3);
        userIdKey.addArgument(new SerializableNameValuePair("user_metadata_name", "userID"));
        accessEnabler.getMetadata(userIdKey);
    }

    public static void getHbaStatus() {
        MetadataKey userIdKey = new MetadataKey(3);
        userIdKey.addArgument(new SerializableNameValuePair("user_metadata_name", "hba_status"));
        accessEnabler.getMetadata(userIdKey);
    }

    public static void getPrimaryOID() {
        MetadataKey primaryOIDKey = new MetadataKey(3);
        primaryOIDKey.addArgument(new SerializableNameValuePair("user_metadata_name", "primaryOID"));
        accessEnabler.getMetadata(primaryOIDKey);
    }

    public static void getChannelID() {
        MetadataKey channelIDKey = new MetadataKey(3);
        channelIDKey.addArgument(new SerializableNameValuePair("user_metadata_name", "channelID"));
        accessEnabler.getMetadata(channelIDKey);
    }

    public static void getMVPD() {
        MetadataKey mvpdKey = new MetadataKey(3);
        mvpdKey.addArgument(new SerializableNameValuePair("user_metadata_name", "mvpd"));
        accessEnabler.getMetadata(mvpdKey);
    }

    /**
     * Reads at most about 1 MB. Once 1 MB has been counted before a read, "" is returned, so a 1.5
     * MB file yields "". A null URL throws IllegalArgumentException; any other failure, including
     * running out of memory, returns null. Bytes are decoded 8 KB at a time, so a multi-byte
     * character split across two reads can be garbled.
     */
    private static String downloadFileFromInternet(String fileUrl) {
        if (fileUrl == null) {
            throw new IllegalArgumentException("url is empty/null");
        }

        StringBuilder sb = new StringBuilder();
        int count = 0;
        InputStream inputStream = null;
        try {
            // Brackets are removed and spaces encoded before the URL is parsed.
            String encodedUrl = urlEncode(fileUrl);

            URL url = new URL(encodedUrl);
            inputStream = url.openStream();

            int BUFFER_SIZE = 8 * 1024; // 8 KB
            int MAX_FILE_SIZE = 1024 * 1024; // 1 MB

            byte[] buffer = new byte[BUFFER_SIZE];
            int read = -1;
            while ((read = inputStream.read(buffer)) != -1) {
                // A file of exactly 1 MB read in full 8 KB chunks reaches 1048576 after 128 reads
                // and then ends, so it is returned whole; one more byte yields "".
                if (count >= MAX_FILE_SIZE) {
                    return "";
                }
                count += read;
                sb.append(new String(buffer, 0, read));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing runs on every path, including the early "" return and the null returns.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    private static String urlEncode(String url) {
        // Only strips square brackets and replaces spaces with %20; other characters pass
        // unchanged, so "a b[1].json" becomes "a%20b1.json".
        if (url == null) {
            return null;
        }

        String finalUrl = url;
        finalUrl = finalUrl.replace("[", "");
        finalUrl = finalUrl.replace("]", "");
        finalUrl = finalUrl.replaceAll(" ", "%20");
        return finalUrl;
    }

}
