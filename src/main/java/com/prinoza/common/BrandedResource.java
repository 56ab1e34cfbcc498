/*
 * Looks up Android resources by name rather than by generated ID. This lets shared code read
 * values by key, which each build can supply with its own strings and raw files.
 */
package com.prinoza.common;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;

public class BrandedResource {

    /**
     * Returns the associated String resource by its key name.
     *
     * @param resourceId The key name of the String res to read.
     * @return Value of the String resource.
     */
    public static String getString(Context context, String resourceId) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException rather than returning null.
        return resources.getString(resources.getIdentifier(resourceId, "string", context.getPackageName()));
    }

    /**
     * Returns the resource ID of the given resource name
     *
     * @return The resource ID as int.
     */
    public static int getResourceIdByKey(Context context, String type, String resource) {
        // Returns 0 when no resource with that name and type exists in the app's package.
        return context.getResources().getIdentifier(resource, type, context.getPackageName());
    }

    /**
     * Opens the raw resource with the given resource name
     *
     * @return The raw resource as InputStream.
     */
    public static InputStream getRawResourceByKey(Context context, String resource) {
        // An unknown name resolves to ID 0 and openRawResource throws; the caller must close the
        // returned stream.
        return context.getResources().openRawResource(getResourceIdByKey(context, "raw", resource));
    }
}
