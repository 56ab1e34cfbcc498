/*
 * Static device queries for native code: build and settings strings, the Wi-Fi hardware address, a
 * UUID hashed from device identifiers, and the advertising identifier. Every value except the
 * advertising identifier is returned directly. The advertising identifier is fetched on a worker
 * thread and delivered through nativeSetAdvertisingId on the UI thread. The address and
 * advertising lookups log failures and fall back to an empty string instead of throwing.
 */
package tv.milevex.youiengine.platform;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import tv.milevex.youiengine.CYIDeviceTypeBridge;

public class CYIDeviceUtility
{
    private static final String LOG_TAG = "CYIDeviceUtility";
    
    static String _getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }
    
    static int _getSDKVersion()
    {
    	return Build.VERSION.SDK_INT;
    }
    
    static String _getDeviceModelName()
    {
        return Build.MODEL;
    }
    
    static String _getDeviceModelId()
    {
        return Build.BOARD;
    }
    
    static String _getDeviceManufacturer()
    {
        return Build.MANUFACTURER;
    }

    static String _getDeviceName(Context activity)
    {
        // Settings.Global.getString returns null when no device name is stored, so callers can
        // receive null.
        return Settings.Global.getString(activity.getContentResolver(), Settings.Global.DEVICE_NAME);
    }

    static String _getMACAddress(Context activity)
    {
        // From Marshmallow on, the address is read from the wlan0 network interface rather than
        // from WifiManager.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API23+: read the Wifi MAC address from the network interface
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface iface : interfaces) {
                    // interested in Wifi address
                    if (!iface.getName().equalsIgnoreCase("wlan0")) continue;
                    // get byte array of hardware address
                    byte[] macAddress = iface.getHardwareAddress();
                    // A null hardware address stops the search, and the method falls through to
                    // the empty-string return.
                    if (macAddress == null) {
                        Log.e(LOG_TAG, "Unable to get MAC Address");
                        break;
                    }
                    // convert byte array to string
                    StringBuilder b = new StringBuilder();
                    for (byte octet : macAddress) {
                        // %02X prints each byte as two uppercase hex digits and shows negative
                        // bytes unsigned. For example, bytes 0x0A and 0xBC give "0A:BC:" before
                        // the trailing colon is removed.
                        b.append(String.format("%02X:", octet));
                    }
                    // return string after removing the last ':'
                    if (b.length() > 0) b.deleteCharAt(b.length() - 1);
                    return b.toString();
                }
            } catch (Exception ignored) {
                Log.e(LOG_TAG, "Unable to get MAC Address.");
            }
        }
        else
        {
            WifiManager manager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            // A device whose Wi-Fi was never enabled has no MAC address to report.
            if(info != null && info.getMacAddress() != null) {
                return info.getMacAddress().toUpperCase();
            } else {
                Log.e(LOG_TAG, "Unable to get Wifi info.");
            }
        }
        // Reached when no interface is named wlan0, its address is null, the interface lookup
        // threw, or the Wi-Fi info or its address is missing.
        return "";
    }

    static String _getDeviceUuid(Context activity)
    {
        String szDeviceId = "";
        String szSimSerial = "";

        if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with "" turns a null result into the text "null", so the hashCode
            // calls below never see null.
            szDeviceId = "" + telephonyManager.getDeviceId();
            szSimSerial = "" + telephonyManager.getSimSerialNumber();
        }
        else
        {
            Log.e(LOG_TAG, "'READ_PHONE_STATE' permission is required to get the device UID.");
        }

        // Same null-to-text conversion as above. Without READ_PHONE_STATE, both telephony strings
        // keep their fixed initial value, so only this Android ID varies between devices.
        String szAndroidId = "" + android.provider.Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Builds the UUID from hashes: the Android ID hash forms the high 64 bits, and the two
        // telephony hashes form the low bits, the first shifted left by 32 and the second ORed in
        // without its sign.
        UUID deviceUuid = new UUID(szAndroidId.hashCode(), ((long)szDeviceId.hashCode() << 32) | (szSimSerial.hashCode() & 0xffffffffL));
        return deviceUuid.toString();
    }
	
	static void _getAdvertisingId(Context context)
	{
		// Requires an Activity: any other Context fails this cast with ClassCastException before
		// the thread starts.
		final Activity activity = (Activity)context;
		// The settings reads and the Play services call run on a new thread, off the UI thread.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				String advertisingId = "";
				try 
				{
					if (CYIDeviceTypeBridge.isFireTV()) 
					{
						ContentResolver resolver = activity.getContentResolver();
						// Settings.Secure.getInt throws SettingNotFoundException when the key is
						// absent, and the catch below then leaves the id empty.
						boolean bTrackingAllowed = (Settings.Secure.getInt(resolver, "limit_ad_tracking") == 0);

						if (bTrackingAllowed) 
						{
							advertisingId = Settings.Secure.getString(resolver, "advertising_id");
						}
					}
					else 
					{
						// On other devices the Google Play services client supplies the id. When
						// limit ad tracking is on, the id stays empty.
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
						boolean isLAT = adInfo.isLimitAdTrackingEnabled();
						if (!isLAT) 
						{
							advertisingId = adInfo.getId();
						}
					}
				} 
				catch (Exception ignored) 
				{
					Log.e(LOG_TAG, "Could not get advertising identifier");
				}
				
				// Copied into a final local so that the inner Runnable can capture it.
				final String finalAdvertisingId = advertisingId;
				// The result goes back to native code on the UI thread. It is empty when tracking
				// is limited or the lookup threw.
				activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						nativeSetAdvertisingId(finalAdvertisingId);
					}
				});
				
			}
		}).start();
	}
	
	/* Native Functions */
	private static native void nativeSetAdvertisingId (String advertisingId);
}
