/*
 * Reports connectivity changes to native code. After _startNetworkStateListener registers this
 * receiver for connectivity broadcasts, each broadcast makes onReceive work out the connection
 * kind and, for mobile links, the radio generation, and pass both to native callbacks as enum
 * ordinals. The constructor hooks the bridge into the current activity's lifecycle, so a started
 * listener is unregistered when the activity stops and registered again when it starts.
 * bNetworkStateListenerStarted records whether listening was requested; _stopNetworkStateListener
 * clears it, and _cleanup also detaches from the lifecycle.
 */
package tv.milevex.youiengine.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import tv.milevex.youiengine.CYIActivity;

public class CYINetworkInformationBridge extends BroadcastReceiver implements CYIActivity.LifecycleListener
{
	/* Native Functions */
	private native void nativeNetworkStateEvent(int nNetworkType);
	private native void nativeMobileNetworkTypeEvent(int nNetworkType);

	/* Native Flags */
	private boolean nativeMethodExists = true;

	/* Enumerations */
	enum NetworkType
	{
		/**
		 * Ordinals are the ints sent to native code (NONE 0, WIFI 1, MOBILE 2, WIRED 3, OTHER 4),
		 * so reordering or inserting constants changes what native code receives.
		 */
		NONE,
		WIFI,
		MOBILE,
		WIRED,
		OTHER
	}

	enum MobileNetworkType
	{
		/**
		 * Ordinals go to native code as well (NOT_APPLICABLE 0 through UNKNOWN 4); NOT_APPLICABLE
		 * is reported whenever the connection is not mobile.
		 */
		MOBILE_NETWORK_TYPE_NOT_APPLICABLE,
		MOBILE_NETWORK_TYPE_2G,
		MOBILE_NETWORK_TYPE_3G,
		MOBILE_NETWORK_TYPE_4G,
		MOBILE_NETWORK_TYPE_UNKNOWN
	}

	/* Member Variables */
	private boolean bNetworkStateListenerStarted = false;
	private IntentFilter mNetworkStatusIntentFilter = null;
	/**
	 * Fetched once in the constructor. _getMobileNetworkType depends on the null guard in
	 * _getNetworkType, because a null manager yields NONE and its own lookup is skipped.
	 */
	private final ConnectivityManager mConnectivityManager;

	/* Lifecycle Listener */

	public CYINetworkInformationBridge ()
	{
		mNetworkStatusIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

		/* Attach Lifecycle Listener to Activity */
		CYIActivity activity = CYIActivity.getCurrentActivity();
		// Lifecycle callbacks arrive from construction on, but they act only after
		// bNetworkStateListenerStarted has been set.
		activity.addLifecycleListener(this);

		mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void onActivityStarted(CYIActivity currentActivity)
	{
		// The flag survives onActivityStopped, so a listener that was running when the activity
		// stopped is registered again here.
		if (bNetworkStateListenerStarted)
		{
			this._startNetworkStateListener();
		}
	}

	public void onActivityStopped(CYIActivity currentActivity)
	{
		if (bNetworkStateListenerStarted)
		{
			// Unregisters without clearing the flag, which is what lets onActivityStarted resume
			// listening.
			currentActivity.unregisterReceiver(this);
		}
	}

	/* Receiver */

	@Override
    public void onReceive(Context context, Intent intent)
	{
		// Once a native call has thrown an Error, such as the UnsatisfiedLinkError raised for a
		// native method with no linked implementation, later broadcasts are ignored rather than
		// throwing again.
		if(nativeMethodExists)
		{
			try {
				nativeNetworkStateEvent(_getNetworkType());
				nativeMobileNetworkTypeEvent(_getMobileNetworkType());
			}
			catch (java.lang.Error ignored)
			{
				nativeMethodExists = false;
			}
		}
	}

	/* Bridge Methods */

	boolean _hasCellularNetworkSupport() 
	{
		CYIActivity activity = CYIActivity.getCurrentActivity();
		// Telephony hardware is enough. Without it, the device still counts as cellular-capable if
		// the connectivity service reports any mobile network info, connected or not.
		if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) 
		{
			return true;
		}

		NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
		return (info != null);
	}

	void _startNetworkStateListener()
	{
		CYIActivity activity = CYIActivity.getCurrentActivity();
        activity.registerReceiver(this, mNetworkStatusIntentFilter);
		bNetworkStateListenerStarted = true;
	}

