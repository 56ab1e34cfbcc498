/*
 * Stand-in for Adobe AccessEnabler, written for this project from its callers (com.prinoza.firetv).
 * A plain sign-in service. Its TV providers, the resources each grants and each provider's user
 * metadata come from a JSON data file: the path in the system property "accessenabler.providers",
 * by default stubs/accessenabler/providers.json relative to the working directory. The signed-in
 * provider's id is kept in the stand-in's own SharedPreferences ("adobe_accessenabler_standin").
 * Each call is answered through the delegate, as the SDK answers: later, on the main thread (posted
 * to the main looper), to the delegate that was set when the call was made.
 */
package com.adobe.adobepass.accessenabler.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.adobe.adobepass.accessenabler.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class AccessEnabler {
    public static final String PROVIDERS_PROPERTY = "accessenabler.providers";
    public static final String DEFAULT_PROVIDERS = "stubs/accessenabler/providers.json";

    private static final String TAG = "AccessEnabler";
    private static final String PREFS = "adobe_accessenabler_standin";
    private static final String SIGNED_IN = "signed_in_provider";

    private static final int STATUS_ERROR = 0;
    private static final int STATUS_SUCCESS = 1;
    private static final int NOT_AUTHENTICATED = 0;
    private static final int AUTHENTICATED = 1;
    private static final int METADATA_USER = 3;

    private final List<Provider> providers;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IAccessEnablerDelegate delegate;
    private String requestor;
    private boolean logging;

    public static class Factory {
        /** A new AccessEnabler; throws IllegalStateException when the data file can't be read. */
        public static AccessEnabler getInstance(Context context) {
            return new AccessEnabler(context, loadProviders());
        }
    }

    private AccessEnabler(Context context, List<Provider> providers) {
        this.providers = providers;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void enableLogging(boolean enabled) {
        logging = enabled;
    }

    public void setDelegate(IAccessEnablerDelegate delegate) {
        this.delegate = delegate;
    }

    /** Completes with success for a requestor id and a signed id that are both non-empty. */
    public void setRequestor(String requestorId, String signedRequestorId) {
        boolean ok = !isEmpty(requestorId) && !isEmpty(signedRequestorId);
        if (ok) {
            requestor = requestorId;
        }
        int status = ok ? STATUS_SUCCESS : STATUS_ERROR;
        answer("setRequestorComplete(" + status + ")", d -> d.setRequestorComplete(status));
    }

    /** Signed in: the status. Signed out: the providers to choose from (see setSelectedProvider). */
    public void getAuthentication() {
        if (signedIn() != null) {
            answer("setAuthenticationStatus(1)", d -> d.setAuthenticationStatus(AUTHENTICATED, null));
        } else {
            ArrayList<Mvpd> mvpds = new ArrayList<>();
            for (Provider provider : providers) {
                mvpds.add(provider.mvpd);
            }
            answer("displayProviderDialog(" + mvpds.size() + ")", d -> d.displayProviderDialog(mvpds));
        }
    }

    /**
     * Signs in with that provider (the status follows). Null cancels, as does an unknown id: signed
     * out, status 0.
     */
    public void setSelectedProvider(String mvpdId) {
        Provider provider = find(mvpdId);
        if (provider == null) {
            prefs.edit().remove(SIGNED_IN).apply();
            String code = mvpdId == null ? "provider_not_selected" : "unknown_provider";
            answer("setAuthenticationStatus(0, " + code + ")",
                    d -> d.setAuthenticationStatus(NOT_AUTHENTICATED, code));
            return;
        }
        prefs.edit().putString(SIGNED_IN, provider.mvpd.getId()).apply();
        answer("setAuthenticationStatus(1)", d -> d.setAuthenticationStatus(AUTHENTICATED, null));
    }

    public void checkAuthentication() {
        if (signedIn() != null) {
            answer("setAuthenticationStatus(1)", d -> d.setAuthenticationStatus(AUTHENTICATED, null));
        } else {
            answer("setAuthenticationStatus(0, not_authenticated)",
                    d -> d.setAuthenticationStatus(NOT_AUTHENTICATED, "not_authenticated"));
        }
    }

    public void getSelectedProvider() {
        Provider provider = signedIn();
        Mvpd mvpd = provider == null ? null : provider.mvpd;
        answer("selectedProvider(" + mvpd + ")", d -> d.selectedProvider(mvpd));
    }

    /** A token for a resource the signed-in provider grants; tokenRequestFailed otherwise. */
    public void getAuthorization(String resourceId) {
        Provider provider = signedIn();
        if (provider == null) {
            fail(resourceId, "not_authenticated", "No TV provider is signed in");
        } else if (!provider.resources.contains(resourceId)) {
            fail(resourceId, "not_authorized",
                    provider.mvpd.getDisplayName() + " does not grant " + resourceId);
        } else {
            String token = token(provider, resourceId);
            answer("setToken(" + resourceId + ")", d -> d.setToken(token, resourceId));
        }
    }

    /** Key 3 (user metadata): the signed-in provider's field named by user_metadata_name, else null. */
    public void getMetadata(MetadataKey key) {
        Provider provider = signedIn();
        String value = null;
        if (provider != null && key.getKey() == METADATA_USER) {
            value = provider.metadata.get(key.getArgument("user_metadata_name"));
        }
        MetadataStatus status = new MetadataStatus(value);
        answer("setMetadataStatus(" + key + ", " + status + ")", d -> d.setMetadataStatus(key, status));
    }

    public void logout() {
        prefs.edit().remove(SIGNED_IN).apply();
        answer("setAuthenticationStatus(0, not_authenticated)",
                d -> d.setAuthenticationStatus(NOT_AUTHENTICATED, "not_authenticated"));
    }

    private void fail(String resourceId, String code, String description) {
        answer("tokenRequestFailed(" + resourceId + ", " + code + ")",
                d -> d.tokenRequestFailed(resourceId, code, description));
    }

    private void answer(String what, Consumer<IAccessEnablerDelegate> callback) {
        IAccessEnablerDelegate target = delegate;
        if (logging) {
            Log.d(TAG, "answers " + what);
        }
        mainHandler.post(() -> {
            if (target == null) {
                Log.w(TAG, "no delegate for " + what);
            } else {
                callback.accept(target);
            }
        });
    }

    /** The token: Base64 of {"requestor","mvpd","resource","userID"}. */
    private String token(Provider provider, String resourceId) {
        try {
            JSONObject token = new JSONObject()
                    .put("requestor", requestor)
                    .put("mvpd", provider.mvpd.getId())
                    .put("resource", resourceId)
                    .put("userID", provider.metadata.get("userID"));
            return Utils.base64Encode(token.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Provider signedIn() {
        return find(prefs.getString(SIGNED_IN, null));
    }

    private Provider find(String mvpdId) {
        for (Provider provider : providers) {
            if (provider.mvpd.getId().equals(mvpdId)) {
                return provider;
            }
        }
        return null;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static final class Provider {
        final Mvpd mvpd;
        final Set<String> resources = new HashSet<>();
        final Map<String, String> metadata = new HashMap<>();

        Provider(Mvpd mvpd) {
            this.mvpd = mvpd;
        }
    }

    /**
     * {"providers": [{"id", "displayName", "logoUrl", "resources": [..], "metadata": {name: value}}]};
     * a provider's "mvpd" metadata is its id unless the file gives one.
     */
    private static List<Provider> loadProviders() {
        File file = new File(System.getProperty(PROVIDERS_PROPERTY, DEFAULT_PROVIDERS));
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONArray list = new JSONObject(json).getJSONArray("providers");
            List<Provider> providers = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String id = item.getString("id");
                Provider provider = new Provider(new Mvpd(id, item.getString("displayName"),
                        item.optString("logoUrl", null)));
                JSONArray resources = item.optJSONArray("resources");
                for (int j = 0; resources != null && j < resources.length(); j++) {
                    provider.resources.add(resources.getString(j));
                }
                provider.metadata.put("mvpd", id);
                JSONObject metadata = item.optJSONObject("metadata");
                if (metadata != null) {
                    for (Iterator<String> names = metadata.keys(); names.hasNext(); ) {
                        String name = names.next();
                        provider.metadata.put(name, metadata.getString(name));
                    }
                }
                providers.add(provider);
            }
            return providers;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("AccessEnabler stand-in: can't read providers from "
                    + file.getAbsolutePath() + " (" + e + ")", e);
        }
    }
}
