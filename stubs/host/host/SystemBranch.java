/*
 * The host's part of Branch links: Branch's server can't be reached here, so a run plays the
 * server's answer. The real SDK runs; its session callback is kept when the app starts a session,
 * and a `branch <json>` line hands it the link data the server would have sent.
 */
package host;

import android.app.Activity;
import android.net.Uri;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = Branch.class, isInAndroidSdk = false)
public class SystemBranch {
    private static Branch.BranchReferralInitListener listener;

    @org.robolectric.annotation.RealObject
    private Branch branch;

    @Implementation
    protected boolean initSession(Branch.BranchReferralInitListener callback, Uri data, Activity activity) {
        listener = callback;
        return reflector(BranchReflector.class, branch).initSession(callback, data, activity);
    }

    /** The server's answer to the session: the link's data. */
    public static void answer(String linkData) throws JSONException {
        if (listener == null) {
            System.out.println("no Branch session");
            return;
        }
        listener.onInitFinished(new JSONObject(linkData), null);
    }

    public static void reset() {
        listener = null;
    }

    @ForType(Branch.class)
    interface BranchReflector {
        @Direct
        boolean initSession(Branch.BranchReferralInitListener callback, Uri data, Activity activity);
    }
}
