package com.prinoza.firetv.sso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prinoza.firetv.AppActivity;

/**
 * Routes RN platform messages, sent as local broadcasts with the action "RNSendPlatformMessage",
 * to the matching AppActivity call. The receiver is registered in the constructor and
 * unregistered by unregister, which the activity calls when it is destroyed.
 */
public class AmazonSSORNMessageHandler {

    private AppActivity activity;

    private BroadcastReceiver platformMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "evtType" makes equals throw a NullPointerException. Unknown
            // event types are ignored.
            String eventType = intent.getStringExtra("evtType");
            String eventData = intent.getStringExtra("payload");

            // possible messages:
	        // AMZN_SSO.MVPD_SELECTED
	        // AMZN_SSO.CHECK_AUTHN_STATUS
	        // AMZN_SSO.QUERY_TIER1_MVPD_LIST
	        // AMZN_SSO.GET_AUTHZ_TOKEN
	        // AMZN_SSO.LOGOUT
	        // AMZN_SSO.GET_USER_METADATA

            if (eventType.equals("AMZN_SSO.MVPD_SELECTED")) {
                activity.setCurrentAuthenticatedMVPD(eventData);
            } else if (eventType.equals("AMZN_SSO.QUERY_TIER1_MVPD_LIST")) {
                activity.queryMVPDList();
            } else if (eventType.equals("AMZN_SSO.CHECK_AUTHN_STATUS")) {
                activity.checkAuthNStatus();
            } else if (eventType.equals("AMZN_SSO.GET_AUTHZ_TOKEN")) {
                activity.getAuthZToken(eventData);
            } else if (eventType.equals("AMZN_SSO.LOGOUT")) {
                activity.logout();
            } else if (eventType.equals("AMZN_SSO.GET_USER_METADATA")) {
                activity.getUserMetaData();
            }
        }
    };

    public AmazonSSORNMessageHandler(AppActivity activity) {
        this.activity = activity;
        IntentFilter filter = new IntentFilter("RNSendPlatformMessage");
        LocalBroadcastManager.getInstance(this.activity.getApplicationContext()).registerReceiver(platformMessageReceiver, filter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(this.activity.getApplicationContext()).unregisterReceiver(platformMessageReceiver);
    }

}
