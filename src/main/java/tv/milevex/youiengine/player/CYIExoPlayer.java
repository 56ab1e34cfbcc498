/*
 * Connects a native engine to an ExoPlayer instance. Native code calls the underscore-prefixed
 * methods, which mostly move onto the Android UI thread to build, drive and tear down the player.
 * Player, media source, video and DRM callbacks travel back through the native methods keyed by
 * nativePointer, and most are posted to the engine queue. A repeating main-thread task copies
 * position, duration, statistics and active tracks into fields, so the getters return those copies
 * without touching the player. _setDRMConfiguration has to come before _prepareVideo, because the
 * session manager is read when the media source is built. An activity lifecycle listener detaches
 * and restores the player and its views across activity stop and start.
 */
package tv.milevex.youiengine.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.accessibility.CaptioningManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.BinaryFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.DefaultMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengine.CYITextureView;

/**
 * Implements TextOutput itself, so the player delivers subtitle cues to onCues here and they are
 * forwarded to the current SubtitleView.
 */
public class CYIExoPlayer implements TextOutput {

    private static final String LOG_TAG = "CYIExoPlayer";

    /**
     * Delay between runs of cachedValuesUpdateTask, so the cached position, duration, statistics
     * and track indices trail the player by about 100 ms plus scheduling time.
     */
    private static final long CACHE_UPDATE_INTERVAL_MS = 100;

    /**
     * Used as the application name given to Util.getUserAgent, and as the fallback when
     * _setUserAgent receives an empty string.
     */
    public static final String defaultUserAgent = "CYIExoPlayer";

    /**
     * Handle of the native peer, and the first argument of every native call. Zero means detached;
     * _cleanupNativePointer sets it, and runnables posted to the engine queue check it before
     * calling into native code.
     */
    private long nativePointer = 0;
    /**
     * Recreated on each createAndAttachSurface and set to null in releaseSurface, so it only
     * refers to a view while that view is attached.
     */
    private SurfaceView surface;

    /**
     * Root of the video views. It is inserted at index 0 of the activity's main layout, so it sits
     * behind the layout's other children.
     */
    private AbsoluteLayout videoPositionParent;
    /**
     * Holds the SurfaceView with the SubtitleView over it. _setVideoRectangle gives it absolute
     * position and size params inside videoPositionParent.
     */
    private FrameLayout videoAndSubtitleContainer;
    private SubtitleView subtitleView;

    private SimpleExoPlayer exoPlayer;
    private DefaultTrackSelector trackSelector;

    /**
     * True from prepare until the first onPlayerStateChanged callback. If the activity stops in
     * that gap, the player is stopped and rebuilt from scratch on start.
     */
    private boolean inPreparePlayerState = false;
    /**
     * Set when a stop interrupted preparation. It is consumed once in onActivityStarted, which
     * then rebuilds the player from currentURL and currentVideoType.
     */
    private boolean shouldPrepareOnResume = false;

    /**
     * When true, stopping the activity leaves playback, renderers and listeners alone, and only
     * the views are detached.
     */
    private boolean enableBackgroundPlayback = false;

    /**
     * Read only in HeadphoneJackHandler.onReceive, when the becoming-noisy broadcast arrives.
     */
    private boolean pauseOnHeadphonesUnplugged  = false;

    private float volume = 1.0f;

    /**
     * Start position from _prepareVideo. It is applied only when greater than zero, and again on
     * every rebuild of the player.
     */
    private long initialStartTimeMs = 0;

    // the max video bitrate applied to the track selector
    private int maxBitrate = Integer.MAX_VALUE;

    /**
     * Buffer sizes in ms requested through _setBufferLength, guarded by bufferLengthLocker. A
     * change only takes effect at the next createAndInitializeExoplayer.
     */
    private BufferLength bufferLength = new BufferLength();
    /**
     * Snapshot of bufferLength taken when the current player was built. _getBufferLength and the
     * statistics report this value, not the latest request.
     */
    private BufferLength currentSessionBufferLength = new BufferLength();
    private Object bufferLengthLocker = new Object();

    /**
     * Refreshed by updatePlayerStatistics. MainThreadCleanup replaces it with a new instance, so
     * every field goes back to -1 after a stop.
     */
    private Statistics stats = new Statistics();
    /**
     * Rendered frames in the last completed sample of about one second. It is written by updateFPS
     * on the rendering thread and copied into stats on the main thread.
     */
    private long currentFPS;
    private long previousFPSUpdateTimeNs;
    private long fpsCount;

    /**
     * Length in nanoseconds of the window that updateFPS counts frames over.
     */
    private final static int ONE_SECOND_NS = 1000000000;

    /**
     * Copies of the player position and duration in ms, written by the cache task. Reading these
     * avoids calling into the player from the native thread.
     */
    private long playerCurrentPosition = 0;
    private long playerVideoDuration = 0;

    /**
     * Rebuilt in onTracksChanged. List index i matches track index i as counted by
     * CYIExoPlayerUtils for the audio type.
     */
    private int audioTrackCount = 0;
    private List<TrackInfo> audioTracksInfo = new ArrayList<>();
    /**
     * -1 until updateActiveTracks first runs, and again after a stop.
     */
    private int activeAudioTrack = -1;
    /**
     * Language of the last audio track picked through _selectAudioTrack. updateCaptions uses it to
     * look for a forced subtitle track in the same language.
     */
    private String selectedAudioLanguage;

    /**
     * Built the same way as the audio lists, from the text track type.
     */
    private int closedCaptionsTrackCount = 0;
    private List<TrackInfo> closedCaptionsTracksInfo = new ArrayList<>();
    private int activeClosedCaptionsTrack = -1;

    private CYIExoPlayerListener exoPlayerEventListener;
    private CYIExoPlayerVideoListener videoListener;
    private CYIExoPlayerMetadataOutputListener metadataOutputListener;

    /**
     * Built by _setDRMConfiguration. Null means clear playback. It is applied only to HLS and DASH
     * sources, and cleared by MainThreadCleanup.
     */
    private DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;

    /**
     * Built lazily on the first prepare and reused by later players. _setUserAgent sets it to null
     * so the next prepare builds one with the new user agent.
     */
    private DataSource.Factory mediaDataSourceFactory;

    /**
     * License callback of the current DRM configuration. _customLicenseRequestResponse forwards
     * native responses to it and does nothing while it is null.
     */
    private CYIHttpMediaDrmCallback drmCallback = null;
    /**
     * Receives DRM session errors on the main handler and reports them to native code as player
     * errors.
     */
    private CYIDrmListener drmListener;

    private String userAgent;
    /**
     * Handler on the main looper, used to post cleanup, the cache task and DRM and media source
     * events to the main thread.
     */
    private Handler mainHandler;

    /**
     * Position saved when the activity stops without background playback, then sought back to when
     * the activity starts.
     */
    private long onResumeSeekTime;

    /**
     * Owns the media session and playback notification. It is set up when the player becomes ready
     * and reset on stop and cleanup.
     */
    private CYIExoPlayerNotificationManager notificationManager;
    private HeadphoneJackHandler headphoneJackHandler;

    /**
     * Caption choice made through _selectClosedCaptionsTrack, setCaptioningEnabled or
     * _disableClosedCaptions.
     */
    private boolean closedCaptionsEnabled;
    /**
     * Result of updateCaptions. It is true when captions are enabled or a forced track was found,
     * and it decides whether the text renderer is re-enabled on activity start.
     */
    private boolean closedCaptionsVisible;
    private CaptionStyleCompat captionStyle;
    private float captionFontScale;

    /**
     * Created once per instance and reposted every CACHE_UPDATE_INTERVAL_MS on the main thread.
     * MainThreadCleanup cancels it, and the next prepare starts it again.
     */
    private Runnable cachedValuesUpdateTask;

    // Store the URL and videoType parameters so that they can be used again after the activity is started up again
    private String currentURL;
    /**
     * Index into videoTypeValues, kept for rebuilding after the activity restarts.
     */
    private int currentVideoType;

    /**
     * Registered with the activity on each _prepareVideo and removed in MainThreadCleanup. It
     * pauses and detaches on stop, and restores on start.
     */
    private CYILifecycleListener lifecycleListener = new CYILifecycleListener();

    /**
     * Built once when the class loads, from the activity that is current at that moment, so an
     * activity must exist before the class is first used. All instances share it for adaptive
     * track selection and as the transfer listener of media data sources.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(CYIActivity.getCurrentActivity().getApplicationContext()).build();

    /**
     * Static, so every player instance shares one audio focus state and the same lists of players
     * to start or pause.
     */
    private static CYIAudioManagerListener audioManagerListener = new CYIAudioManagerListener();

    //IMPORTANT
    //Keep VideoType and DRMScheme values identical in CYIExoPlayer.h along with their order.
    //This is important to assure proper setting of types from native to java
    private enum VideoType{
        HLS,
        SMOOTH_STREAMING,
        DASH,
        OTHER;
    }

    private enum DRMScheme{
        DRM_NONE,
        DRM_FAIRPLAY,
        DRM_PLAYREADY,
        DRM_WIDEVINE_MODULAR,
        DRM_WIDEVINE_MODULAR_CUSTOM_REQUEST;
    }

