package com.prinoza.firetv.sso;

import com.adobe.adobepass.accessenabler.models.Mvpd;

/**
 * One entry of the MVPD list sent to RN, wrapping the Mvpd decoded from the serialized list that
 * AccessEnablerDelegate.displayProviderDialog stored in SerializedMVPDListSingleton.
 */
public class MvpdListItem {

    private final Mvpd mvpd;

    public MvpdListItem(Mvpd mvpd) {
        this.mvpd = mvpd;
    }

    public Mvpd getMvpd() {
        return mvpd;
    }
}
