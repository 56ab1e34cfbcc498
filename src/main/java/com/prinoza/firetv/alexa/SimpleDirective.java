/*
 * Gson target for the JSON in the ADM "message" extra. The SerializedName annotations map JSON
 * keys onto fields, e.g. "show" becomes seriesId. The parsers read it only through the getters.
 */
package com.prinoza.firetv.alexa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SimpleDirective {

    @SerializedName("id") @Expose
    private String id;
    @SerializedName("directive")
    @Expose
    private String directive;
    @SerializedName("value")
    @Expose
    private long value;
    @SerializedName("entity")
    @Expose
    private String entity;
    @SerializedName("show")
    @Expose
    private String seriesId;
    @SerializedName("seriesName")
    @Expose
    private String seriesName;
    @SerializedName("season")
    @Expose
    private String season;
    @SerializedName("episode")
    @Expose
    private String episode;
    @SerializedName("season_autofill")
    @Expose
    private boolean seasonAutofill;
    @SerializedName("episode_autofill")
    @Expose
    private boolean episodeAutofill;
    @SerializedName("next5shows")
    @Expose
    private List<EpisodeItem> next5shows = Collections.emptyList();

    public String getId() {
        return id;
    }

    public String getDirective() {
        return directive;
    }

    public long getValue() {
        return value;
    }

    public String getEntity() {
        return entity;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getSeason() {
        return season;
    }

    public String getEpisode() {
        return episode;
    }

    public boolean isSeasonRequested() {
        // Inverts the autofill flag, so a missing "season_autofill" (false) counts as requested.
        return !seasonAutofill;
    }

    public boolean isEpisodeRequested() {
        // Same inversion for episodes: a missing "episode_autofill" counts as requested.
        return !episodeAutofill;
    }

    public List<EpisodeItem> getNext5shows() {
        return next5shows;
    }

    @Override
    public String toString() {
        return "SimpleDirective{" +
                "id='" + id + '\'' +
                ", directive='" + directive + '\'' +
                ", value=" + value +
                ", entity='" + entity + '\'' +
                ", seriesId='" + seriesId + '\'' +
                ", seriesName='" + seriesName + '\'' +
                ", season=" + season +
                ", episode=" + episode +
                ", seasonRequested=" + seasonAutofill +
                ", episodeRequested=" + episodeAutofill +
                '}';
    }
}
