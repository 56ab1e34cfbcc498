/*
 * Sends messages to native code along with a pointer stored in a static field. setPSRNMMPtr must
 * run first, otherwise every send passes 0 as the pointer.
 */
package com.prinoza.common;

public class PlatformSendRNMessageModuleAndroidImpl {
    private static final String TAG = "PlatformSendRNMessageModuleAndroidImpl.java";
    public static long PSMM_Ptr = 0;

    public void setPSRNMMPtr(long psrnMMPtr) {
        PSMM_Ptr = psrnMMPtr;
    }

    public void javaSendRNMessage(String evtType, String payload)
    {
        SendEventViaCPP(PSMM_Ptr,evtType,payload);
    }
    public native void SendEventViaCPP(long modulePtr, String evtType, String payload);
}
