/*
 * Stand-in for Adobe AccessEnabler, written for this project from its callers: a TV provider (id,
 * display name, logo URL) as listed in the stand-in's data file. serialize() gives a Base64 string
 * of the object and deserialze (the name the callers use) reads one back.
 */
package com.adobe.adobepass.accessenabler.models;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

public class Mvpd implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String displayName;
    private final String logoUrl;

    public Mvpd(String id, String displayName, String logoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.logoUrl = logoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Mvpd deserialze(String serialized) throws IOException, ClassNotFoundException {
        byte[] bytes = Base64.getDecoder().decode(serialized);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (Mvpd) in.readObject();
        }
    }

    @Override
    public String toString() {
        return "Mvpd(" + id + ", " + displayName + ")";
    }
}
