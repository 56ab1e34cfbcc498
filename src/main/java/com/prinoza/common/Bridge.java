/*
 * Forwards named events between Java and native code through a lazily created shared instance.
 * Static fields hold the event names and a native pointer. Events posted from Java are sent to
 * both the Java side and the native JavaScript side, while events arriving from native code are
 * handed to emitToJava.
 */
package com.prinoza.common;

public class Bridge {

    public static String NAVIGATE_TO_URL = "NavigateToURL";
    public static String NO_OPERATION = "NoOperation";
    public static String PLAY = "Play";
    public static String SET_TOKEN = "SetToken";
    public static String SET_METADATA_STATUS = "SetMetadataStatus";
    public static String PREAUTHORIZED_RESOURCES = "PreauthorizedResources";
    public static String SELECTED_PROVIDER = "SelectedProvider";
    public static String SEND_TRACKING_DATA = "SendTrackingData";
    public static String SET_AUTHN_STATUS = "SetAuthnStatus";
    public static String SET_TOKEN_REQUEST_FAILED = "SetTokenRequestFailed";
    public static String SET_REQUESTOR = "SetRequestor";
    public static String DISPLAY_PROVIDER_DIALOG = "DisplayProviderDialog";
    public static String PAUSE = "Pause";
    public static String RESUME = "Resume";


    private static Bridge shared = null;
    /**
     * Stored only through setNotificationCenterModulePointer; it stays 0 until native code
     * supplies one.
     */
    public static long mNativePtr = 0;
    public static final String GENERIC_EVENT = "GenericEvent";
    private static final String LOG_TAG = "Bridge.java";

    private Bridge() {
    }

    /**
     * The instance is created on first use without synchronization.
     */
    public static Bridge getInstance() {
        if (shared == null) {
            shared = new Bridge();
        }
        return shared;
    }

    public static void setNotificationCenterModulePointer(long nativePtr) {
        mNativePtr = nativePtr;
    }

    public static long getNotificationCenterModulePointer() {
        return mNativePtr;
    }

    /**
     * The body is empty, so events routed here through emittedFromCPP and postNotification have no
     * Java-side effect.
     */
    public void emitToJava(String eventName, String data) {

    }

    /**
     * Static entry point that forwards to the shared instance.
     */
    public static void emittedFromCPP(String eventName, String data) {
        Bridge.getInstance().emitToJava(eventName, data);
    }

    public void postNotification(String data) {

        emitToJava(GENERIC_EVENT, data);
        // The same data goes out under GENERIC_EVENT on both paths; only the native call has an
        // implementation.
        emitToJavascript(GENERIC_EVENT, data);
    }

    /**
     * Implemented in a loaded native library through JNI.
     */
    private native void emitToJavascript(String eventName, String data);

}
