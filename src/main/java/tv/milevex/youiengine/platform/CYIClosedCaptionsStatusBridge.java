/*
 * Caches the system CaptioningManager in init and reports whether closed captions are turned on.
 * When no manager has been stored, the status query logs an error and returns false.
 */
package tv.milevex.youiengine.platform;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.CaptioningManager;

public class CYIClosedCaptionsStatusBridge
{
	static CaptioningManager mCaptioningManager;
	/**
	 * The captioning service exists only from KitKat on. On older releases init leaves the manager
	 * null, so every status query returns false.
	 */
	static final boolean mbCaptionsServiceAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	public static void init(Context context)
	{
		// Later calls keep the first manager, so repeated init calls do nothing.
		if (mCaptioningManager == null && mbCaptionsServiceAvailable)
		{
			// If init is called from a View, pass in getContext(). Otherwise, use an Activity
			mCaptioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
		}
	}

	static boolean _getClosedCaptionsStatus(Context context)
	{
		if (mCaptioningManager != null)
		{
			return mCaptioningManager.isEnabled();
		}
		else
		{
			Log.e("CYIClosedCaptionsStatusBridge", "Closed captions status requested before the captions bridge has been initialized. The bridge is initialized by CYIActivity.initPlatformBridges in CYIActivity.onCreate, was onCreate overridden without calling CYIActivity.initPlatformBridges?");
		}

		return false;
	}
}
