package tv.milevex.youiengine.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import tv.milevex.youiengine.CYIActivity;

/**
 * Receiver for system volume changes, kept as a single static instance that registers again on
 * activity start.
 */
public class CYIAudioVolumeBridge extends BroadcastReceiver implements CYIActivity.LifecycleListener
{
	/* Parameter Names */
	private static final String STREAM_VOLUME_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
	private static final String PREV_STREAM_VOLUME_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

	/* Native Functions */
	private native void nativeVolumeChangedEvent(int volume);

	/* Member Variables */
	private static CYIAudioVolumeBridge instance;
	private IntentFilter mVolumeChangedFilter =  null;
	private boolean mRegistered = false;

	private CYIAudioVolumeBridge()
	{
		/* Create Intent Filter */
        mVolumeChangedFilter = new IntentFilter ("android.media.VOLUME_CHANGED_ACTION");
	}

	/* Public Methods */

	/**
	 * Set System Music Stream volume to the given fraction of its max volume
	 * @param fraction fraction of the max volume to set
	 */
	public static void adjustVolume(float fraction, Context context)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The fraction is truncated: 0.5 with max 15 gives 7.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(fraction * maxVolume), AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * Returns whether current audio output is fixed by knowing whether system is controlling volume
	 * @param context The Android application context
	 * @return True if system is controlling volume
	 */
	public static boolean isVolumeFixed(Context context)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isVolumeFixed();
	}

	/**
	 * Return System Music Volume
	 * @param context The Android application context
	 * @return Music Stream Volume as fraction of max volume
	 */
	public static float getVolume(Context context)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Returns current/max, for example 7/15 is about 0.47.
		return currentVolume / maxVolume;
	}

	/**
	 * Mute/Unmute Music Stream
	 * @param isMuted Toggles whether music is muted or not.
	 * @param context The Android application context
	 */
	public static void setMute(boolean isMuted, Context context)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// From API 23, mute uses adjustStreamVolume; older levels use setStreamMute.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(isMuted)
			{
				// mute the stream
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
			}
			else
			{
				// unmute the stream
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
			}
		}
		else
		{
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMuted);
		}
	}

	/**
	 * Start Observing System Music Volume Changes.
	 */
	public static void startObservingVolumeChanges(Context context)
	{
		if(instance == null)
		{
			instance = new CYIAudioVolumeBridge();
			CYIActivity.getCurrentActivity().addLifecycleListener(instance);
		}
		// Registers on every call, including after a lifecycle restart of the same instance.
		context.registerReceiver(instance, instance.mVolumeChangedFilter);
		instance.mRegistered = true;
	}

	/**
	 * Stop Observing System Music Volume Changes.
	 */
	public static void stopObservingVolumeChanges(Context context)
	{
		if(instance != null)
		{
			if(context != null)
			{
				CYIActivity.getCurrentActivity().removeLifecycleListener(instance);
				// onActivityStopped may have unregistered it already.
				if(instance.mRegistered)
				{
					context.unregisterReceiver(instance);
				}
			}
		}
		// Reset even when context is null, so the receiver and listener stay registered in that
		// case.
		instance = null;
	}

	/* Receiver */

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int volume = intent.getIntExtra(CYIAudioVolumeBridge.STREAM_VOLUME_VALUE, -1);
		int lastVolume = intent.getIntExtra(CYIAudioVolumeBridge.PREV_STREAM_VOLUME_VALUE, -1);

		// -1 means the extra was missing; repeated values give no event.
		if(volume >= 0 && volume != lastVolume)
		{
			nativeVolumeChangedEvent(volume);
		}
	}

	/***** LifecycleListener Methods *****/
	public void onActivityStarted(CYIActivity currentActivity)
	{
		/* startObservingVolumeChanges */
		startObservingVolumeChanges(currentActivity);
	}

	/**
	 * Pairs with the registration done in onActivityStarted.
	 */
	public void onActivityStopped(CYIActivity currentActivity)
	{
		/* Unregister to receive volume change notification */
		currentActivity.unregisterReceiver(instance);
		instance.mRegistered = false;
	}

	public static void _cleanup()
	{
		stopObservingVolumeChanges(CYIActivity.getCurrentActivity());
	}
}
