/*
 * Static helpers that find the renderer for a track type in an ExoPlayer and then select, count or
 * describe that renderer's tracks through a DefaultTrackSelector. Tracks are addressed by one flat
 * position that counts only tracks accepted by CYITrackSelectionCheck. The count walks groups in
 * order, then tracks within each group. selectTrack, getTrackCount and getTrackInfo therefore
 * agree on numbering only when they use the same check. The last selected position for each track
 * type is kept in a static map shared by all callers, and getActiveTrack reads it back.
 */
package tv.milevex.youiengine.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.HashMap;

public final class CYIExoPlayerUtils
{
    /**
     * Maps a track type to the selected track's position among the valid tracks.
     */
    private static HashMap<Integer, Integer> currentlySelectedTracks = new HashMap<>();

    /**
     * Sets each of the three types to position 0 rather than removing them, so afterwards
     * getActiveTrack reports 0 whenever that type has valid tracks.
     */
    public static void resetCurrentlySelectedTrackList() {
        currentlySelectedTracks.put(C.TRACK_TYPE_TEXT, 0);
        currentlySelectedTracks.put(C.TRACK_TYPE_VIDEO, 0);
        currentlySelectedTracks.put(C.TRACK_TYPE_AUDIO, 0);
    }

    private CYIExoPlayerUtils()
    {
    }

    public static void disableRenderer(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType)
    {
        disableRenderer(exoPlayer, trackSelector, rendererType, true);
    }

    /**
     * Same path as disableRenderer, with the flag false.
     */
    public static void enableRenderer(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType)
    {
        disableRenderer(exoPlayer, trackSelector, rendererType, false);
    }

    /**
     * Does nothing when the player or selector is null, or when no renderer has the given type.
     */
    private static void disableRenderer(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType, boolean disable)
    {
        if (exoPlayer != null && trackSelector != null)
        {
            int index = getIndexOfRenderer(exoPlayer, rendererType);
            if (index != -1)
            {
                trackSelector.setRendererDisabled(index, disable);
            }
        }
    }

    /**
     * Counts only supported, non-forced tracks of any language, the same numbering that
     * getTrackCount and getTrackInfo use.
     */
    public static boolean selectTrack(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType, int selectedTrackIndex)
    {
        return selectTrackGeneral(exoPlayer,trackSelector,rendererType, selectedTrackIndex, new CYITrackSelectionCheck(false, ""), null );
    }

    /**
     * On success, languageTag holds the selected group's language; otherwise it is left empty.
     */
    public static boolean selectTrack(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType, int selectedTrackIndex, StringBuilder languageTag)
    {
        return selectTrackGeneral(exoPlayer,trackSelector,rendererType, selectedTrackIndex, new CYITrackSelectionCheck(false, ""), languageTag );
    }

    /**
     * Position 0 among supported forced tracks in that language, so this picks the first match. An
     * empty tag accepts every language.
     */
    public static boolean selectForcedTrack(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType, String languageTag){
        return selectTrackGeneral(exoPlayer,trackSelector, rendererType, 0, new CYITrackSelectionCheck(true, languageTag), null );
    }

