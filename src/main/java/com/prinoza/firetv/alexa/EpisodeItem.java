package com.prinoza.firetv.alexa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of a directive's "next5shows" list.
 */
public class EpisodeItem {

    @SerializedName("id")
    @Expose
    private String id;

    public String getId() {
        return id;
    }
}
