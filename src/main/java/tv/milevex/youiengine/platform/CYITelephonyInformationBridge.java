/*
 * Listens for phone call state changes and passes each one to native code as a CallState ordinal.
 * _startCallStateListener starts a HandlerThread whose looper creates the PhoneStateListener,
 * waits until that listener exists, then registers it with TelephonyManager;
 * _stopCallStateListener unregisters it and quits the thread. The listener and thread sit in
 * ThreadLocal fields, so a stop call finds them only when made on the same thread as its start.
 * The first callback after each start is swallowed through the shared mStartingCallStateListener
 * flag.
 */
package tv.milevex.youiengine.platform;

import android.content.Context;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CYITelephonyInformationBridge {
    private final static String LOG_TAG = "CYITelephonyInformationBridge";
    private static ThreadLocal<CallStateListener> mCallStateListener = new ThreadLocal<>();
    private static ThreadLocal<CallStateListenerThread> mCallStateListenerThread = new ThreadLocal<>();
    /**
     * Registering with listen delivers the current call state at once; this flag lets that first
     * report be skipped so only later changes reach native code.
     */
    private static boolean mStartingCallStateListener = false;

    public static void _startCallStateListener(final Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        mStartingCallStateListener = true;
        if (telephonyManager != null) {
            // A listener already held by this thread is only re-registered, so a second start on
            // the same thread does not create another thread.
            if (mCallStateListener.get() == null) {
                if (mCallStateListenerThread.get() == null) {
                    mCallStateListenerThread.set(new CallStateListenerThread("CallStateListenerThread"));
                }
                // getCallStateListener blocks until onLooperPrepared has built the listener, so
                // the listener is created on the looper thread and its callbacks are delivered
                // there.
                mCallStateListenerThread.get().start();
                mCallStateListener.set(mCallStateListenerThread.get().getCallStateListener());
            }

            telephonyManager.listen(mCallStateListener.get(), PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            Log.w(LOG_TAG, "Failed to retrieve system telephony service");
        }
    }

    public static void _stopCallStateListener(final Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (mCallStateListener.get() != null) {
                telephonyManager.listen(mCallStateListener.get(), PhoneStateListener.LISTEN_NONE);
                mCallStateListener.set(null);
                // Quitting the looper ends the thread; a later start then creates a fresh thread
                // and listener.
                if (mCallStateListenerThread.get() != null) {
                    mCallStateListenerThread.get().quit();
                    mCallStateListenerThread.set(null);
                }
            }
        } else {
            Log.e(LOG_TAG, "Failed to retrieve system telephony service");
        }
    }

    public static native void nativeCallStateChanged(int callStateCode);

    /**
     * Native code receives ordinal(), so RINGING is 0, OFF_HOOK 1 and IDLE 2; reordering these
     * changes the numbers it sees.
     */
    public enum CallState {
        RINGING,
        OFF_HOOK,
        IDLE
    }

    private static class CallStateListenerThread extends HandlerThread {
        private CallStateListener mCallStateListener = null;

        public CallStateListenerThread(String name) {
            super(name);
        }

        public CallStateListener getCallStateListener() {

            // Loops because wait can return before the listener is set; an interrupt is logged and
            // the wait resumes.
            synchronized (this) {
                while (mCallStateListener == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "Unable to create a CallStateListener");
                    }
                }

                notifyAll();
            }

            return mCallStateListener;
        }

        @Override
        protected void onLooperPrepared() {
            synchronized (this) {
                if (mCallStateListener == null) {
                    mCallStateListener = new CallStateListener();
                }

                notifyAll();
            }
        }
    }

    private static class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int callStateCode, String incomingNumber) {
            if (!mStartingCallStateListener) {
                super.onCallStateChanged(callStateCode, incomingNumber);

                CallState callState;
                switch (callStateCode) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        callState = CallState.RINGING;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        callState = CallState.OFF_HOOK;
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        callState = CallState.IDLE;
                        break;
                    // Unknown codes are dropped without a native call.
                    default:
                        return;
                }

                nativeCallStateChanged(callState.ordinal());
            } else {
                mStartingCallStateListener = false;
            }
        }
    }
}