    /**
     * Example: group 0 has 2 valid tracks and group 1 has 3. For selectedTrackIndex 3, positions 0
     * and 1 fall in group 0, and position 3 is group 1's second valid track. When the position is
     * past the last valid track, the result is false and any existing override stays.
     */
    private static boolean selectTrackGeneral(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType, int selectedTrackIndex, CYITrackSelectionCheck forcedTrackValidation, StringBuilder languageTag){

        if (exoPlayer != null && trackSelector != null)
        {
            if(languageTag != null){
                // Cleared first, so a failed selection leaves the caller an empty tag rather than
                // an older value.
                languageTag.setLength(0);
            }

            int trackCounter = 0;
            TrackGroupArray trackGroups = getTrackGroupArray(exoPlayer, trackSelector, rendererType);
            // When no renderer matches, getTrackGroupArray also returns null, so the loops below
            // are skipped.
            int index = getIndexOfRenderer(exoPlayer, rendererType);
            if (trackGroups != null)
            {
                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++)
                {
                    TrackGroup trackGroup = trackGroups.get(groupIndex);
                    if (trackGroup != null)
                    {
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++)
                        {
                            if(forcedTrackValidation.IsTrackValid(trackSelector, index, groupIndex, trackIndex, trackGroup)){
                                if (selectedTrackIndex == trackCounter) {
                                    trackSelector.setSelectionOverride(index, trackGroups, new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex));
                                    // Records the requested position under the track type. For a
                                    // forced selection this is 0 among forced tracks only.
                                    currentlySelectedTracks.put(rendererType, selectedTrackIndex);

                                    if(languageTag != null){
                                        // The language comes from the group's first format, not
                                        // necessarily from the selected track.
                                        languageTag.append(trackGroup.getFormat(0).language);
                                    }

                                    return true;
                                } else {
                                    trackCounter++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns -1 when nothing was recorded for the type, or when the type currently has no valid
     * non-forced tracks.
     */
    public static int getActiveTrack(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType){
        if(currentlySelectedTracks.containsKey(rendererType) && getTrackCount( exoPlayer, trackSelector, rendererType) > 0){
            return currentlySelectedTracks.get(rendererType);
        } else {
            return -1;
        }
    }

    /**
     * Counts supported, non-forced tracks of any language, which sets the range for selectTrack
     * and getTrackInfo positions.
     */
    public static int getTrackCount(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType)
    {
        int trackCount = 0;
        if (exoPlayer != null && trackSelector != null)
        {
            CYITrackSelectionCheck forcedTrackValidation = new CYITrackSelectionCheck(false, "");
            TrackGroupArray trackGroups = getTrackGroupArray(exoPlayer, trackSelector, rendererType);
            int index = getIndexOfRenderer(exoPlayer, rendererType);
            if (trackGroups != null)
            {
                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++)
                {
                    TrackGroup trackGroup = trackGroups.get(groupIndex);
                    if (trackGroup != null)
                    {
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++)
                        {
                            if(forcedTrackValidation.IsTrackValid(trackSelector, index, groupIndex, trackIndex, trackGroup)) {
                                trackCount++;
                            }
                        }
                    }
                }
            }
        }
        return trackCount;
    }

    /**
     * Returns the first renderer whose type matches, or -1. It does not null-check exoPlayer; the
     * helpers here check it before calling.
     */
    public static int getIndexOfRenderer(ExoPlayer exoPlayer, int rendererType)
    {
        for (int rendererIndex = 0; rendererIndex < exoPlayer.getRendererCount(); rendererIndex++)
        {
            if (exoPlayer.getRendererType(rendererIndex) == rendererType)
            {
                return rendererIndex;
            }
        }
        return -1;
    }

    /**
     * Returns null when the player or selector is null, when no renderer matches, or when the
     * selector has no mapped track info yet.
     */
    public static TrackGroupArray getTrackGroupArray(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, int rendererType)
    {
        if (exoPlayer != null && trackSelector != null)
        {
            int index = getIndexOfRenderer(exoPlayer, rendererType);
            if (index != -1)
            {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null)
                {
                    return mappedTrackInfo.getTrackGroups(index);
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty TrackInfo when the position is out of range or there are no tracks.
     */
    public static CYIExoPlayer.TrackInfo getTrackInfo(ExoPlayer exoPlayer,
                                         DefaultTrackSelector trackSelector,
                                         int rendererType,
                                         int trackIndex) {

        CYIExoPlayer.TrackInfo infoToReturn = new CYIExoPlayer.TrackInfo();

        if (exoPlayer != null && trackSelector != null){
            CYITrackSelectionCheck forcedTrackValidation = new CYITrackSelectionCheck(false, "");
            TrackGroupArray trackGroups = getTrackGroupArray(exoPlayer, trackSelector, rendererType);
            int index = getIndexOfRenderer(exoPlayer, rendererType);
            int trackCounter = 0;

            if (trackGroups != null)
            {
                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++)
                {
                    TrackGroup trackGroup = trackGroups.get(groupIndex);
                    if (trackGroup != null)
                    {
                        for (int trackGroupIdnex = 0; trackGroupIdnex < trackGroup.length; trackGroupIdnex++)
                        {
                            if(forcedTrackValidation.IsTrackValid(trackSelector, index, groupIndex, trackGroupIdnex, trackGroup)){
                                if (trackIndex == trackCounter) {
                                    // Language and name come from the group's first format, as in
                                    // selectTrackGeneral.
                                    Format trackFormat =  trackGroup.getFormat(0);
                                    if(trackFormat != null){
                                        if(trackFormat.language != null){
                                            infoToReturn.language = trackFormat.language;
                                        }

                                        // Prefers the label; otherwise falls back to the format
                                        // id.
                                        infoToReturn.name = trackFormat.label != null ? trackFormat.label : trackFormat.id;
                                    }

                                    return infoToReturn;
                                } else {
                                    trackCounter++;
                                }
                            }
                        }
                    }
                }
            }
        }

        return infoToReturn;
    }

    /**
     * Filters tracks for the flat numbering. The track's forced flag must equal the forced field,
     * and the language must match unless it is empty.
     */
    public static class CYITrackSelectionCheck{
        boolean forced;
        String language;

        CYITrackSelectionCheck(boolean forcedFlag, String languageTag){
            forced = forcedFlag;
            language = languageTag;
        }

        boolean IsTrackValid(DefaultTrackSelector trackSelector, int rendererIndex, int groupIndex, int trackIndex, TrackGroup trackGroup){

            if(trackSelector == null || trackGroup == null)
                return false;

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if(mappedTrackInfo == null)
                return false;

            // Only FORMAT_HANDLED counts. Tracks the renderer reports as exceeding its
            // capabilities or unsupported are skipped and do not take a position.
            boolean formatIsSupported = mappedTrackInfo.getTrackFormatSupport(rendererIndex, groupIndex, trackIndex) == RendererCapabilities.FORMAT_HANDLED;
            // A track counts as forced whatever other selection flags it has alongside forced.
            boolean trackIsForced = (trackGroup.getFormat(trackIndex).selectionFlags & C.SELECTION_FLAG_FORCED) != 0;
            boolean languageIsValid = IsCorrectLanguage(trackIndex, trackGroup);

            // The negated XOR keeps a track only when both forced flags agree. For example,
            // forced=false with a forced track gives false^true = true, negated to false, so the
            // track is excluded.
            return (formatIsSupported && languageIsValid && !(forced ^ trackIsForced));

        }

        /**
         * Exact, case-sensitive string equality, so "en" does not match "en-US". Tracks with no
         * language fail whenever a language is required.
         */
        boolean IsCorrectLanguage(int trackIndex, TrackGroup trackGroup){

            if(language.isEmpty())
                return true;

            String languageOnTrack = trackGroup.getFormat(trackIndex).language;
            if(languageOnTrack == null || languageOnTrack.isEmpty() || !languageOnTrack.equals(language))
                return false;

            return true;

        }
    }
}