    /**
     * Cached enum arrays indexed by integers from native code. An index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    static final VideoType[] videoTypeValues = VideoType.values();
    static final DRMScheme[] drmSchemeValues = DRMScheme.values();

    /**
     * Passed to nativeOnTimedMetadataUpdate. Timestamp and duration are in ms, and one instance is
     * reused for every entry of a metadata batch.
     */
    public static class TimedMetadata
    {
        public String identifier = "";
        public String value = "";
        public long timestamp = 0;
        public long duration = 0;
    }

    /**
     * Name and language of one audio or text track, as returned by CYIExoPlayerUtils.getTrackInfo.
     */
    public static class TrackInfo
    {
        public String name = "";
        public String language = "";
    }

    /**
     * Minimum and maximum buffer durations in ms. The no-argument constructor gives 15000 and
     * 50000.
     */
    public static class BufferLength
    {
        public int nMin;
        public int nMax;

        public BufferLength()
        {
            nMin = 15000;
            nMax = 50000;
        }
        public BufferLength(int min, int max)
        {
            nMin = min;
            nMax = max;
        }
    }

    /**
     * Snapshot for native code. Bitrates are in kbps, and -1 means unknown or not yet measured.
     * The Default bitrate fields are never written here, so they stay -1.
     */
    public class Statistics
    {
        public boolean bIsLive = false;
        public float fTotalBitrateKbps = -1;
        public float fVideoBitrateKbps = -1;
        public float fAudioBitrateKbps = -1;
        public float fDefaultTotalBitrateKbps = -1;
        public float fDefaultVideoBitrateKbps = -1;
        public float fDefaultAudioBitrateKbps = -1;
        public float fBufferLengthMs = -1;
        public float fMinimumBufferLengthMs = -1;
        public float fRenderedFramesPerSecond = -1;
        public float fEncodedFramesPerSecond = -1;
    }

    // Private implementation of metadata event handler
    class CYIExoPlayerMetadataOutputListener implements MetadataOutput
    {
        /**
         * Passes each metadata batch to setTimedMetadata, which sends one native update per
         * supported entry.
         */
        @Override
        public void onMetadata(Metadata metadata) {
            setTimedMetadata(metadata);
        }
    }

    /**
     * Registered with mainHandler, so it runs on the main thread whenever the media source
     * switches to a format with a new bitrate.
     */
    class CYIExoPlayerMediaSourceEventListener extends DefaultMediaSourceEventListener{

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            Log.d(LOG_TAG, "onDownstreamFormatChanged: track type = " + mediaLoadData.trackType);
            // Statistics are refreshed before the native pointer check, so stats.fTotalBitrateKbps
            // passed below already reflects the new formats.
            updatePlayerStatistics();

            if (nativePointer == 0) {
                return;
            }