	void _stopNetworkStateListener()
	{
		/* Unregister the network state receiver */
		CYIActivity activity = CYIActivity.getCurrentActivity();
		if (activity != null)
		{
			try 
			{
				// unregisterReceiver throws IllegalArgumentException when this receiver is not
				// registered, for example after onActivityStopped already removed it. Ignoring
				// that exception lets stop be called repeatedly.
				activity.unregisterReceiver(this);
			}
			catch (IllegalArgumentException ignored) 
			{

			}
		}
		// Cleared even when there is no activity, so a later onActivityStarted will not register
		// the receiver again.
		bNetworkStateListenerStarted = false;
	}

	void _cleanup()
	{
		_stopNetworkStateListener();
		
		/* Unregister as Lifecycle Listener */
		CYIActivity activity = CYIActivity.getCurrentActivity();
		if (activity != null) {
			activity.removeLifecycleListener(this);
		}
	}

	int _getNetworkType()
	{
		NetworkType currentConnection = NetworkType.NONE;
		if (mConnectivityManager != null) 
		{
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
			// isConnectedOrConnecting also counts a link that is still being set up, so that link
			// is reported by its type instead of NONE.
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) 
			{
				switch (networkInfo.getType()) 
				{
					// WiMAX is reported as WIFI, and the auxiliary mobile types count as MOBILE.
					// Any type not listed here, such as Bluetooth or VPN, becomes OTHER.
					case ConnectivityManager.TYPE_WIFI:
					case ConnectivityManager.TYPE_WIMAX:
						currentConnection = NetworkType.WIFI;
						break;
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						currentConnection = NetworkType.MOBILE;
						break;
					case ConnectivityManager.TYPE_ETHERNET:
						currentConnection = NetworkType.WIRED;
						break;
					default:
						currentConnection = NetworkType.OTHER;
						break;
				}
			}
		}
		return currentConnection.ordinal();
	}

	int _getMobileNetworkType()
	{
		MobileNetworkType currentConnection = MobileNetworkType.MOBILE_NETWORK_TYPE_NOT_APPLICABLE;
		// Turns the ordinal back into the enum. For example, an active Wi-Fi link gives 1 (WIFI),
		// so the result stays NOT_APPLICABLE (0).
		if (NetworkType.values()[_getNetworkType()] == NetworkType.MOBILE)
		{
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) 
			{
				// The subtype is the radio technology. For example, NETWORK_TYPE_LTE returns
				// ordinal 3 (4G), and HSPAP is also grouped as 4G. Any subtype not listed,
				// including newer ones, yields UNKNOWN (4).
				switch (networkInfo.getSubtype())
				{
					case TelephonyManager.NETWORK_TYPE_1xRTT: 	// ~ 50-100 kbps
					case TelephonyManager.NETWORK_TYPE_CDMA: 	// ~ 14-64 kbps
					case TelephonyManager.NETWORK_TYPE_EDGE: 	// ~ 50-100 kbps
					case TelephonyManager.NETWORK_TYPE_GPRS: 	// ~ 100 kbps
					case TelephonyManager.NETWORK_TYPE_IDEN: 	// ~25 kbps
						currentConnection = MobileNetworkType.MOBILE_NETWORK_TYPE_2G;
						break;

					case TelephonyManager.NETWORK_TYPE_EHRPD: 	// ~ 1-2 Mbps
					case TelephonyManager.NETWORK_TYPE_EVDO_0: 	// ~ 400-1000 kbps
					case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
					case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 600-1400 kbps
					case TelephonyManager.NETWORK_TYPE_HSDPA: 	// ~ 2-14 Mbps
					case TelephonyManager.NETWORK_TYPE_HSPA: 	// ~ 700-1700 kbps
					case TelephonyManager.NETWORK_TYPE_HSUPA: 	// ~ 1-23 Mbps
					case TelephonyManager.NETWORK_TYPE_UMTS: 	// ~ 400-7000 kbps
						currentConnection = MobileNetworkType.MOBILE_NETWORK_TYPE_3G;
						break;

					case TelephonyManager.NETWORK_TYPE_LTE: 	// ~ 10+ Mbps
					case TelephonyManager.NETWORK_TYPE_HSPAP: 	// ~ 10-20 Mbps
						currentConnection = MobileNetworkType.MOBILE_NETWORK_TYPE_4G;
						break;

					default:
						currentConnection = MobileNetworkType.MOBILE_NETWORK_TYPE_UNKNOWN;
						break;
				}
			}
		}
		return currentConnection.ordinal();
	}
}
