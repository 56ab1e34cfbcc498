package com.prinoza.firetv.sso;

import java.util.ArrayList;

/**
 * Holds the MVPD list of the last displayProviderDialog, each Mvpd as its serialize() string.
 * AccessEnablerDelegate stores it and AccessEnablerWrapper.sendRNMVPDList reads it. The list is
 * empty until the first displayProviderDialog, never null.
 */
public class SerializedMVPDListSingleton {

    private static SerializedMVPDListSingleton instance;

    private ArrayList<String> mvpdsList = new ArrayList<String>();

    private SerializedMVPDListSingleton() {
    }

    public static synchronized SerializedMVPDListSingleton getInstance() {
        if (instance == null) {
            instance = new SerializedMVPDListSingleton();
        }
        return instance;
    }

    // Replaces the stored list; null is kept as an empty list.
    public void setMvpdsList(ArrayList<String> mvpdsList) {
        this.mvpdsList = mvpdsList == null ? new ArrayList<String>() : mvpdsList;
    }

    public ArrayList<String> getMvpdsList() {
        return mvpdsList;
    }
}
