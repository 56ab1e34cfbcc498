/* Stand-in for ExoPlayer 2.11, written for this project from its callers: for each renderer, unless it is
 * disabled, the override set for its current groups, else for video the highest bitrate within the
 * maximum (the lowest when none is), for audio the first track, for text nothing. Each change of
 * parameters, disabled renderers or overrides makes the player select again. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {
    private Parameters parameters = new Parameters(Integer.MAX_VALUE);
    private final Set<Integer> disabledRenderers = new HashSet<>();
    private final Map<Integer, SelectionOverride> overrides = new HashMap<>();
    private final Map<Integer, TrackGroupArray> overriddenGroups = new HashMap<>();
    private Runnable invalidationListener;

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    /** The player that selects again on each change; null once it is released. */
    public void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        invalidate();
    }

    public void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (disabled) {
            disabledRenderers.add(rendererIndex);
        } else {
            disabledRenderers.remove(rendererIndex);
        }
        invalidate();
    }

    public void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        overrides.put(rendererIndex, override);
        overriddenGroups.put(rendererIndex, groups);
        invalidate();
    }

    private void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    /** Maps the groups to the renderers and returns the format each renderer plays, or null. */
    public Format[] selectTracks(int[] rendererTypes, TrackGroupArray[] rendererGroups) {
        setCurrentMappedTrackInfo(new MappedTrackInfo(rendererGroups));
        Format[] selected = new Format[rendererGroups.length];
        for (int i = 0; i < rendererGroups.length; i++) {
            TrackGroupArray groups = rendererGroups[i];
            SelectionOverride override = overrides.get(i);
            if (disabledRenderers.contains(i) || groups.length == 0) {
                continue;
            }
            if (override != null && overriddenGroups.get(i) == groups) {
                selected[i] = groups.get(override.groupIndex).getFormat(override.tracks[0]);
            } else if (rendererTypes[i] == C.TRACK_TYPE_VIDEO) {
                selected[i] = video(groups.get(0));
            } else if (rendererTypes[i] == C.TRACK_TYPE_AUDIO) {
                selected[i] = groups.get(0).getFormat(0);
            }
        }
        return selected;
    }

    private Format video(TrackGroup group) {
        Format chosen = null;
        Format lowest = group.getFormat(0);
        for (int i = 0; i < group.length; i++) {
            Format format = group.getFormat(i);
            if (format.bitrate <= parameters.maxVideoBitrate && (chosen == null || format.bitrate > chosen.bitrate)) {
                chosen = format;
            }
            if (format.bitrate < lowest.bitrate) {
                lowest = format;
            }
        }
        return chosen != null ? chosen : lowest;
    }

    public static final class Parameters {
        final int maxVideoBitrate;

        Parameters(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(maxVideoBitrate);
        }
    }

    public static final class ParametersBuilder {
        private int maxVideoBitrate;

        ParametersBuilder(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
        }

        /** In bits per second. */
        public ParametersBuilder setMaxVideoBitrate(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public Parameters build() {
            return new Parameters(maxVideoBitrate);
        }
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