            if (mediaLoadData.trackType == C.TRACK_TYPE_VIDEO) {
                if (mediaLoadData.trackFormat.bitrate > 0) {
                    // Format.bitrate is in bits per second, so multiplying by 0.001 gives kbps,
                    // e.g. 2500000 becomes 2500.0. Non-positive bitrates, including unknown ones,
                    // are not reported.
                    nativeOnVideoBitrateChanged(nativePointer, mediaLoadData.trackFormat.bitrate * 0.001f, stats.fTotalBitrateKbps);
                }
            } else if (mediaLoadData.trackType == C.TRACK_TYPE_AUDIO) {
                if (mediaLoadData.trackFormat.bitrate > 0) {
                    nativeOnAudioBitrateChanged(nativePointer, mediaLoadData.trackFormat.bitrate * 0.001f, stats.fTotalBitrateKbps);
                }
            } else if (mediaLoadData.trackType == C.TRACK_TYPE_DEFAULT && mediaLoadData.trackFormat != null) {
                // For the default track type, the total is overwritten with that format's own
                // bitrate, e.g. 3128000 bps becomes 3128.0 kbps, with no audio added.
                stats.fTotalBitrateKbps = mediaLoadData.trackFormat.bitrate * 0.001f;
                nativeOnTotalBitrateChanged(nativePointer, stats.fTotalBitrateKbps);
            }
        }
    }

    /**
     * Turns one metadata batch into native updates. ID3 text frames, ID3 binary frames and event
     * messages each produce one callback, and other entry types are skipped. Fields of the shared
     * TimedMetadata carry over between entries of the same batch.
     */
    private void setTimedMetadata(Metadata metadata)
    {
        TimedMetadata timedMetadata = new TimedMetadata();
        // The timestamp is the playback position when the batch is delivered, not a presentation
        // time carried by the entry.
        timedMetadata.timestamp = exoPlayer.getCurrentPosition();
        // Long.MIN_VALUE is sent as the duration, so no real duration is reported.
        timedMetadata.duration = Long.MIN_VALUE;

        for (int i = 0; i < metadata.length(); i++)
        {
            final Metadata.Entry entry = metadata.get(i);
            if (entry instanceof TextInformationFrame)
            {
                TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
                timedMetadata.identifier = textInformationFrame.id;
                timedMetadata.value = textInformationFrame.value;
                nativeOnTimedMetadataUpdate(nativePointer, timedMetadata);
            }
            else if (entry instanceof BinaryFrame)
            {
                BinaryFrame binaryFrame = (BinaryFrame) entry;
                timedMetadata.identifier = binaryFrame.id;
                // The binary payload is turned into text with the platform default charset.
                timedMetadata.value = new String(binaryFrame.data);
                nativeOnTimedMetadataUpdate(nativePointer, timedMetadata);
            }
            else if (entry instanceof EventMessage)
            {
                EventMessage eventMessage = (EventMessage) entry;
                // The event payload is first decoded as ID3. If that yields metadata, its toString
                // text becomes the value; otherwise the raw bytes are converted with the default
                // charset.
                Metadata nestedMeta = new Id3Decoder().decode(eventMessage.messageData, eventMessage.messageData.length);
                if (nestedMeta != null)
                {
                    timedMetadata.value = nestedMeta.toString();
                }
                else
                {
                    timedMetadata.value = new String(eventMessage.messageData);
                }
                // The identifier is the event's scheme URI, set after the value and before the
                // native call.
                timedMetadata.identifier = eventMessage.schemeIdUri;
                nativeOnTimedMetadataUpdate(nativePointer, timedMetadata);
            }

        }
    }

    /**
     * Player event listener. It forwards state changes and errors to native code and drives
     * captions, the media session, audio focus and the track lists.
     */
    class CYIExoPlayerListener implements Player.EventListener {

        /**
         * Player handed to the notification manager. It is cleared in _cleanup and set again when
         * the listener is re-added on activity start.
         */
        public CYIExoPlayer mPlayer;

        public void setPlayer(CYIExoPlayer player)
        {
            mPlayer = player;
        }

        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState)
        {
            Log.d(LOG_TAG, "onPlayerStateChanged " + playbackState);

            // Only the native notification is posted to the engine queue. The work below runs
            // directly on the player callback thread.
            CYITextureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (nativePointer != 0){ nativeOnPlayerStateChanged(nativePointer, playWhenReady, playbackState); }
                }
            });

            // At STATE_READY the tracks are known, so captions are re-evaluated, the media session
            // is set up, and audio focus is requested if playback is wanted. The notification is
            // marked ongoing only while playing.
            if (playbackState == Player.STATE_READY) {

                updateCaptions();

                notificationManager.setupMediaSession(mPlayer);

                boolean isPlaying = exoPlayer.getPlayWhenReady();

                if (isPlaying) {
                    audioManagerListener.requestAudioFocusAndPlay(exoPlayer);
                }
                if (enableBackgroundPlayback) {
                    notificationManager.enableBackgroundPlayback(mPlayer);
                }

                notificationManager.setOngoing(isPlaying);
            }
            else {
                if (playbackState == Player.STATE_ENDED) {
                    // At the end of the content, background playback in the notification manager
                    // is turned off, posted to the main thread.
                    Runnable disableBackground = new Runnable() {
                        @Override
                        public void run() {
                            notificationManager.enableBackgroundPlayback(null);
                        }
                    };
                    mainHandler.post(disableBackground);
                }
            }
            // Cleared on any state change, including buffering or idle. The first callback after
            // prepare ends the window in which a stop forces a rebuild.
            inPreparePlayerState = false;
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            // The active indices are refreshed first. Both lists are then rebuilt from scratch, so
            // a source with no audio or text tracks leaves a count of zero and an empty list.
            updateActiveTracks();

            audioTracksInfo.clear();
            // The count and each TrackInfo come from CYIExoPlayerUtils using the same track
            // selector, so a list index equals the index expected by _selectAudioTrack.
            audioTrackCount = CYIExoPlayerUtils.getTrackCount(exoPlayer, trackSelector, C.TRACK_TYPE_AUDIO);
            for(int audioTrackIndex = 0; audioTrackIndex < audioTrackCount; ++audioTrackIndex){
                audioTracksInfo.add(CYIExoPlayerUtils.getTrackInfo(exoPlayer, trackSelector, C.TRACK_TYPE_AUDIO, audioTrackIndex));
            }

            closedCaptionsTracksInfo.clear();
            closedCaptionsTrackCount = CYIExoPlayerUtils.getTrackCount(exoPlayer, trackSelector, C.TRACK_TYPE_TEXT);
            for(int subtitlesTrackIndex = 0; subtitlesTrackIndex < closedCaptionsTrackCount; ++subtitlesTrackIndex){

                closedCaptionsTracksInfo.add(CYIExoPlayerUtils.getTrackInfo(exoPlayer, trackSelector, C.TRACK_TYPE_TEXT, subtitlesTrackIndex));
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading)
        {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Takes the message of the underlying exception for source, renderer and unexpected
            // errors, and a generic text otherwise. The message can be null when the exception has
            // none.
            String errorString = null;
            switch (error.type) {
                case com.google.android.exoplayer2.ExoPlaybackException.TYPE_SOURCE:
                    errorString = error.getSourceException().getMessage();
                    break;
                case com.google.android.exoplayer2.ExoPlaybackException.TYPE_RENDERER:
                    errorString = error.getRendererException().getMessage();
                    break;
                case com.google.android.exoplayer2.ExoPlaybackException.TYPE_UNEXPECTED:
                    errorString = error.getUnexpectedException().getMessage();
                    break;
                default:
                    errorString = "A player error occurred.";
                    break;
            }

            final String finalErrorString = errorString;
            CYITextureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (nativePointer != 0) { nativeOnPlayerError(nativePointer, finalErrorString); }

                }
            });
        }

        @Override
        public void onSeekProcessed()
        {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
        {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            // For live content whose buffered position comes back negative, the player jumps to
            // the timeline's default position.
            if ((stats.bIsLive) && (exoPlayer.getBufferedPosition() < 0)) {
                exoPlayer.seekToDefaultPosition();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason)
        {
        }
    }

    /**
     * Only session manager errors are reported, as player errors through nativeOnPlayerError. Key
     * and session lifecycle events are ignored.
     */
    private class CYIDrmListener implements DefaultDrmSessionEventListener {

        /**
         * Events arrive on mainHandler, as registered in buildDrmSessionManager, and the native
         * call is posted to the engine queue.
         */
        @Override
        public void onDrmSessionManagerError(Exception e) {
            Log.e(LOG_TAG, "onDrmSessionManagerError: " + e.getMessage());
            final String errorMessage = e.getMessage();

            CYITextureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (nativePointer != 0) { nativeOnPlayerError(nativePointer, errorMessage); }
                }
            });
        }

        @Override
        public void onDrmKeysLoaded() {

        }

        @Override
        public void onDrmKeysRemoved() {

        }

        @Override
        public void onDrmKeysRestored() {

        }

        @Override
        public void onDrmSessionAcquired() {

        }

        @Override
        public void onDrmSessionReleased() {

        }
    }

    class CYIExoPlayerVideoListener implements SimpleExoPlayer.VideoListener {
        @Override
        public void onVideoSizeChanged(final int width, final int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // The decoded video size in pixels is sent to native code. Rotation and pixel aspect
            // ratio are not passed on.
            CYITextureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (nativePointer != 0) { nativeOnVideoSizeChanged(nativePointer, width, height); }
                }
            });
        }

        @Override
        public void onSurfaceSizeChanged(final int width, final int height) {

        }

        @Override
        public void onRenderedFirstFrame() {

        }
    }

    /**
     * Keeps the player in step with the activity. On stop it saves the position, pauses and
     * disables renderers, unless background playback is on. On start it recreates views and
     * restores renderers, listener, focus and position.
     */
    class CYILifecycleListener implements CYIActivity.LifecycleListener
    {
        /**
         * Player handed back to the event listener on start. MainThreadCleanup sets it to null.
         */
        CYIExoPlayer mPlayer;

        public void setPlayer(CYIExoPlayer player)
        {
            mPlayer = player;
        }

        @Override
        public void onActivityStopped(CYIActivity activity)
        {
            Log.d(LOG_TAG, "Activity is stopping. Pausing video and removing view from hierarchy.");

            // Before any prepare there is no player, and the views were never attached.
            if (exoPlayer == null) {
                return;
            }

            if (!enableBackgroundPlayback) {
                // Save the current playback position
                onResumeSeekTime = exoPlayer.getCurrentPosition();

                // Pausing comes before disabling the renderers, so no more output is produced
                // while the tracks are torn down.
                exoPlayer.setPlayWhenReady(false);

                // Disable all tracks
                CYIExoPlayerUtils.disableRenderer(exoPlayer, trackSelector, C.TRACK_TYPE_AUDIO);
                CYIExoPlayerUtils.disableRenderer(exoPlayer, trackSelector, C.TRACK_TYPE_VIDEO);
                CYIExoPlayerUtils.disableRenderer(exoPlayer, trackSelector, C.TRACK_TYPE_TEXT);

                // The listener is detached so that state callbacks caused by this shutdown do not
                // reach native code or the notification manager. onActivityStarted adds it back.
                exoPlayer.removeListener(exoPlayerEventListener);

                // Stopping during preparation discards the half-prepared media source, so
                // shouldPrepareOnResume forces a full rebuild on start.
                if (inPreparePlayerState) {
                    shouldPrepareOnResume = true;
                    exoPlayer.stop();
                }
            }

            // The views are always detached, even with background playback, and the SurfaceView is
            // rebuilt on start.
            releaseSurface();
        }

        @Override
        public void onActivityStarted(CYIActivity activity)
        {
            Log.d(LOG_TAG, "Activity is starting. Initializing Exoplayer");

            // Rebuilds the player before creating the surface. _cleanup inside the rebuild
            // releases the stopped player first.
            if (shouldPrepareOnResume) {
                shouldPrepareOnResume = false;
                createAndInitializeExoplayer(currentURL, currentVideoType);
            }
            // The views are recreated before the null check, so the container exists even when no
            // video was prepared.
            createAndAttachSurface();

            if (exoPlayer == null)
                return; // Player has not yet been prepared

            if (!enableBackgroundPlayback) {
                // Re-adds the listener removed on stop and gives it back the player reference.
                exoPlayer.addListener(exoPlayerEventListener);
                exoPlayerEventListener.setPlayer(mPlayer);

                // Enable all tracks
                CYIExoPlayerUtils.enableRenderer(exoPlayer, trackSelector, C.TRACK_TYPE_AUDIO);
                CYIExoPlayerUtils.enableRenderer(exoPlayer, trackSelector, C.TRACK_TYPE_VIDEO);

                // The text renderer comes back only if captions were visible before, so hidden
                // captions stay off.
                if (closedCaptionsVisible) {
                    CYIExoPlayerUtils.enableRenderer(exoPlayer, trackSelector, C.TRACK_TYPE_TEXT);
                }

                // Focus is requested again only when the player is ready and set to play.
                if ((exoPlayer.getPlaybackState() == Player.STATE_READY) && (exoPlayer.getPlayWhenReady())) {
                    audioManagerListener.requestAudioFocusAndPlay(exoPlayer);
                }
            }

            // Resume playback at the saved position
            if (!enableBackgroundPlayback) {
            // Runs after any rebuild, so the saved position overrides the initialStartTimeMs seek
            // made in createAndInitializeExoplayer. For example, a start time of 0 and a saved
            // 95000 resumes at 95000.
            exoPlayer.seekTo(onResumeSeekTime);
            }
        }
    }

    /**
     * Stores the native handle and caption and notification defaults, then builds the container
     * views on the UI thread. runOnUiThread runs at once on that thread and otherwise queues in
     * order, so the containers exist before later UI work such as _prepareVideo uses them.
     */
    public CYIExoPlayer(long pointer) {
        nativePointer = pointer;
        notificationManager = new CYIExoPlayerNotificationManager();
        headphoneJackHandler = new HeadphoneJackHandler();
        captionStyle = CaptionStyleCompat.DEFAULT;
        captionFontScale = 1.0f;
        closedCaptionsEnabled = false;
        selectedAudioLanguage = "";

        final CYIActivity activity = CYIActivity.getCurrentActivity();
        // Builds the default user agent from the application's name and version plus the library
        // version.
        userAgent = Util.getUserAgent(activity, defaultUserAgent);
        // All later hand-offs to the main thread go through this handler, independent of which
        // thread built the object.
        mainHandler = new Handler(Looper.getMainLooper());

        currentFPS = 0;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPositionParent = new AbsoluteLayout(activity);
                videoPositionParent.setLayoutAnimation(null);

                videoAndSubtitleContainer = new FrameLayout(activity);
                videoAndSubtitleContainer.setLayoutAnimation(null);

                videoPositionParent.addView(videoAndSubtitleContainer);

            }
        });
    }

    /**
     * An empty string restores the default agent. Dropping the cached factory makes the next
     * prepare use the new agent, while sources of the running player keep the old one.
     */
    public void _setUserAgent(String userAgent) {
        this.userAgent = userAgent.isEmpty() ? defaultUserAgent : userAgent;

        // Make sure to recreate the data source as it's normally only done once and reused
        this.mediaDataSourceFactory = null;
    }

    /**
     * Detaches the SurfaceView and SubtitleView and drops references to them, so a later
     * createAndAttachSurface starts from new views.
     */
    private void releaseSurface() {
        videoAndSubtitleContainer.removeView(surface);
        surface = null;

        videoAndSubtitleContainer.removeView(subtitleView);
        subtitleView = null;

        // The root is removed from the main layout only when an activity still exists. Otherwise
        // it stays attached to the old layout.
        final CYIActivity currentActivity = CYIActivity.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.getMainLayout().removeView(videoPositionParent);
        }
    }

    /**
     * Runs on the UI thread. It adds a full-size SurfaceView and a SubtitleView over it, attaches
     * the root behind the main layout's other children if it is not attached yet, and points the
     * player at the new surface.
     */
    private void createAndAttachSurface() {
        final CYIActivity currentActivity = CYIActivity.getCurrentActivity();
        surface = new SurfaceView(currentActivity);
        videoAndSubtitleContainer.addView(surface);
        // The root is added only when it has no parent, so repeated calls do not add it twice.
        if (videoPositionParent.getParent() == null) {
            currentActivity.getMainLayout().addView(videoPositionParent, 0);
        }
        surface.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        subtitleView = new SubtitleView(currentActivity);
        subtitleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        videoAndSubtitleContainer.addView(subtitleView);

        // The player may not exist yet, as in _prepareVideo, where createAndInitializeExoplayer
        // attaches the surface itself.
        if (exoPlayer != null) {
            exoPlayer.setVideoSurfaceView(surface);
        }

        configureSubtitles();
    }

    /**
     * Styles the subtitle view from the system caption settings on API 19 and later, and otherwise
     * uses the default style and a scale of 1.
     */
    private void configureSubtitles(){

        final CYIActivity currentActivity = CYIActivity.getCurrentActivity();
        CaptionStyleCompat captionStyle;
        float fontScale;

        if (Util.SDK_INT >= 19 && currentActivity != null) {
            CaptioningManager captioningManager =
                    (CaptioningManager) currentActivity.getSystemService(Context.CAPTIONING_SERVICE);
            captionStyle = CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
            fontScale = captioningManager.getFontScale();
        } else {
            captionStyle = CaptionStyleCompat.DEFAULT;
            fontScale = 1;
        }

        subtitleView.setStyle(captionStyle);
        float defaultTextSizeFraction = 0.0533f;
        // The text size is a fraction of the view height. With a user font scale of 1.5, 0.0533 ×
        // 1.5 gives 0.07995.
        subtitleView.setFractionalTextSize(defaultTextSizeFraction * fontScale);
    }

    /**
     * Subtitle cues from the player land here. They are dropped while no subtitle view exists,
     * e.g. between activity stop and start.
     */
    @Override
    public void onCues(List<Cue> cues){
        if (subtitleView != null) {
            // The subtitle view is raised on each cue batch so it stays drawn above the
            // SurfaceView in the container.
            subtitleView.bringToFront();
            subtitleView.onCues(cues);
        }
    }

    /**
     * Renderers factory that replaces the default video renderer list with one frame-counting
     * renderer. Other renderer types come from the parent factory.
     */
    public class CYIRenderersFactory extends DefaultRenderersFactory {

        public CYIRenderersFactory(Context context) {
            super(context);
        }

        public CYIRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
            super(context, drmSessionManager);
        }

        @Override
        protected void buildVideoRenderers(Context context, @ExtensionRendererMode int extensionRendererMode, MediaCodecSelector mediaCodecSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> renderersList) {
            // The renderer always uses MediaCodecSelector.DEFAULT and notifies after 50 dropped
            // frames. The passed selector, clear-sample and decoder-fallback arguments are not
            // forwarded.
            MediaCodecVideoRenderer videoRenderer = new CYIMediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT, allowedVideoJoiningTimeMs, drmSessionManager, eventHandler, eventListener, 50);
            renderersList.add(videoRenderer);
        }

        /**
         * Counts each frame the codec releases for display through updateFPS. Both the legacy and
         * the API 21+ render paths are covered.
         */
        class CYIMediaCodecVideoRenderer extends MediaCodecVideoRenderer {

            CYIMediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector) {
                super(context, mediaCodecSelector);
            }

            public CYIMediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
                super(context, mediaCodecSelector, allowedJoiningTimeMs, drmSessionManager, false, eventHandler, eventListener, maxDroppedFramesToNotify);
            }

            @Override
            protected void renderOutputBuffer(MediaCodec codec, int index, long presentationTimeUs) {
                super.renderOutputBuffer(codec, index, presentationTimeUs);

                updateFPS();
            }

            /**
             * API 21+ path, which releases the buffer with a timestamp and is then counted the
             * same way.
             */
            @RequiresApi(21)
            @Override
            protected void renderOutputBufferV21(MediaCodec codec, int index, long presentationTimeUs, long releaseTimeNs) {
                super.renderOutputBufferV21(codec, index, presentationTimeUs, releaseTimeNs);

                updateFPS();
            }
        }
    }

    /**
     * Counts rendered frames and publishes the count once at least one second has passed since the
     * last publish. For example, 30 frames in 1.02 s sets currentFPS to 30. The first frame after
     * start sees previousFPSUpdateTimeNs at 0, so it publishes 1 at once.
     */
    private void updateFPS() {
        long currentTimeNs = System.nanoTime();

        long deltaTimeNs = currentTimeNs - previousFPSUpdateTimeNs;

        fpsCount++;

        // The window is at least one second, so a slow stream can publish a count covering
        // slightly more than a second.
        if (deltaTimeNs >= ONE_SECOND_NS) {
            currentFPS = fpsCount;
            fpsCount = 0;

            previousFPSUpdateTimeNs = currentTimeNs;
        }
    }

    /**
     * Cached device feature check used for PlayReady. It is null until first queried and then kept
     * for every instance.
     */
    static Boolean isAmazonDRMTearDownRequired = null;

    /**
     * Maps a scheme to its DRM system UUID. Both Widevine variants give the Widevine UUID, and
     * DRM_NONE and DRM_FAIRPLAY give null.
     */
    public static UUID DRMSchemeToUUID(DRMScheme drmScheme){
        UUID uuid = null;
        switch (drmScheme){
            case DRM_WIDEVINE_MODULAR_CUSTOM_REQUEST:
                uuid = C.WIDEVINE_UUID;
                break;
            case DRM_WIDEVINE_MODULAR:
                uuid = C.WIDEVINE_UUID;
                break;
            case DRM_PLAYREADY:
                uuid = C.PLAYREADY_UUID;
                break;
        }

        return uuid;
    }

    /**
     * Builds a multi-session DRM manager whose license requests go through a new
     * CYIHttpMediaDrmCallback carrying the given headers. It returns null below API 18, for
     * DRM_NONE, and for schemes outside PlayReady and Widevine.
     */
    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManager(
            CYIExoPlayer player, String licenseUrl, String contentId, String headerKeys[],
            String headerValues[], int drmSchemeIndex, CYIDrmListener drmListener)
            throws UnsupportedDrmException, IllegalArgumentException
    {
        // The scheme index must be a valid ordinal, otherwise ArrayIndexOutOfBoundsException is
        // thrown.
        DRMScheme drmScheme = drmSchemeValues[drmSchemeIndex];
        HashMap<String, String> optionalKeyRequestParameters = null;
        UUID uuid = null;

        if (Util.SDK_INT < 18 || drmScheme == DRMScheme.DRM_NONE) {
            return null;
        }

        if (drmScheme == DRMScheme.DRM_PLAYREADY || drmScheme == DRMScheme.DRM_WIDEVINE_MODULAR
                                                 || drmScheme == DRMScheme.DRM_WIDEVINE_MODULAR_CUSTOM_REQUEST)
        {
            // The HTTP factory is built with the user agent current at this moment, so a later
            // _setUserAgent does not change license requests.
            drmCallback = new CYIHttpMediaDrmCallback(player, licenseUrl,
                buildHttpDataSourceFactory(null));

            // make sure the header setup section goes above the portion where we may be creating
            // the session manager as that method may exit early in some cases
            if (headerKeys.length != headerValues.length) {
                throw new IllegalArgumentException("The array length of the header keys and values should match.");
            }
            // Header key i is paired with value i. For example, keys {"A","B"} and values
            // {"1","2"} set A=1 and B=2.
            for(int i = 0; i < headerKeys.length; ++i) {
                drmCallback.setKeyRequestProperty(headerKeys[i], headerValues[i]);
            }

            // Identity comparison works below because DRMSchemeToUUID returns the library's
            // constant UUID objects.
            uuid = DRMSchemeToUUID(drmScheme);

            // PlayReady gets the content id as the PRCustomData key request parameter. Widevine
            // gets no extra parameters.
            if (uuid == C.PLAYREADY_UUID) {
                optionalKeyRequestParameters = new HashMap<>();
                optionalKeyRequestParameters.put("PRCustomData", contentId);
            } else if(uuid == null) {
                return null;
            }

            DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
            if (optionalKeyRequestParameters != null) {
                builder.setKeyRequestParameters(optionalKeyRequestParameters);
            }
            builder.setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER);
            // Multi-session lets the manager keep separate DRM sessions open at once instead of
            // sharing one.
            builder.setMultiSession(true);
            DefaultDrmSessionManager sessionManager = builder.build(drmCallback);
            // DRM events are delivered on the main thread through mainHandler.
            sessionManager.addListener(mainHandler, drmListener);
            return sessionManager;
        }
        return null;
    }

    /**
     * Stores the URL, type and start time, then on the UI thread registers the headphone receiver,
     * creates the views, builds the player and registers the lifecycle listener.
     */
    public void _prepareVideo(String url, int videoType, long startMs) {
        currentURL = url;
        currentVideoType = videoType;

        initialStartTimeMs = startMs;
        final CYIExoPlayer player = this;
        // The surface is created before the player, so the player can be attached to it as soon as
        // it is built.
        CYIActivity.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headphoneJackHandler.register();

                createAndAttachSurface();
                createAndInitializeExoplayer(currentURL, currentVideoType);

                lifecycleListener.setPlayer(player);
                CYIActivity.getCurrentActivity().addLifecycleListener(lifecycleListener);
            }
        });
    }

    /**
     * Replaces the DRM configuration for the next prepare. An unsupported scheme is logged and
     * leaves clear playback, while mismatched header arrays throw IllegalArgumentException to the
     * caller.
     */
    public void _setDRMConfiguration(String licenseUrl, String contentId, String[] httpHeaderKeys, String[] httpHeaderValues, int schemeIndex) {
        drmListener = new CYIDrmListener();
        try {
            drmSessionManager = buildDrmSessionManager(this, licenseUrl, contentId, httpHeaderKeys, httpHeaderValues, schemeIndex, drmListener);
        } catch (UnsupportedDrmException e) {
            Log.e(LOG_TAG, "UnsupportedDrmException: " + Integer.toString(e.reason));
            drmSessionManager = null;
        }
    }

    /**
     * Asynchronous. The player is first added to the list paused on focus loss, then set to play.
     * Audio focus itself is requested in the STATE_READY callback.
     */
    public void _playVideo()
    {
        Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                if(exoPlayer != null){
                    audioManagerListener.addPauseOnFocusLostPlayer(exoPlayer);
                    exoPlayer.setPlayWhenReady(true);
                }
            }
        };
        CYIActivity.getCurrentActivity().runOnUiThread(uiRunnable);
    }

    /**
     * Asynchronous wrapper around pauseVideo for the native caller.
     */
    public void _pauseVideo()
    {
        Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                pauseVideo();
            }
        };
        CYIActivity.getCurrentActivity().runOnUiThread(uiRunnable);
    }

    /**
     * Must run on the main thread. Taking the player off the focus-loss list keeps a later focus
     * loss from acting on a player that is already paused.
     */
    public void pauseVideo() {
        if(exoPlayer != null){
            audioManagerListener.removePauseOnFocusLostPlayer(exoPlayer);
            exoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Positions the video in pixels inside videoPositionParent, with x and y as the top-left
     * corner and w and h as the size. The change is applied later on the UI thread.
     */
    public void _setVideoRectangle(final int x, final int y, final int w, final int h)
    {
        Runnable uiRunnable = new Runnable()
        {
            @Override
            public void run() {
                videoAndSubtitleContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
            }
        };
        CYIActivity.getCurrentActivity().runOnUiThread(uiRunnable);
    }

    /**
     * Cached value in ms, at most about one update interval old. It stays 0 before the first
     * prepare and after a stop.
     */
    public long _getVideoDuration() {
        return playerVideoDuration;
    }

    public long _getCurrentTime() {
        return playerCurrentPosition;
    }

    /**
     * Takes a position relative to the first period and converts it to the current window. For
     * example, a live window starting 600000 ms into the period turns a seek to 660000 into
     * seekTo(60000). With an empty timeline the position is used as is.
     */
    public void _seek(final long position) {
        Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer != null) {
                    final Timeline currentTimeline = exoPlayer.getCurrentTimeline();
                    if (!currentTimeline.isEmpty()) {
                        final int currentWindowIndex = exoPlayer.getCurrentWindowIndex();
                        Timeline.Window currentWindow = new Timeline.Window();
                        currentTimeline.getWindow(currentWindowIndex, currentWindow);

                        long windowStartMs = currentWindow.getPositionInFirstPeriodMs();

                        exoPlayer.seekTo(position - windowStartMs);
                    } else {
                        exoPlayer.seekTo(position);
                    }
                }
            }
        };
        CYIActivity.getCurrentActivity().runOnUiThread(uiRunnable);
    }

    /**
     * Blocks the calling thread until the UI thread has read the volume. Only a volume of exactly
     * 0.0 counts as muted. No player, or any failure of the task, gives false.
     */
    public boolean _isMuted()
    {
        FutureTask futureTask = new FutureTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (exoPlayer != null) {
                    int result = Float.compare(0.0f,  exoPlayer.getVolume());
                    return (result == 0);
                } else {
                    return false;
                }
            }
        });
        // Called on the UI thread, runOnUiThread runs the task at once, so the get below does not
        // wait on itself.
        CYIActivity.getCurrentActivity().runOnUiThread(futureTask);

        try {
            return (boolean)futureTask.get();
        } catch (Exception e) {
            Log.e(LOG_TAG, "_isMuted() FutureTask failed, " + e.toString());
        }
        return false;
    }

    /**
     * Asynchronous. Unmuting always sets volume 1.0, whatever the volume was before muting.
     */
    public void _mute(final boolean shouldMute)
    {
        Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer != null) {
                    float volume = (shouldMute) ? 0.0f : 1.0f;
                    exoPlayer.setVolume(volume);
                }
            }
        };
        CYIActivity.getCurrentActivity().runOnUiThread(uiRunnable);
    }

    /**
     * Cached by onTracksChanged, and 0 until tracks are known.
     */
    public int _getAudioTrackCount()
    {
        return audioTrackCount;
    }

    /**
     * The index must be below _getAudioTrackCount, otherwise the list throws
     * IndexOutOfBoundsException.
     */
    public TrackInfo _getAudioTrackInfo(final int trackIndex){
        return audioTracksInfo.get(trackIndex);
    }

    /**
     * Selects an audio track on the UI thread and blocks until it is done. The selected track's
     * language is then recorded, and captions are re-evaluated so that forced subtitles follow the
     * new language. Any failure is logged and gives false.
     */
    public boolean _selectAudioTrack(final int trackIndex) {

        FutureTask futureTask = new FutureTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                // Filled by CYIExoPlayerUtils.selectTrack with the chosen track's language. It
                // stays empty if nothing is appended.
                StringBuilder selectedTrackLanguage = new StringBuilder();
                boolean result =CYIExoPlayerUtils.selectTrack(exoPlayer, trackSelector, C.TRACK_TYPE_AUDIO, trackIndex, selectedTrackLanguage);
                selectedAudioLanguage = selectedTrackLanguage.toString();
                updateCaptions();

                return result;
            }
        });
        CYIActivity.getCurrentActivity().runOnUiThread(futureTask);

        try {
            return (boolean)futureTask.get();
        } catch (Exception e) {
            Log.e(LOG_TAG, "_selectAudioTrack() FutureTask failed, " + e.toString());
        }
        return false;
    }

    /**
     * Cached index, refreshed by the cache task and on track changes. -1 when unknown.
     */
    public int _getActiveAudioTrack(){
        return activeAudioTrack;
    }

    /**
     * Decides caption visibility and switches the text renderer to match. When the user has
     * enabled captions they show. Otherwise a forced text track in the selected audio language is
     * looked for, e.g. captions off with French audio shows a forced French track if one exists.
     */
    private void updateCaptions(){

        if(closedCaptionsEnabled){
            closedCaptionsVisible = true;
        }
        else{
           closedCaptionsVisible = CYIExoPlayerUtils.selectForcedTrack(exoPlayer, trackSelector, C.TRACK_TYPE_TEXT, selectedAudioLanguage);
        }

        if(closedCaptionsVisible) {
            CYIExoPlayerUtils.enableRenderer(exoPlayer, trackSelector, C.TRACK_TYPE_TEXT);
        }
        else{
            CYIExoPlayerUtils.disableRenderer(exoPlayer, trackSelector, C.TRACK_TYPE_TEXT);
        }
    }

    /**
     * Asynchronous. Turning captions off can still leave a forced track visible through
     * updateCaptions.
     */
    public void _disableClosedCaptions(){

        Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {

                closedCaptionsEnabled = false;
                updateCaptions();
            }
        };
        CYIActivity.getCurrentActivity().runOnUiThread(uiRunnable);
    }

    /**
     * Cached by onTracksChanged, and 0 until tracks are known.
     */
    public int _getClosedCaptionsTrackCount() {
        return closedCaptionsTrackCount;
    }

    /**
     * The index must be below _getClosedCaptionsTrackCount, otherwise IndexOutOfBoundsException is
     * thrown.
     */
    public TrackInfo _getClosedCaptionsTrackInfo(final int trackIndex){
        return closedCaptionsTracksInfo.get(trackIndex);
    }


    /**
     * Selects a text track on the UI thread and blocks for the result. Success enables captions.
     * Failure disables them, which falls back to the forced-track search.
     */
    public boolean _selectClosedCaptionsTrack(final int trackIndex){
        FutureTask futureTask = new FutureTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                boolean result = CYIExoPlayerUtils.selectTrack(
                        exoPlayer,
                        trackSelector,
                        C.TRACK_TYPE_TEXT,
                        trackIndex);

                closedCaptionsEnabled = result;
                updateCaptions();

                return result;
            }
        });
        CYIActivity.getCurrentActivity().runOnUiThread(futureTask);

        try {
            return (boolean)futureTask.get();
        } catch (Exception e) {
            Log.e(LOG_TAG, "_selectClosedCaptionsTrack() FutureTask failed, " + e.toString());
        }
        return false;
    }

    public int _getActiveClosedCaptionsTrack(){
        return activeClosedCaptionsTrack;
    }

    /**
     * Returns the live object, not a copy. Its fields keep changing every update interval, and
     * after a stop it is replaced, so a held reference stops updating.
     */
    public Statistics _getStatistics() {
        return stats;
    }

    /**
     * Re-evaluates captions only when the value actually changes.
     */
    public void setCaptioningEnabled(boolean on){
        if(closedCaptionsEnabled != on) {
            closedCaptionsEnabled = on;
            updateCaptions();
        }
    }

    /**
     * Null before the first prepare, and replaced by each createAndInitializeExoplayer.
     */
    public Player getExoPlayer(){
        return exoPlayer;
    }

    /**
     * Stop work run on the main thread. It releases _stop's waiting thread by counting down the
     * latch as its last step. The player is stopped but not released; _cleanup does that.
     */
    class MainThreadCleanup implements Runnable {

        private final CountDownLatch mainThreadFinished;

        MainThreadCleanup(CountDownLatch threadFinished){
            mainThreadFinished = threadFinished;
        }

        @Override
        public void run() {
            // Dropping the callback makes _customLicenseRequestResponse do nothing until DRM is
            // configured again.
            if (drmCallback != null) { drmCallback.invalidate(); drmCallback = null; }

            if (exoPlayer != null) {
                notificationManager.reset();
                exoPlayer.stop();
                // Cancels the next scheduled cache refresh. The self-reposting loop restarts at
                // the next prepare.
                mainHandler.removeCallbacks(cachedValuesUpdateTask);

                // The cached values are reset so getters report fresh defaults (-1 or 0) until a
                // new player is built.
                stats = new Statistics();

                playerCurrentPosition = 0;
                playerVideoDuration = 0;

                audioTrackCount = 0;
                audioTracksInfo.clear();
                activeAudioTrack = -1;

                closedCaptionsTrackCount = 0;
                closedCaptionsTracksInfo.clear();
                activeClosedCaptionsTrack = -1;

                // The next prepare plays clear content unless _setDRMConfiguration runs again.
                drmSessionManager = null;
            }

            // Unregistering is skipped when the receiver was never registered.
            headphoneJackHandler.unregister();
            audioManagerListener.removePauseOnFocusLostPlayer(exoPlayer);

            if (CYIActivity.getCurrentActivity() != null) {
                CYIActivity.getCurrentActivity().removeLifecycleListener(lifecycleListener);
                lifecycleListener.setPlayer(null);
            }
            // Views are released even when no player was ever built.
            releaseSurface();

            // Counting down last means _stop returns only after every step above has finished.
            mainThreadFinished.countDown();
        }
    }

    // Stops the current ExoPlayer and detaches the surface on the main thread, waiting until that is done.
    public void _stop()
    {
        // One count, released by MainThreadCleanup. Called on the main thread itself, await would
        // block the very thread the posted cleanup needs.
        CountDownLatch mainThreadFinished = new CountDownLatch(1);
        MainThreadCleanup mainThreadCleanup = new MainThreadCleanup(mainThreadFinished);

        // Runs on the calling thread before the main-thread cleanup is posted.
        notificationManager.cleanUpMediaSession();

        mainHandler.post(mainThreadCleanup);

        try {
            // If the wait is interrupted, the error is logged and _stop returns while the cleanup
            // may still be pending.
            mainThreadFinished.await();
        }
        catch (InterruptedException ex) {
            Log.e(LOG_TAG, "InterruptedException: " + ex.getMessage());
        }
    }

    /**
     * After this, queued engine callbacks see zero and skip their native calls.
     */
    public void _cleanupNativePointer(){
        nativePointer = 0;
    }

    /**
     * Releases the current player after detaching its listeners. It runs at once on the main
     * thread; otherwise it is posted, so the player may still be alive when this returns.
     */
    public void _cleanup() {
        Runnable destroy = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer != null) {
                    exoPlayer.removeListener(exoPlayerEventListener);
                    exoPlayerEventListener.setPlayer(null);
                    exoPlayer.removeVideoListener(videoListener);

                    notificationManager.reset();
                    // The exoPlayer field keeps referring to the released player until the next
                    // createAndInitializeExoplayer replaces it.
                    exoPlayer.release();
                }
            }
        };

        // Run immediately when already on the main thread, otherwise post it to the main thread
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            destroy.run();
        } else {
            mainHandler.post(destroy);
        }
    }

    /**
     * The limit is stored for later players and, when a track selector exists, applied to it at
     * once.
     */
    public void _setMaxBitrate(long maxBitrate){
        // Clamps the long to the int range, e.g. 5000000000 becomes 2147483647. Smaller values
        // pass through unchanged.
        this.maxBitrate = (int) Math.min(maxBitrate, Integer.MAX_VALUE);
        if (trackSelector != null) {
            trackSelector.setParameters(trackSelector.getParameters().buildUpon()
                    .setMaxVideoBitrate(this.maxBitrate).build());
        }
    }

    /**
     * Checks a requested buffer length and stores it for the next prepare. It is rejected with a
     * warning when min exceeds max, e.g. 20000 and 10000, or when min is below the library's
     * buffer needed to start or to resume after rebuffering.
     */
    public void _setBufferLength(BufferLength bufferLength)
    {
        if (bufferLength.nMin > bufferLength.nMax) {
            Log.w(LOG_TAG, "Min buffer length cannot be longer than max buffer length. Buffer length will not be set.");
            return;
        }
        else if (bufferLength.nMin < DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS) {
            Log.w(LOG_TAG, "Min buffer length cannot be less than than the default buffer for playback value, " +
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS + " ms. Buffer length will not be set.");
            return;
        }
        else if (bufferLength.nMin < DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS) {
            Log.w(LOG_TAG, "Min buffer length cannot be less than than the default buffer for playback after rebuffer value, " +
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS + " ms. Buffer length will not be set.");
            return;
        }

        // The lock matches createAndInitializeExoplayer, which reads and snapshots this field
        // under it.
        synchronized (bufferLengthLocker) {
            this.bufferLength = bufferLength;
        }
    }

    /**
     * Returns the lengths the current player was built with, which can differ from the last value
     * passed to _setBufferLength.
     */
    public BufferLength _getBufferLength()
    {
        return currentSessionBufferLength;
    }

    /**
     * Takes effect in the lifecycle listener and at the next ready state. Turning it off resets
     * the notification manager at once.
     */
    public void _enableBackgroundPlayback(boolean enable)
    {
        enableBackgroundPlayback = enable;

        if (enable) {
            notificationManager.enableBackgroundPlayback(this);
        }else{
            notificationManager.reset();
        }
    }

    /**
     * Returns whether the crypto scheme is actually usable on this device
     */
    private static boolean isCryptoSchemeReallySupported(UUID uuid) {
        // Only PlayReady needs the extra device check. The feature lookup runs once and is cached
        // in a static. With no activity the cached result is false, which reports the scheme as
        // usable.
        if (uuid == C.PLAYREADY_UUID) {
            if (isAmazonDRMTearDownRequired == null) {
                CYIActivity activity = CYIActivity.getCurrentActivity();
                isAmazonDRMTearDownRequired = (activity != null && activity.getPackageManager().hasSystemFeature("amazon.software.drm_teardown"));
            }
            // If this device has drm teardown support, then the drm can only be used sparingly and
            // should not be created ahead of time.
            return !isAmazonDRMTearDownRequired;
        }
        return true;
    }

    /**
     * Checks whether the device supports playing DRM-protected videos
     * @return whether the device supports playing DRM-protected videos
     */
    public boolean _supportsDRMScheme(int drmSchemeIndex){
        // An invalid index throws ArrayIndexOutOfBoundsException.
        DRMScheme drmScheme = drmSchemeValues[drmSchemeIndex];
        UUID uuid = DRMSchemeToUUID(drmScheme);

        // Evaluated left to right, so a null UUID, as for DRM_FAIRPLAY or DRM_NONE, gives false
        // without querying MediaDrm.
        return (uuid != null) && MediaDrm.isCryptoSchemeSupported(uuid) && isCryptoSchemeReallySupported(uuid);
    }

    /**
     * Title, subtitle and large icon URL are handed straight to the notification manager.
     */
    public void _setMetadata(String title, String subtitle, String largeIconUrl){
        notificationManager.setMetadata(title, subtitle, largeIconUrl);
    }

    public void _setRewindIncrementMs(long rewindIncrementMs){
        notificationManager.setRewindIncrementMs(rewindIncrementMs);
    }

    public void _setFastForwardIncrementMs(long fastForwardIncrementMs){
        notificationManager.setFastForwardIncrementMs(fastForwardIncrementMs);
    }

    public void _setNotificationColor(int colorARGB){
        notificationManager.setNotificationColor(colorARGB);
    }

    /**
     * Stores the flag only. Nothing is paused until the next becoming-noisy broadcast.
     */
    public void _enablePauseOnHeadphonesUnplugged(boolean enable){
        pauseOnHeadphonesUnplugged = enable;
    }

    /**
     * Implemented by the native peer. The first argument is always the nativePointer of the
     * instance reporting the event.
     */
    native void nativeOnPlayerStateChanged(long nativePointer, boolean isPlaying, int playbackState);
    native void nativeOnVideoBitrateChanged(long nativePointer, float videoBitrateKbps, float totalBitrateKbps);
    native void nativeOnAudioBitrateChanged(long nativePointer, float audioBitrateKbps, float totalBitrateKbps);
    native void nativeOnTotalBitrateChanged(long nativePointer, float totalBitrateKbps);
    native void nativeOnVideoSizeChanged(long nativePointer, int width, int height);
    native void nativeOnTimedMetadataUpdate(long nativePointer, TimedMetadata metaData);
    native void nativeOnPlayerError(long nativePointer, String errorMessage);
    native void nativeSetUserAgent(long nativePointer, String userAgent);
    /**
     * Sends a license request to native code, with headers as two parallel arrays. The answer
     * comes back through _customLicenseRequestResponse.
     */
    native void nativeCustomLicenseRequest(long nativePointer, String url, byte[] data, Object[] headers, Object[] values);

    /**
     * Passes the native license answer to the current DRM callback. It is ignored when DRM is not
     * configured or after a stop.
     */
    public void _customLicenseRequestResponse(boolean success, byte[] response){
        if(drmCallback != null){
            drmCallback.customLicenseRequestResponse(success, response);
        }
    }

    /**
     * Start of the current window in ms from the start of its first period. -1 without a player or
     * with an empty timeline.
     */
    public long _getWindowStart() {
        if(exoPlayer != null) {
            Timeline currentTimeline = exoPlayer.getCurrentTimeline();
            if (currentTimeline.isEmpty()) {
                return -1;
            }
            Timeline.Window currentWindow = new Timeline.Window();
            int currentWindowIndex = exoPlayer.getCurrentWindowIndex();
            currentTimeline.getWindow(currentWindowIndex, currentWindow);

            return currentWindow.getPositionInFirstPeriodMs();
        }
        return -1;
    }

    /**
     * End of the current window in ms from the start of its first period: the window start plus
     * its duration, e.g. 600000 + 120000 = 720000. -1 without a player or with an empty timeline.
     */
    public long _getWindowEnd() {
        if(exoPlayer != null) {
            Timeline currentTimeline = exoPlayer.getCurrentTimeline();
            if (currentTimeline.isEmpty()) {
                return -1;
            }
            Timeline.Window currentWindow = new Timeline.Window();
            int currentWindowIndex = exoPlayer.getCurrentWindowIndex();
            currentTimeline.getWindow(currentWindowIndex, currentWindow);

            return currentWindow.getPositionInFirstPeriodMs() + currentWindow.getDurationMs();
        }
        return -1;
    }

    /**
     * Both media playback control methods pass straight through to the notification manager.
     */
    public boolean _isMediaPlaybackControlEnabled()
    {
        return notificationManager.isMediaPlaybackControlEnabled();
    }

    public void _enableMediaPlaybackControl(boolean enable)
    {
        notificationManager.enableMediaPlaybackControl(enable);
    }

    /**
     * DefaultDataSourceFactory handles local files, assets and content URIs, and passes HTTP(S) to
     * the factory below. The listener receives transfer events, which feed the bandwidth meter
     * when one is passed.
     */
    private DataSource.Factory buildDataSourceFactory(TransferListener listener) {
        return new DefaultDataSourceFactory(CYIActivity.getCurrentActivity(), listener,
                buildHttpDataSourceFactory(listener));
    }

    /**
     * Uses the user agent current at build time.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener listener) {
        return new DefaultHttpDataSourceFactory(userAgent, listener);
    }

    /**
     * Creates asset readers for the rewritten assets URIs of local files.
     */
    private DataSource.Factory buildAssetsDataSourceFactory() {
        return new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return new AssetDataSource(CYIActivity.getCurrentActivity());
            }
        };
    }

    /**
     * Called by the DRM callback. The map's keys and values become two arrays that native code
     * pairs by index.
     */
    public void customLicenseRequest(String url, byte[] data, Map<String, String> headers)
    {
        nativeCustomLicenseRequest(nativePointer, url, data, headers.keySet().toArray(), headers.values().toArray());
    }

    /**
     * Builds a new player on the UI thread: releases the old one, sets up track selection and
     * buffering, attaches listeners and the surface, chooses a media source by video type and
     * prepares it. It then reports a preparing state to native code and starts the cache task.
     */
    public void createAndInitializeExoplayer(String url, int videoTypeInt)
    {
        // The type index must be a valid ordinal, otherwise ArrayIndexOutOfBoundsException is
        // thrown.
        final VideoType videoType = videoTypeValues[videoTypeInt];
        // The previous player is released first. Called on the UI thread, _cleanup runs
        // synchronously here.
        _cleanup();
        // Clears the track choices CYIExoPlayerUtils kept for the previous player.
        CYIExoPlayerUtils.resetCurrentlySelectedTrackList();

        CYIRenderersFactory renderersFactory = new CYIRenderersFactory(CYIActivity.getCurrentActivity());

        // Adaptive selection uses the shared bandwidth meter to choose video quality.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // Applies the stored max bitrate to the new selector, since selectors are not reused
        // across players.
        _setMaxBitrate(maxBitrate);

        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        synchronized (bufferLengthLocker){ // Make the ExoPlayer use the current buffer length only
            loadControlBuilder.setBufferDurationsMs(bufferLength.nMin, bufferLength.nMax,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);

            // Records exactly the lengths this player uses, for _getBufferLength and the
            // statistics.
            currentSessionBufferLength = bufferLength;
        }
        DefaultLoadControl loadControl = loadControlBuilder.createDefaultLoadControl();

        // Built with the application context, so the player does not hold a reference to the
        // activity.
        exoPlayer = ExoPlayerFactory.newSimpleInstance(CYIActivity.getCurrentActivity().getApplicationContext(), renderersFactory, trackSelector, loadControl);

        // Adding event listeners
        exoPlayerEventListener = new CYIExoPlayerListener();
        exoPlayerEventListener.setPlayer(this);
        videoListener = new CYIExoPlayerVideoListener();
        metadataOutputListener = new CYIExoPlayerMetadataOutputListener();

        exoPlayer.addListener(exoPlayerEventListener);
        exoPlayer.addVideoListener(videoListener);
        // Attaches the surface created just before in _prepareVideo or onActivityStarted.
        exoPlayer.setVideoSurfaceView(surface);
        exoPlayer.addTextOutput(this);
        exoPlayer.addMetadataOutput(metadataOutputListener);

        // Zero or negative means the player's default start position. The seek survives prepare
        // because prepare is called with resetPosition false.
        if (initialStartTimeMs > 0) {
            exoPlayer.seekTo(initialStartTimeMs);
        }

        if (enableBackgroundPlayback) {
            notificationManager.enableBackgroundPlayback(this);
        }

        // The factory is reused across players. The bandwidth meter as transfer listener lets
        // media downloads update its estimates.
        if(mediaDataSourceFactory == null) {
            mediaDataSourceFactory = buildDataSourceFactory(bandwidthMeter);
        }

        MediaSourceFactory mediaSourceFactory;
        Uri uri;

        // Only HLS and DASH get the DRM session manager. SMOOTH_STREAMING and OTHER both fall to
        // the progressive extractor branch.
        switch (videoType) {
            case HLS:
                {
                    HlsMediaSource.Factory factory = new HlsMediaSource.Factory(mediaDataSourceFactory);
                    mediaSourceFactory = factory;
                    if (drmSessionManager != null) {
                        factory.setDrmSessionManager(drmSessionManager);
                    }
                    uri = Uri.parse(url);
                }
                break;
            case DASH:
                {
                    // DASH segments go through the shared factory, while the manifest uses a
                    // separate factory with no transfer listener.
                    DashMediaSource.Factory factory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(null));
                    mediaSourceFactory = factory;
                    if (drmSessionManager != null) {
                        factory.setDrmSessionManager(drmSessionManager);
                    }
                    uri = Uri.parse(url);
                }
                break;
            default:
                String assetsPrefix = "file://" + CYIActivity.getCurrentActivity().getApplicationContext().getFilesDir().toString() + "/assets";
                if (url.startsWith(assetsPrefix)) {
                    url = "assets://" + url.substring(assetsPrefix.length());
                    uri = Uri.parse(url);

                    mediaSourceFactory = new ExtractorMediaSource.Factory(buildAssetsDataSourceFactory());
                } else {
                    uri = Uri.parse(url);
                    mediaSourceFactory = new ExtractorMediaSource.Factory(mediaDataSourceFactory);
                }
                break;
        }
        // Prepare the player with the media source.
        final MediaSource mediaSource = mediaSourceFactory.createMediaSource(uri);
        // Media source events are delivered on the main thread.
        mediaSource.addEventListener(mainHandler, new CYIExoPlayerMediaSourceEventListener());
        // resetPosition false keeps the initialStartTimeMs seek made above, and resetState true
        // drops state from any earlier source.
        exoPlayer.prepare(mediaSource, false, true);

        // Set after prepare. It stays true until the first onPlayerStateChanged, and a stop in
        // between triggers a rebuild on start.
        inPreparePlayerState = true;
        CYITextureView.postToEngineQueue(new Runnable() {
            @Override
            public void run() {
                // A fixed state code is posted right after prepare, before any real state callback
                // arrives.
                if(nativePointer != 0) { nativeOnPlayerStateChanged(nativePointer, true, 5); }
            }
        });

        // Created once per instance. After MainThreadCleanup cancels it, the same runnable is
        // reused here.
        if(cachedValuesUpdateTask == null) {

            cachedValuesUpdateTask = new Runnable() {
                @Override
                public void run() {

                    updatePlayerCurrentPosition();
                    updatePlayerStatistics();
                    updatePlayerDuration();
                    updateActiveTracks();

                    mainHandler.postDelayed(cachedValuesUpdateTask, CACHE_UPDATE_INTERVAL_MS);
                }
            };
        }
        // Refreshes the cache at once, then keeps rescheduling itself every
        // CACHE_UPDATE_INTERVAL_MS until MainThreadCleanup cancels it.
        cachedValuesUpdateTask.run();
    }

    /**
     * Copies format, frame rate and buffer data from the player into stats. Nothing changes until
     * a video format exists, so audio-only playback keeps the previous values.
     */
    private void updatePlayerStatistics(){

        if(exoPlayer != null) {

            Format videoFormat = exoPlayer.getVideoFormat();
            Format audioFormat = exoPlayer.getAudioFormat();

            if (videoFormat != null) {

                // Dynamic windows, such as live streams, mark the statistics as live.
                stats.bIsLive = exoPlayer.isCurrentWindowDynamic();

                // The video bitrate (or -1 when unknown) resets the total. The audio bitrate is
                // then added, so the total is video plus audio. For example, 3000 + 128 = 3128 kbps.
                if (videoFormat.bitrate > 0){
                    stats.fVideoBitrateKbps =  videoFormat.bitrate * 0.001f;
                    stats.fTotalBitrateKbps = stats.fVideoBitrateKbps;
                }
                else{
                    stats.fVideoBitrateKbps = -1;
                    stats.fTotalBitrateKbps = -1;
                }

                if (audioFormat != null && audioFormat.bitrate > 0){
                    stats.fAudioBitrateKbps =  audioFormat.bitrate * 0.001f;
                    if(stats.fTotalBitrateKbps > 0) {
                        stats.fTotalBitrateKbps += stats.fAudioBitrateKbps;
                    }
                    else{
                        stats.fTotalBitrateKbps = stats.fAudioBitrateKbps;
                    }
                }
                else{
                    stats.fAudioBitrateKbps = -1;
                }

                // Reports the minimum buffer of the session snapshot, not the last requested
                // value.
                stats.fMinimumBufferLengthMs = currentSessionBufferLength.nMin;

                // Rendered rate comes from updateFPS; encoded rate is the frame rate declared by
                // the stream's format.
                stats.fRenderedFramesPerSecond = currentFPS;
                stats.fEncodedFramesPerSecond = videoFormat.frameRate;

                // If the buffered position is -1, the previous buffer length is kept.
                long bufferedPosition = exoPlayer.getBufferedPosition();
                if(bufferedPosition != -1) {

                    // Buffer ahead of the playhead, e.g. buffered 42000 minus position 30000 gives
                    // 12000 ms. Negative results are clamped to 0.
                    float bufferAmount = bufferedPosition - exoPlayer.getCurrentPosition();
                    stats.fBufferLengthMs = bufferAmount > 0 ? bufferAmount : 0;
                }
            }
        }
    }

    /**
     * Position in ms of the current window.
     */
    private void updatePlayerCurrentPosition(){

        if(exoPlayer != null){
            playerCurrentPosition = exoPlayer.getCurrentPosition();
        }
    }

    /**
     * Duration in ms. The player returns C.TIME_UNSET while it is unknown.
     */
    private void updatePlayerDuration(){

        if(exoPlayer != null){
            playerVideoDuration = exoPlayer.getDuration();
        }
    }

    /**
     * Indices as CYIExoPlayerUtils counts them for the current selection. This runs from
     * onTracksChanged and from every cache refresh.
     */
    private void updateActiveTracks(){

        activeAudioTrack = CYIExoPlayerUtils.getActiveTrack(exoPlayer, trackSelector, C.TRACK_TYPE_AUDIO );
        activeClosedCaptionsTrack  = CYIExoPlayerUtils.getActiveTrack(exoPlayer, trackSelector, C.TRACK_TYPE_TEXT);
    }

    public String _getVersion() {
        return "2.11.1";
    }

    /**
     * Tracks audio focus for all players. Players that asked to play during a delayed request are
     * started when focus is gained. Players registered through _playVideo are paused when focus is
     * lost. Other focus changes, such as transient loss, are not handled by the switch.
     */
    private static class CYIAudioManagerListener implements AudioManager.OnAudioFocusChangeListener{
        private enum AUDIO_FOCUS_STATE {
            NO_FOCUS,
            REQUESTING_FOCUS,
            HAS_FOCUS
        }

        /**
         * Players paused on focus loss. They stay in the list after a loss, so a later loss pauses
         * them again.
         */
        private List<SimpleExoPlayer> pauseOnFocusLostPlayers = new ArrayList<>();
        /**
         * Players waiting for a delayed focus grant. Every gain or loss empties the list.
         */
        private List<SimpleExoPlayer> playWhenReadyPlayers = new ArrayList<>();

        /**
         * Starts at NO_FOCUS. Only gain, loss and the result of a focus request change it.
         */
        private CYIAudioManagerListener.AUDIO_FOCUS_STATE audioFocusState = CYIAudioManagerListener.AUDIO_FOCUS_STATE.NO_FOCUS;
        private AudioManager audioManager;

        /**
         * The AudioManager comes from the activity that exists when the static listener is first
         * built.
         */
        CYIAudioManagerListener(){

            CYIActivity activity = CYIActivity.getCurrentActivity();
            if(activity != null)
                audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Starts every queued player, then empties the queue so each starts once per
                // grant.
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocusState = CYIAudioManagerListener.AUDIO_FOCUS_STATE.HAS_FOCUS;

                    synchronized(playWhenReadyPlayers){
                        for(SimpleExoPlayer player : playWhenReadyPlayers){
                            player.setPlayWhenReady(true);
                        }
                        playWhenReadyPlayers.clear();
                    }
                    break;

                // Clears the queue before pausing, so a gain arriving later does not restart
                // players whose start was cancelled.
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioFocusState = CYIAudioManagerListener.AUDIO_FOCUS_STATE.NO_FOCUS;

                    synchronized(playWhenReadyPlayers){
                        playWhenReadyPlayers.clear();
                    }

                    // Registered players are only paused here, not removed. pauseVideo or
                    // MainThreadCleanup removes them.
                    synchronized (pauseOnFocusLostPlayers){
                        for(SimpleExoPlayer player : pauseOnFocusLostPlayers){
                            player.setPlayWhenReady(false);
                        }
                    }
                    break;
            }
        }

        /**
         * Starts the player once focus allows it. In NO_FOCUS it requests music-stream focus; a
         * granted request plays at once, and a failed one returns without playing.
         */
        void requestAudioFocusAndPlay(SimpleExoPlayer player){
            switch (audioFocusState){
                case NO_FOCUS:
                    // Passes the shared static listener, so focus changes update the same state
                    // every instance reads.
                    int result = audioManager.requestAudioFocus(audioManagerListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);

                    switch (result){
                        case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                            return;
                        case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                            audioFocusState = CYIAudioManagerListener.AUDIO_FOCUS_STATE.HAS_FOCUS;
                            player.setPlayWhenReady(true);
                            return;
                        case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                            audioFocusState = CYIAudioManagerListener.AUDIO_FOCUS_STATE.REQUESTING_FOCUS;
                            synchronized (playWhenReadyPlayers){
                                playWhenReadyPlayers.add(player);
                            }
                        default:
                            break;
                    }

                // A failed or granted request returns early. A delayed one falls through to here
                // and queues the player a second time.
                case REQUESTING_FOCUS:
                    synchronized (playWhenReadyPlayers){
                        playWhenReadyPlayers.add(player);
                    }
                // Reached from a delayed request and REQUESTING_FOCUS too, so playback starts
                // before focus is granted.
                case HAS_FOCUS:
                    player.setPlayWhenReady(true);
                    return;
            }
        }

        /**
         * Adds the player only if it is not already in the list, so repeated _playVideo calls keep
         * one entry per player.
         */
        void addPauseOnFocusLostPlayer(SimpleExoPlayer player){
            synchronized (pauseOnFocusLostPlayers){
                if(!pauseOnFocusLostPlayers.contains(player)){
                    pauseOnFocusLostPlayers.add(player);
                }
            }
        }

        /**
         * Removing a player that is not in the list leaves it unchanged.
         */
        void removePauseOnFocusLostPlayer(SimpleExoPlayer player){
            synchronized (pauseOnFocusLostPlayers){
                pauseOnFocusLostPlayers.remove(player);
            }
        }
    }

    /**
     * Receiver for the becoming-noisy broadcast, registered on the application context.
     * mRegistered guards unregister, which fails for a receiver that is not registered.
     */
    private class HeadphoneJackHandler extends BroadcastReceiver {

        private boolean mRegistered;

        /**
         * Registers only when an activity exists to supply the context. Otherwise mRegistered
         * stays false.
         */
        public void register() {
            CYIActivity activity = CYIActivity.getCurrentActivity();
            if (activity != null) {
                activity.getApplicationContext().registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                mRegistered = true;
            }
        }

        /**
         * If no activity exists, the receiver stays registered and mRegistered stays true.
         */
        public void unregister() {
            if (mRegistered) {
                CYIActivity activity = CYIActivity.getCurrentActivity();
                if (activity != null) {
                    activity.getApplicationContext().unregisterReceiver(this);
                    mRegistered = false;
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Pauses only when the option is on, a player exists and playback is ready. The pause
            // is posted to the main thread, as pauseVideo requires.
            if (pauseOnHeadphonesUnplugged && exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pauseVideo();
                    }
                });
            }
        }
    }
}
