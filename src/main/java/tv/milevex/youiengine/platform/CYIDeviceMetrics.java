/*
 * Returns three memory figures in bytes, in fixed order: device total RAM, device available RAM,
 * and Java heap in use (allocated heap minus its free part).
 */
package tv.milevex.youiengine.platform;

import android.app.ActivityManager;
import android.content.Context;

public class CYIDeviceMetrics
{
	public static long[] _getMemoryData(Context context)
	{
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		Runtime runtime = Runtime.getRuntime();
		return new long[] {memoryInfo.totalMem, memoryInfo.availMem, runtime.totalMemory() - runtime.freeMemory()};
	}
}
