/*
 * Hosts a native engine inside an Android activity. It loads the native library named in the
 * manifest metadata and builds a FrameLayout holding a platform-views layer, a hidden edit text
 * and a TextureView. It forwards lifecycle, surface, memory, URL, back, dream and orientation
 * events to native methods, mostly by handing runnables to CYITextureView's engine queue. A static
 * StateHolder outlives single activity instances: onCreate registers each activity as an owner,
 * onDestroy unregisters it, and the last unregister stops the shared render thread. A
 * Choreographer callback posted in onStart and removed in onStop or onDestroy queues one engine
 * update per frame. Keyboard, selection-menu and system-bar requests from the engine are moved
 * onto the UI thread.
 */
package tv.milevex.youiengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import tv.milevex.youiengine.platform.CYIAndroidProxyView;
import tv.milevex.youiengine.platform.CYIClosedCaptionsStatusBridge;

/**
 * Implements the SurfaceTexture listener so the engine's Surface follows the TextureView's
 * texture. Implements the frame callback so each display frame can queue an engine update.
 */
public class CYIActivity extends Activity implements TextureView.SurfaceTextureListener, Choreographer.FrameCallback {
    private static final String LOG_TAG = "CYIActivity";
    /**
     * Metadata key read in onCreate from this activity's manifest entry. Its string value is the
     * name passed to System.loadLibrary.
     */
    public static final String META_DATA_LIB_NAME = "tv.milevex.lib_name";

    // Delay before the navigation bar is hidden again on pre-KitKat devices.
    private static final long NAV_BAR_LEGACY_AUTO_HIDE_MS = 3000;

    /**
     * Set by every onCreate. onDestroy clears it only if it still points at the activity being
     * destroyed, so getCurrentActivity returns the latest created instance or null.
     */
    private static CYIActivity mCurrentActivity;

    /**
     * You.i Engine state holder class.
     */
    public static class StateHolder {
        /**
         * Objects keeping the shared state alive. Because it is a set, registering the same owner
         * twice counts once, and a single unregister removes it.
         */
        private Set<Object> mOwners;

        /**
         * Both flags persist across activity instances and start false, so a first start hides
         * both bars. They are written only inside the UI-thread runnables of
         * setStatusBarVisibility and setNavigationBarVisibility, and onStart reapplies them.
         */
        private boolean mStatusBarVisible;
        private boolean mNavigationBarVisible;

        /**
         * Render thread shared by every activity using this state. It is created in the first
         * onStart that finds none and dropped in tryDestroy.
         */
        private CYITextureView.CYISurfaceThread mYouiEngineViewThread;
        /**
         * Created in onCreate if absent and reused by later activities. onDestroy detaches it from
         * the old main layout when the state survives, so the next onCreate can add it again.
         */
        private FrameLayout mPlatformViewsLayout;

        /**
         * Notified in onStart (started) and onStop (stopped) of whichever activity holds this
         * state.
         */
        private Set<LifecycleListener> mLifecycleListeners;

        /**
         * Creates a new State Holder.
         */
        public StateHolder() {
            mOwners = new HashSet<>();
            mLifecycleListeners = new HashSet<>();
        }

        /**
         * Marks an object as a state owner.  You.i Engine will maintain the constructor of new State Holder objects
         * until all registered state owners have requested destruction.
         * @param owner Object that will own the state object.
         */
        public void registerStateOwner(Object owner) {
            // A null owner is ignored, so it can never keep the state alive.
            if (owner != null) {
                mOwners.add(owner);
            }
        }

        /**
         * Unmarks an object as a state owner.  You.i Engine will maintain the deconstruction of new State Holder objects
         * until all registered state owners have requested destruction.
         * @param owner Object that no longer owns the state object.
         * @return true if state object has been deleted.
         */
        public boolean unregisterStateOwner(Object owner) {
            // A null owner returns false without attempting destruction.
            if (owner != null) {
                mOwners.remove(owner);
                return tryDestroy();
            }
            return false;
        }

        /**
         * Works on the static mGlobalState rather than on this instance. With no owners left, it
         * resumes the engine queue, stops the render thread, marks its surface not ready, drops
         * the shared references and nulls the static state. It returns true only when the state is
         * now gone. Example: activities A and B registered; unregistering A leaves one owner and
         * returns false; unregistering B empties the set and returns true.
         */
        private boolean tryDestroy() {
            if (mOwners.size() == 0) {
                CYITextureView.resume();
                mGlobalState.mYouiEngineViewThread.setRunning(false);
                mGlobalState.mYouiEngineViewThread.setSurfaceReady(false);

                mGlobalState.mPlatformViewsLayout = null;
                mGlobalState.mYouiEngineViewThread = null;

                mGlobalState = null;
            }
            return mGlobalState == null;
        }
    }

    // TODO terrible because of mGlobalState being static. Programmer error would result in terrible effects with multiple activities.
    private static StateHolder mGlobalState;

    /**
     *
     * @return The currently running CYIActivity, if one exists.
     */
    public static CYIActivity getCurrentActivity() {
        // Null before the first onCreate and after the current activity is destroyed.
        return mCurrentActivity;
    }

    /**
     *
     * @return The currently running StateHolder, if one exists.
     */
    public static StateHolder getGlobalState() {
        // Null until an onCreate creates it and again after the last owner unregisters.
        // addLifecycleListener, removeLifecycleListener, addPlatformView and removePlatformView
        // check it for null; the lifecycle callbacks use it directly, relying on onCreate having
        // set it.
        return mGlobalState;
    }

    /**
     * Runs on the UI thread once per display frame while the callback is posted (from onStart
     * until onStop or onDestroy).
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        // Reads the field once so the null check and the queue-size call use the same view.
        final CYITextureView youiEngineView = mYouiEngineView;
        // Throttles the engine. A new update is queued only while fewer than 3 items are pending.
        // For example, with 3 items still waiting, this frame adds nothing instead of piling up
        // more work.
        if (youiEngineView != null && youiEngineView.getQueueSize() < 3) {
            CYITextureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    updatePlatformViews();
                    // Runs on the engine thread: first refreshes the bounds of the platform views,
                    // then updates and draws the native scene.
                    nativeUpdate(true);
                }
            });
        }
        // Choreographer callbacks fire once, so the callback is re-posted every frame to keep the
        // loop running.
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Adds a listener to be used alongside the CYIActivity's life cycle events.
     *
     * This is especially useful as the CYIActivity is bound to its StateHolder, which will not always be created with
     * the CYIActivity.
     * @param listener Listener to be added.
     */
    public void addLifecycleListener(LifecycleListener listener) {
        // With no global state, the listener is silently dropped rather than stored.
        if (mGlobalState != null) {
            mGlobalState.mLifecycleListeners.add(listener);
        }
    }

    /**
     * Removes a listener to be used alongside the CYIActivity's life cycle events.
     * @param listener Listener to be removed.
     */
    public void removeLifecycleListener(LifecycleListener listener) {
        if (mGlobalState != null) {
            mGlobalState.mLifecycleListeners.remove(listener);
        }
    }

    /**
     * onActivityStarted is called from onStart after the shared render thread is attached to the
     * view. onActivityStopped is called at the start of onStop, before the engine queue is paused.
     */
    public interface LifecycleListener {
        /**
         * Interface for listening for Activity lifecycle events
         */
        void onActivityStarted(CYIActivity activity);
        void onActivityStopped(CYIActivity activity);
    }

    /**
     * Called by CYIDreamBroadcastReceiver to notify You.i Engine of a broadcast event.
     */
    public void onDreamStarted() {
        // Runs whenever the dream receiver registered in onCreate reports a dream start.
        Log.i(LOG_TAG, "Device started dreaming.");
        nativeOnDreamStarted();
    }

    /**
     * Called by CYIDreamBroadcastReceiver to notify You.i Engine of a broadcast event.
     */
    public void onDreamStopped() {
        // Counterpart of onDreamStarted; forwards the stop directly to native code.
        Log.i(LOG_TAG, "Device stopped dreaming.");
        nativeOnDreamStopped();
    }

    /**
     * Called from onCreate after the native library load. It throws if called off the main thread
     * because the bridges it initialises are set up against this activity on that thread.
     */
    protected void initPlatformBridges() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("CYIActivity.initPlatformBridges must be called from the Android UIThread.");
        }

        CYIClosedCaptionsStatusBridge.init(this);
    }

    /**
     * Setup order matters. The state is created and registered first, then the library is loaded,
     * then bridges are initialised. The window feature is requested before any content is set, the
     * layouts are built, and native creation is queued. super.onCreate runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "You.i Engine's activity created");

        // Kept for onStart, which checks touch exploration to decide on the D-pad accessibility
        // views.
        mAccessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        // The first activity creates the shared state; later ones join the existing one, and each
        // registers as an owner.
        if (mGlobalState == null) {
            mGlobalState = new StateHolder();
        }
        mGlobalState.registerStateOwner(this);
        mCurrentActivity = this;

        // Stays empty when the manifest entry has no metadata bundle or no value for the key.
        String lib_name = "";
        try {
            // Failure to find this activity's own component info is turned into a
            // RuntimeException, which stops creation.
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            if (activityInfo.metaData != null) {
                String tempLibName = activityInfo.metaData.getString(META_DATA_LIB_NAME);
                if (tempLibName != null) {
                    lib_name = tempLibName;
                }
            }

            // Each missing configChanges flag only logs a warning and startup continues. Without
            // the flag, Android recreates the activity on that change instead of calling
            // onConfigurationChanged.
            int configChanges = activityInfo.configChanges;
            if ((configChanges & ActivityInfo.CONFIG_ORIENTATION) != ActivityInfo.CONFIG_ORIENTATION) {
                Log.w(LOG_TAG, "Activity not configured to handle orientation changes, add 'orientation' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }
            if ((configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) != ActivityInfo.CONFIG_SCREEN_SIZE) {
                Log.w(LOG_TAG, "Activity not configured to handle screen size changes, add 'screenSize' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }
            if ((configChanges & ActivityInfo.CONFIG_SCREEN_LAYOUT) != ActivityInfo.CONFIG_SCREEN_LAYOUT) {
                Log.w(LOG_TAG, "Activity not configured to handle screen layout changes, add 'screenLayout' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }
            if ((configChanges & ActivityInfo.CONFIG_KEYBOARD) != ActivityInfo.CONFIG_KEYBOARD) {
                Log.w(LOG_TAG, "Activity not configured to handle keyboard type changes, add 'keyboard' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }
            if ((configChanges & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != ActivityInfo.CONFIG_KEYBOARD_HIDDEN) {
                Log.w(LOG_TAG, "Activity not configured to handle keyboard availability changes, add 'keyboardHidden' to 'android:configChanges' in the activity tag corresponding to CYIActivity in AndroidManifest.xml.");
            }

            // A missing storage permission is only logged; nothing is blocked here.
            if (checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                Log.w(LOG_TAG, "WRITE_EXTERNAL_STORAGE permission is not present but is required to read or write to CYIApp::GetExternalPath(). Please update the manifest file if this is required.");
            }
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("Error getting activity information for the You.i Engine application", ex);
        }
        // Times the load in nanoseconds and logs the duration even when nothing was loaded because
        // the name was empty.
        long startTime = System.nanoTime();
        if (lib_name.length() != 0) {
            System.loadLibrary(lib_name);
        } else {
            // Loading an empty library name would always fail, so only report it.
            Log.e(LOG_TAG, "Library " + lib_name + " not found; check the manifest file");
        }
        long endTime = System.nanoTime();
        CYIAppUtilities.EasyLogLibraryLoadTime(endTime - startTime);

        // Opens the outer timing block; it is closed by the last line of onCreate. The inner
        // "Processing Engine Queue" block opens and closes inside it.
        CYIAppUtilities.EasyBlockBegin("Initializing Android Framework");
        initPlatformBridges();

        // Android requires window features to be requested before content is set, so this must
        // precede the setContentView call below.
        getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        // This way the CYITextureView will fill the entire screen (notch included).
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Lets the window extend past the normal screen limits, together with the in-screen layout
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // The main layout is built once per activity instance; its black background shows wherever
        // nothing draws.
        if (mMainLayout == null) {
            mMainLayout = new FrameLayout(this);
            setContentView(mMainLayout);
            mMainLayout.setBackgroundColor(Color.BLACK);
        }

        // The shared platform-views layer survives across activities, so it is only created when
        // the state is new.
        if (mGlobalState.mPlatformViewsLayout == null) {
            mGlobalState.mPlatformViewsLayout = new FrameLayout(this);
        }

        // Inserted at index 0 so it sits below the edit text and texture view that onStart adds
        // later. If it is already a child of this layout, it is not added twice.
        int viewIndex = mMainLayout.indexOfChild(mGlobalState.mPlatformViewsLayout);
        if (viewIndex < 0) {
            mMainLayout.addView(mGlobalState.mPlatformViewsLayout, 0);
        }

        CYIAppUtilities.EasyBlockBegin("Processing Engine Queue");
        // Native creation receives the asset manager, internal and external files paths, SDK level
        // and version name. A false result shows a non-cancelable dialog whose OK button finishes
        // the activity.
        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                if (false == nativeOnCreate(getAssets(), getFilesDir().toString(), getExternalFilesDir(null).toString(), Build.VERSION.SDK_INT, CYIAppUtilities.getVersionName(CYIActivity.this))) {
                    displayErrorAlertDialog("Error loading", "You.i Engine failed to load. Check device logs for details.");
                }
            }
        });
        CYIAppUtilities.EasyBlockEnd();
        CYIAppUtilities.EasySetThreadName("Activity");

        // After registration, dream broadcasts reach onDreamStarted and onDreamStopped.
        CYIDreamBroadcastReceiver.registerDreamBroadcastReceiver(this);

        // Initialize Keyboard
        if (mKBResultReceiver == null) {
            // The receiver is built without a Handler, so results run on the thread that delivers
            // them rather than being posted to a looper. The IME manager is fetched in the same
            // branch, so both are set together.
            mKBResultReceiver = new KeyboardResultReceiver(null);
            mImManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        // Determine orientation
        mConfiguration.mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The Handler binds to the UI thread's looper, so the asset copy runs on that thread only
        // after onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CYIAppUtilities.copyAssetsIfRequired(CYIActivity.this);
            }
        });

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A URL is forwarded only when the intent has both an action and a data string. At launch
        // it is recorded as the first launch URL and also delivered as an incoming URL.
        Intent incomingIntent = getIntent();
        if (incomingIntent != null && incomingIntent.getAction() != null && incomingIntent.getDataString() != null) {
            nativeSetFirstLaunchUrl(incomingIntent.getDataString());
            nativeIncomingUrlReceived(incomingIntent.getDataString());
        }

        // Both the outer timing block and the Android super call run after all engine setup, so
        // the timing covers the whole of onCreate.
        super.onCreate(savedInstanceState);
        CYIAppUtilities.EasyBlockEnd();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(LOG_TAG, "You.i Engine's activity has a new intent");
        // Same condition as in onCreate, but a later intent is delivered only as an incoming URL,
        // never as the first launch URL.
        if (intent != null && intent.getAction() != null && intent.getDataString() != null) {
            nativeIncomingUrlReceived(intent.getDataString());
        }
        super.onNewIntent(intent);
    }

    /**
     * Runs again after each onStop. Views, edit text and thread are reused when already present,
     * but the texture listener, queue resume, native start and frame callback are redone on every
     * start.
     */
    @Override
    protected void onStart() {
        Log.i(LOG_TAG, "You.i Engine's activity started");
        CYIAppUtilities.EasyBlockBegin("Starting Android Activity");

        // Reapplies the bar states stored in the shared state; both calls post their work to the
        // UI thread.
        setStatusBarVisibility(mGlobalState.mStatusBarVisible);
        setNavigationBarVisibility(mGlobalState.mNavigationBarVisible);

        // The texture view and edit text are created once per activity instance. The view is
        // non-opaque so content behind it can show through, and it takes focus for key input.
        if (mYouiEngineView == null) {
            mYouiEngineView = new CYITextureView(this);
            mYouiEngineView.setOpaque(false);
            mYouiEngineView.setFocusableInTouchMode(true);
            mYouiEngineView.requestFocus();

            mEditText = new CYIEditText(this, mYouiEngineView);
            mEditText.setFocusableInTouchMode(true);
            // A 1x1 view moved to (-1, -1) stays off screen but focusable, so the input method can
            // attach to it. _setPlatformTextViewVisibility(false) restores this same layout.
            mEditText.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            mEditText.setTranslationX(-1);
            mEditText.setTranslationY(-1);
        }

        // The render thread is created once per shared state and started at once. Its shutdown
        // runnable tells native code that the global state is gone.
        if (mGlobalState.mYouiEngineViewThread == null) {
            mGlobalState.mYouiEngineViewThread = mYouiEngineView.new CYISurfaceThread();
            mGlobalState.mYouiEngineViewThread.setShutdownRunnable(new Runnable() {
                @Override
                public void run() {
                    nativeOnGlobalStateDestroyed();
                }
            });
            mGlobalState.mYouiEngineViewThread.setRunning(true);
            mGlobalState.mYouiEngineViewThread.start();
        }

        // Every start attaches the shared thread to this activity's view, including a thread
        // created by an earlier activity.
        mYouiEngineView.setThread(mGlobalState.mYouiEngineViewThread);

        // Listeners run before the views are added to the layout on a first start.
        for (LifecycleListener listener: mGlobalState.mLifecycleListeners) {
            listener.onActivityStarted(this);
        }

        if (mMainLayout.indexOfChild(mYouiEngineView) < 0) {
            // TODO for accessibility, we may want to swap the order of the EditText and the TextureView.
            mMainLayout.addView(mEditText);
            // The texture view is added after the edit text, so it is drawn above it.
            mMainLayout.addView(mYouiEngineView);

            // With touch exploration on a TV device other than Fire TV, the engine view is hidden
            // from accessibility and made non-focusable. Focus moves to the center D-pad view,
            // which turns focus moves into engine key events.
            if (mAccessibilityManager.isTouchExplorationEnabled() && CYIDeviceTypeBridge.isDeviceTV(this) && !CYIDeviceTypeBridge.isFireTV()) {
                mYouiEngineView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                addAccessibilityDPadToActivity();
                mYouiEngineView.setFocusable(false);
                mAccessibilityDPadCenterView.requestFocus();
            }
        }

        // The listener is cleared in onDestroy so texture callbacks stop reaching a destroyed
        // activity.
        mYouiEngineView.setSurfaceTextureListener(this);
        // Pairs with CYITextureView.pause() in onStop and onDestroy.
        CYITextureView.resume();

        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnStart();
            }
        });

        super.onStart();

        // Starts the per-frame loop in doFrame, which keeps re-posting itself until onStop removes
        // it.
        Choreographer.getInstance().postFrameCallback(this);

        CYIAppUtilities.EasyBlockEnd();
    }

    /**
     * Only forwards the resume to native code through the engine queue before calling super.
     */
    @Override
    protected void onResume() {
        CYIAppUtilities.EasyBlockBegin("Resuming Android Activity");
        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnResume();
            }
        });
        super.onResume();
        CYIAppUtilities.EasyBlockEnd();
    }

    /**
     * Mirrors onResume: the pause is queued to native code before the Android super call.
     */
    @Override
    protected void onPause() {
        CYIAppUtilities.EasyBlockBegin("Pausing Android Activity");
        Log.i(LOG_TAG, "You.i Engine's activity paused");
        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnPause();
            }
        });
        super.onPause();
        CYIAppUtilities.EasyBlockEnd();
    }

    @Override
    protected void onStop() {
        CYIAppUtilities.EasyBlockBegin("Stopping Android Activity");
        Log.i(LOG_TAG, "You.i Engine's activity stopped");

        // Frame callbacks stop first so no further updates are queued while the engine is
        // stopping.
        Choreographer.getInstance().removeFrameCallback(this);

        for (LifecycleListener listener: mGlobalState.mLifecycleListeners) {
            listener.onActivityStopped(this);
        }


        // Pauses the engine queue, then queues the native stop.
        CYITextureView.pause();
        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnStop();
            }
        });

        super.onStop();
        CYIAppUtilities.EasyBlockEnd();
    }

    /**
     * Queues native surface teardown and destruction, detaches the texture listener, and releases
     * this activity's ownership of the shared state. It then stops frame callbacks and the
     * navigation timer and clears the current-activity reference.
     */
    @Override
    protected void onDestroy() {

        Log.i(LOG_TAG, "You.i Engine's activity destroyed");

        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeSurfaceDestroyed();
                nativeOnDestroy();
            }
        });
        mYouiEngineView.setSurfaceTextureListener(null);

        // When other owners keep the state alive, the queue is paused and every view is removed.
        // This also detaches the shared platform-views layer so the next activity's onCreate can
        // add it. When this was the last owner, tryDestroy has already stopped the render thread.
        if (!mGlobalState.unregisterStateOwner(this)) {
            CYITextureView.pause();
            mMainLayout.removeAllViews();
        }

        Choreographer.getInstance().removeFrameCallback(this);
        // Cancelling ends the timer's thread; a cancelled Timer cannot schedule again, which is
        // acceptable because it belongs to this instance only.
        mNavigationAutoHideTimer.cancel();

        // A newer activity may already be current; only this one's own reference is cleared.
        if (mCurrentActivity == this) {
            mCurrentActivity = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.w(LOG_TAG, "You.i Engine's activity low memory warning");
        // Low memory is reported to native code as the most severe trim level, so the same native
        // handler serves both callbacks. High priority puts it ahead of normal queued work.
        CYITextureView.postToEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnLowMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
            }
        }, CYITextureView.EnginePriority.High);
    }

    @Override
    public void onTrimMemory(final int level) {
        Log.w(LOG_TAG, "You.i Engine's activity trim memory warning: " + level);
        // The trim level is passed through unchanged on the high-priority queue.
        CYITextureView.postToEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeOnLowMemory(level);
            }
        }, CYITextureView.EnginePriority.High);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(LOG_TAG, "You.i Engine's activity requested to save state");
        // Super runs first, then the native state bytes are stored under KEY_NATIVE_SAVED_STATE. A
        // null result stores nothing.
        super.onSaveInstanceState(outState);
        byte[] bytes = nativeOnSaveInstanceState();
        if (bytes != null) {
            outState.putByteArray(KEY_NATIVE_SAVED_STATE, bytes);
        }
    }

    /**
     * Holds the last orientation reported to native code. onCreate seeds it, and
     * onConfigurationChanged compares against it.
     */
    class CYIConfiguration {
        boolean mIsPortrait;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(LOG_TAG, "You.i Engine's activity configuration changed");
        // The orientation is read from the resources' current configuration. Any value other than
        // portrait, such as landscape, counts as not portrait.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Native code is told only on a real flip. For example, portrait to landscape to landscape
        // produces one call.
        if (isPortrait != mConfiguration.mIsPortrait) {
            nativeOnOrientationChanged(isPortrait);
            mConfiguration.mIsPortrait = isPortrait;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Horizontal and vertical dots per inch of the display, as produced by getScreenDPI.
     */
    class ScreenDPI {
        public float x;
        public float y;

        ScreenDPI(float x, float y) {
            this.x = x;
            this. y = y;
        }

        /**
         * Compares the X & Y values.
         * @return true if the two values are within 1e-9F of each other
         */
        boolean valuesEqual() {
            // For typical DPI values this tolerance means exact equality. Near 160 adjacent float
            // values differ by about 1.5e-5, so any two distinct values fail the test.
            return Math.abs(x - y) < 1e-9F;
        }

        /**
         * Swaps the axes for a display rotated a quarter turn from its natural orientation.
         */
        ScreenDPI toUnnaturalOrientationDPI() {
            return new ScreenDPI(y, x);
        }
    }

    /**
     * Cached on the first getScreenDPI call and reused for the life of this activity.
     */
    ScreenDPI mNaturalOrientationScreenDPI = null;

    /**
     * Called from engine-queue runnables when a surface is created or resized. It returns the
     * cached natural DPI, with the axes swapped when the display is rotated 90 or 270 degrees.
     */
    ScreenDPI getScreenDPI() {
        if (mNaturalOrientationScreenDPI == null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            float xDPI = outMetrics.xdpi;
            float yDPI = outMetrics.ydpi;

            // HOT FIX: Check for an invalid DPI or DPI that is nearly zero (0.01 is an arbitrary value)
            if (Math.abs(xDPI) < 0.01f || Math.abs(yDPI) < 0.01f) {
                // First, check the reported "generalized" dpi from the current configuration
                xDPI = outMetrics.densityDpi;
                yDPI = outMetrics.densityDpi;

                // HOT FIX 2: Some devices don't report their correct configuration's dpi and need manual setup.
                // Or there is an error condition above and the dpi is still zero (1.0f is arbitrary)
                if (Math.abs(xDPI) < 1.0f || Math.abs(yDPI) < 1.0f) {
                    UiModeManager modeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                    if (modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                        xDPI = yDPI = DisplayMetrics.DENSITY_TV;
                    } else {
                        xDPI = yDPI = DisplayMetrics.DENSITY_DEFAULT;
                    }
                }
            }

            mNaturalOrientationScreenDPI = new ScreenDPI(xDPI, yDPI);
        }

        // Rotation is only checked when the axes differ. Example: cached (400, 402) at ROTATION_90
        // returns (402, 400), while equal axes skip the query.
        boolean isUnnaturalOrientation = false;
        if (!mNaturalOrientationScreenDPI.valuesEqual()) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            isUnnaturalOrientation = ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270));
        }

        return isUnnaturalOrientation ? mNaturalOrientationScreenDPI.toUnnaturalOrientationDPI() : mNaturalOrientationScreenDPI;
    }

    /**
     * The one pending re-hide task, or null. A TimerTask cannot be scheduled again once scheduled
     * or cancelled, so each new delay builds a fresh instance.
     */
    NavigationHideTimerTask mNavHideTask;
    /**
     * Runs tasks on its own background thread; NavigationHideTimerTask moves its work to the UI
     * thread.
     */
    Timer mNavigationAutoHideTimer = new Timer();
    /**
     * An extension of the TimerTask specifically designed for hiding the Navigation Bar in pre-KitKat devices.
     *
     * TODO this does not account for the module being paused (we can fix this by making it known here or clearing the tasks)
     */
    class NavigationHideTimerTask extends TimerTask {
        /**
         * Runs on the timer thread and posts the hide to the UI thread, skipping it if the window
         * is already gone.
         */
        @Override
        public void run() {
            CYIActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Window window = getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
            });
        }
    }
    /**
     * Installed only below KitKat while the bar should be hidden. When the system clears the hide
     * flag, a re-hide is scheduled NAV_BAR_LEGACY_AUTO_HIDE_MS later, replacing any pending one.
     * When the bar is hidden again, the pending task is cancelled and purge drops cancelled tasks
     * from the timer queue.
     */
    View.OnSystemUiVisibilityChangeListener navBarListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                if (!mGlobalState.mNavigationBarVisible) {
                    if (mNavHideTask != null) {
                        mNavHideTask.cancel();
                        mNavHideTask = null;
                    }

                    mNavHideTask = new NavigationHideTimerTask();
                    mNavigationAutoHideTimer.schedule(mNavHideTask, NAV_BAR_LEGACY_AUTO_HIDE_MS);
                }
            } else {
                if (mNavHideTask != null) {
                    mNavHideTask.cancel();
                    mNavHideTask = null;
                }
                mNavigationAutoHideTimer.purge();
            }
        }
    };

    /**
     * Wraps the new texture in an engine Surface and marks the render thread's surface ready. It
     * then queues native surface creation with the current DPI, followed by two non-drawing
     * updates and the boot-completed hook.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
        Log.i(LOG_TAG, "onSurfaceTextureAvailable(" + width + "x" + height + ")");

        // Applies only to SDK levels 16 through 23. Any failure finding or calling the hidden
        // method is swallowed, so it has no effect on other levels or when the method is absent.
        if (Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT < 24) {
            // Tell ViewRootImpl that window animations are done; the handler has a different name on SDK 23.
            String methodName = "handleDispatchDoneAnimating";
            if (Build.VERSION.SDK_INT == 23) {
                methodName = "handleDispatchWindowAnimationStopped";
            }

            // The Object isn't accessible via the API, so use reflection.
            java.lang.reflect.Method mdAnimationDone;
            try {
                Object viewRoot = getWindow().getDecorView().getParent();

                Class<?> rootClass = Class.forName("android.view.ViewRootImpl");
                mdAnimationDone = rootClass.getMethod(methodName);
                mdAnimationDone.invoke(viewRoot);
            } catch (Exception ignored) {
                // Ignored
            }
        }

        // Each callback creates its own Surface, and the runnable captures that exact Surface
        // rather than reading the field later.
        final Surface engineSurface = new Surface(surface);
        // The Surface of an earlier texture is released before it is replaced.
        if (mYouiEngineView.mSurface != null) {
            mYouiEngineView.mSurface.release();
        }
        mYouiEngineView.mSurface = engineSurface;
        mGlobalState.mYouiEngineViewThread.setSurfaceReady(true);

        // Resumes the engine queue so the surface work below can run.
        CYITextureView.resume();
        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                // A Surface that became invalid before the runnable ran is skipped entirely,
                // including the hooks.
                if (engineSurface.isValid()) {
                    ScreenDPI screenDPI = getScreenDPI();
                    boolean success = nativeSurfaceCreated(engineSurface, screenDPI.x, screenDPI.y);
                    // Runs after native surface creation whether or not it succeeded.
                    trySetBootCompleted();

                    if (success == false) {
                        displayErrorAlertDialog("Error loading", "You.i Engine surface could not be created. Check device logs for details.");
                    }

                    nativeUpdate(false);
                    nativeUpdate(false);

                    _onBootCompleted();
                }
            }
        });
    }

    /**
     * Subclass hook called on the engine queue after each native surface creation; the default
     * does nothing.
     */
    protected void trySetBootCompleted() {
        // Override and set CYIApp::SetBootCompleted() via JNI
    }

    /**
     * Subclass hook that runs after every surface creation and every size change, so it may run
     * many times per activity.
     */
    protected void _onBootCompleted() {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        Log.d(LOG_TAG, "onSurfaceTextureSizeChanged(" + width + "x" + height + ")");

        // Captures the Surface current when the size change arrives; it is skipped on the engine
        // queue if it is no longer valid.
        final Surface engineSurface = mYouiEngineView.mSurface;
        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                if (engineSurface.isValid()) {
                    ScreenDPI screenDPI = getScreenDPI();
                    nativeSurfaceChanged(engineSurface, width, height, screenDPI.x, screenDPI.y);
                    _onBootCompleted();
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Ignored
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself after this returns.
     * The engine Surface wrapping it stays in mYouiEngineView.mSurface until the next
     * onSurfaceTextureAvailable releases it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(LOG_TAG, "onSurfaceTextureDestroyed");
        CYITextureView.processEngineQueue(new Runnable() {
            @Override
            public void run() {
                nativeSurfaceDestroyed();
            }
        });
        return true; // Should release surfaceTexture
    }

    /**
     * Root layout holding the platform-views layer, the edit text and the texture view.
     */
    public ViewGroup getMainLayout() {
        return mMainLayout;
    }

    public CYITextureView getTextureView() {
        return mYouiEngineView;
    }

    /**
     * Delegates the paste to the hidden edit text.
     */
    public void pasteText(String text) {
        Log.i(LOG_TAG, "You.i Engine's activity requested to paste text");
        mEditText.pasteText(text);
    }

    /**
     * Expects an active action mode; _hideSelectionMenu checks for one before calling. Clearing
     * the field lets _showSelectionMenu start a new menu.
     */
    public void clearActionMode() {
        mActionMode.finish();
        mActionMode = null;
    }

    /**
     * Only KeyboardResultReceiver calls this, to record what the input method reported.
     */
    private void setSoftKeyboardShown(boolean keyboardShown) {
        mKeyboardShown = keyboardShown;
    }

    public boolean isSoftKeyboardShown() {
        return mKeyboardShown;
    }

    /**
     * Posts to the UI thread, so engine-queue runnables can call it. The dialog cannot be
     * dismissed by back or an outside touch; OK finishes the activity.
     */
    void displayErrorAlertDialog(final String title, final String message)
    {
        final CYIActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Shows the keyboard with the edit text's current character limit.
     */
    void showKeyboard() {
        _showKeyboard(mEditText.getMaxCharacters());
    }

    /**
     * The flag is chosen on the calling thread: TV mode forces the keyboard, other modes ask
     * implicitly. On the UI thread the request is ignored while mKeyboardShown is true. Timeline:
     * at 0 ms focus moves to the edit text, at 100 ms updates are ignored and the soft input is
     * requested, and at 200 ms updates resume.
     */
    void _showKeyboard(final int finalMaxCharacters) {
        UiModeManager modeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        final int showKeyboardFlag = modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImManager != null && !mKeyboardShown) {
                    // Set this here so we don't get duplicate showKeyboardRequests.
                    mKeyboardShown = true;

                    mEditText.setMaxCharacters(finalMaxCharacters);

                    // need to requestFocus on the EditText so that the onPopulateAccessibilityEvent in CYIEditText can send key events that reference the mEditText and not the CYITextureView otherwise KeyEvents will be dropped since there can be a mismatch between the TextBox model that the IMService already has and the ModelNode in our engine for mEditText (which has focus otherwise)
                    mEditText.requestFocus();

                    // Updates are ignored while the soft input is being shown.
                    mEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEditText.setIgnoreUpdates(true);

                            mImManager.showSoftInput(mEditText, showKeyboardFlag, mKBResultReceiver);

                            mEditText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mEditText.setIgnoreUpdates(false);
                                }
                            }, 100);
                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * TV mode hides with flags 0; other modes hide only a keyboard shown implicitly. The request
     * is ignored unless mKeyboardShown is true, and it ends by returning focus to the engine view.
     */
    void _hideKeyboard() {
        UiModeManager modeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        final int hideKeyboardFlag = modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ? 0 : InputMethodManager.HIDE_IMPLICIT_ONLY;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImManager != null && mKeyboardShown) {
                    // Set this here so we don't get duplicate hideKeyboardRequests.
                    mKeyboardShown = false;
                    mImManager.hideSoftInputFromWindow(mEditText.getWindowToken(), hideKeyboardFlag, mKBResultReceiver);

                    onKeyboardHidden();
                }
            }
        });
    }

    /**
     * Returns key focus to the engine view and reapplies the stored navigation-bar state.
     */
    void onKeyboardHidden() {
        mYouiEngineView.requestFocus();

        setNavigationBarVisibility(mGlobalState.mNavigationBarVisible);
    }

    /**
     * Restarting input makes the input method re-read the edit text's current state.
     */
    void _resetKeyboard() {
        // Restart input on the UI thread so the input method resynchronizes its state with the EditText.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                mImManager.restartInput(mEditText);
            }
        });
    }

    /**
     * True only when the configuration reports a hardware keyboard as not hidden; "yes" and
     * "undefined" both give false.
     */
    boolean _isHardwareKeyboardAvailable() {
        return getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    // JNI calls this function to request the Java side to set the selection range
    boolean _setSelection(final int start, final int end) {
        // Returns true at once. The selection is applied later on the UI thread, so the result
        // does not confirm it took effect.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setSelectionFromNative(start, end);
            }
        });
        return true;
    }

    // JNI calls this function to request the Java CYIInputConnection to set its mCurrentText to be the given text
    void _setCurrentText(final String currentText, final int newCursorPosition) {
        // Called off the UI thread, this returns before the text changes, so an immediate
        // getCurrentText may still see the old value.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setCurrentText(currentText, newCursorPosition);
            }
        });
    }

    // JNI calls this function to request the Java CYIInputConnection to get its mCurrentText
    String getCurrentText() {
        // Reads the edit text directly on the calling thread, with no hop to the UI thread.
        return mEditText.getText().toString();
    }

    /**
     * Starts a selection menu only when none is active, so repeated requests do not stack menus.
     */
    void _showSelectionMenu(boolean isEditable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActionMode == null) {
                    mActionMode = startActionMode(new CYITextMenuCallback());
                }
            }
        });
    }

    void _hideSelectionMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActionMode != null) {
                    clearActionMode();
                }
            }
        });
    }

    /**
     * The engine decides first on the engine queue. If native code does not handle the back press,
     * Android's default back behaviour runs on the UI thread. CYIActivity.super reaches Activity's
     * implementation from inside the anonymous class.
     */
    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "You.i Engine received a back button pressed event");
        CYITextureView.postToEngineQueue(new Runnable() {
            @Override
            public void run() {
                if (!nativeOnBackPressed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(LOG_TAG, "Application did not handle the back button pressed event");
                            CYIActivity.super.onBackPressed();
                        }
                    });
                } else {
                    Log.i(LOG_TAG, "Application handled the back button pressed event");
                }
            }
        });
    }

    /**
     * Requests to show or hide the status bar.
     *
     * This method invokes on the UIThread and should not be called directly via the EngineQueue.
     *
     * @param statusBarVisible Set to false to hide the status bar, true to show the status bar.
     */
    public void setStatusBarVisibility(final boolean statusBarVisible) {
        // The flag is stored inside the UI runnable. FULLSCREEN and FORCE_NOT_FULLSCREEN are
        // always set as a pair, one added and the other cleared, so they never conflict.
        Log.i(LOG_TAG, "Application requested to change the status bar visibility: " + statusBarVisible);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGlobalState.mStatusBarVisible = statusBarVisible;
                Window window = getWindow();
                if (window != null) {
                    if (mGlobalState.mStatusBarVisible) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                }
            }
        });
    }

    /**
     * Adds a view created through CYIAndroidProxyView to setup the necessary properties & behaviors.
     * @param view Platform View that extends CYIAndroidProxyView to show in the foreground of the Android app.
     */
    public void addPlatformView(CYIAndroidProxyView view) {
        // Ignored when no global state exists; otherwise the view joins the shared layer that
        // outlives this activity.
        if (mGlobalState != null) {
            mGlobalState.mPlatformViewsLayout.addView(view);
        }
    }

    /**
     * Removes a view created through CYIAndroidProxyView from the foreground of the Android app.
     * @param view Platform View to be removed.
     */
    public void removePlatformView(CYIAndroidProxyView view) {
        if (mGlobalState != null) {
            mGlobalState.mPlatformViewsLayout.removeView(view);
        }
    }

    /**
     * Update the platform views with new bounds.
     */
    public void updatePlatformViews() {
        // Called from doFrame's engine-queue runnable. Each CYIAndroidProxyView child updates
        // itself, and any other kind of child is only logged.
        for (int i = 0; i < mGlobalState.mPlatformViewsLayout.getChildCount(); i++) {
            View child = mGlobalState.mPlatformViewsLayout.getChildAt(i);
            if (child instanceof CYIAndroidProxyView) {
                ((CYIAndroidProxyView)child).update();
            } else {
                Log.w(LOG_TAG, "Platform view layout contains a view that is not a platform view! This should not happen.");
            }
        }
    }

    /**
     * Requests to show or hide the navigation bar.
     * @param navigationBarVisible Set to false to hide the navigation bar, true to show the navigation bar.
     */
    public void setNavigationBarVisibility(final boolean navigationBarVisible) {
        // Below KitKat, hiding sets HIDE_NAVIGATION and installs navBarListener to re-hide after
        // the system shows the bar, while showing removes the listener and cancels any pending
        // task. From KitKat on, hiding adds IMMERSIVE_STICKY so the system hides the bar again by
        // itself.
        Log.i(LOG_TAG, "Application requested to change the navigation bar visibility: " + navigationBarVisible);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGlobalState.mNavigationBarVisible = navigationBarVisible;

                Window window = getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        if (mGlobalState.mNavigationBarVisible) {
                            decorView.setOnSystemUiVisibilityChangeListener(null);
                            if (mNavHideTask != null) {
                                mNavHideTask.cancel();
                                mNavHideTask = null;
                            }
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        } else {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            decorView.setOnSystemUiVisibilityChangeListener(navBarListener);
                        }
                    } else {
                        if (mGlobalState.mNavigationBarVisible) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        } else {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each touch while the bar should be hidden pushes a pending re-hide back by
     * NAV_BAR_LEGACY_AUTO_HIDE_MS. With no pending task, nothing is scheduled; tasks only exist
     * below KitKat.
     */
    @Override
    public void onUserInteraction() {
        if (!mGlobalState.mNavigationBarVisible) {
            if (mNavHideTask != null) {
                mNavHideTask.cancel();
                mNavHideTask = null;
                mNavHideTask = new NavigationHideTimerTask();
                mNavigationAutoHideTimer.schedule(mNavHideTask, NAV_BAR_LEGACY_AUTO_HIDE_MS);
            }
        }
    }

    /**
     * Visible: the edit text comes to the front as a full-width strip 150 pixels tall at the
     * top-left. Hidden: it moves to index 0, behind every other child, and returns to the
     * off-screen 1x1 layout set in onStart.
     */
    void _setPlatformTextViewVisibility(final boolean bVisible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bVisible) {
                    mMainLayout.bringChildToFront(mEditText);
                    mEditText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150));
                    mEditText.setTranslationX(0);
                    mEditText.setTranslationY(0);
                } else {
                    mMainLayout.removeView(mEditText);
                    mMainLayout.addView(mEditText, 0); // Put EditText at the BACK
                    mEditText.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
                    mEditText.setTranslationX(-1);
                    mEditText.setTranslationY(-1);
                }
            }
        });
    }

    /**
     * Runs Android's default back behaviour directly, without asking native code first.
     */
    void _invokeDefaultBackHandler() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CYIActivity.super.onBackPressed();
            }
        });
    }

    /**
     * Builds five 1x1 focusable views: up at the top-left, right at the top-right, down at the
     * bottom-left, left at the left middle and center at the middle. FrameLayout places a child
     * with no horizontal gravity at the left edge. Center's focus neighbours point to the four
     * edge views, so a D-pad focus move lands on one of them.
     */
    private void addAccessibilityDPadToActivity() {
        //create focusable views for the DPad
        mAccessibilityDPadUpView = new View(this);
        mAccessibilityDPadUpView.setFocusableInTouchMode(true);
        mAccessibilityDPadUpView.setId(View.generateViewId());

        mAccessibilityDPadRightView = new View(this);
        mAccessibilityDPadRightView.setFocusableInTouchMode(true);
        mAccessibilityDPadRightView.setId(View.generateViewId());

        mAccessibilityDPadDownView = new View(this);
        mAccessibilityDPadDownView.setFocusableInTouchMode(true);
        mAccessibilityDPadDownView.setId(View.generateViewId());

        mAccessibilityDPadLeftView = new View(this);
        mAccessibilityDPadLeftView.setFocusableInTouchMode(true);
        mAccessibilityDPadLeftView.setId(View.generateViewId());

        mAccessibilityDPadCenterView = new View(this);
        mAccessibilityDPadCenterView.setFocusableInTouchMode(true);
        mAccessibilityDPadCenterView.setId(View.generateViewId());

        //add the pads to the container
        int dPadWidthAndHeight = 1;
        mMainLayout.addView(mAccessibilityDPadUpView, new FrameLayout.LayoutParams(dPadWidthAndHeight, dPadWidthAndHeight, Gravity.TOP));
        mMainLayout.addView(mAccessibilityDPadRightView, new FrameLayout.LayoutParams(dPadWidthAndHeight, dPadWidthAndHeight, Gravity.RIGHT));
        mMainLayout.addView(mAccessibilityDPadDownView, new FrameLayout.LayoutParams(dPadWidthAndHeight, dPadWidthAndHeight, Gravity.BOTTOM));
        mMainLayout.addView(mAccessibilityDPadLeftView, new FrameLayout.LayoutParams(dPadWidthAndHeight, dPadWidthAndHeight, Gravity.CENTER_VERTICAL));
        mMainLayout.addView(mAccessibilityDPadCenterView, new FrameLayout.LayoutParams(dPadWidthAndHeight, dPadWidthAndHeight, Gravity.CENTER));

        //set up focus traversal
        mAccessibilityDPadCenterView.setNextFocusUpId(mAccessibilityDPadUpView.getId());
        mAccessibilityDPadCenterView.setNextFocusRightId(mAccessibilityDPadRightView.getId());
        mAccessibilityDPadCenterView.setNextFocusDownId(mAccessibilityDPadDownView.getId());
        mAccessibilityDPadCenterView.setNextFocusLeftId(mAccessibilityDPadLeftView.getId());

        //set on focus listeners
        AccessibilityDPadOnFocusChangeListener onFocusChangeListener = new AccessibilityDPadOnFocusChangeListener();
        mAccessibilityDPadUpView.setOnFocusChangeListener(onFocusChangeListener);
        mAccessibilityDPadRightView.setOnFocusChangeListener(onFocusChangeListener);
        mAccessibilityDPadDownView.setOnFocusChangeListener(onFocusChangeListener);
        mAccessibilityDPadLeftView.setOnFocusChangeListener(onFocusChangeListener);
        mAccessibilityDPadCenterView.setOnFocusChangeListener(onFocusChangeListener);

        // Other key presses on the center view reach the engine view as raw down and up events.
        // Any other action is consumed without being forwarded.
        mAccessibilityDPadCenterView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return mYouiEngineView.onKeyDown(keyCode, event);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    return mYouiEngineView.onKeyUp(keyCode, event);
                }

                return true;
            }
        });
    }

    /**
     * When an edge view gains focus, the engine gets a down event for that direction, focus
     * returns to center, and the matching up event follows. Example: pressing right moves focus to
     * the right view, and the engine sees DPAD_RIGHT down and then up. Center gaining focus
     * matches no branch.
     */
    private class AccessibilityDPadOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                if (view.getId() == mAccessibilityDPadUpView.getId()) {
                    mYouiEngineView.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
                    mAccessibilityDPadCenterView.requestFocus();
                    mYouiEngineView.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
                } else if (view.getId() == mAccessibilityDPadRightView.getId()) {
                    mYouiEngineView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                    mAccessibilityDPadCenterView.requestFocus();
                    mYouiEngineView.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                } else if (view.getId() == mAccessibilityDPadDownView.getId()) {
                    mYouiEngineView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                    mAccessibilityDPadCenterView.requestFocus();
                    mYouiEngineView.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
                } else if (view.getId() == mAccessibilityDPadLeftView.getId()) {
                    mYouiEngineView.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                    mAccessibilityDPadCenterView.requestFocus();
                    mYouiEngineView.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
                }
            }
        }
    }

    /**
     * Receives the input method's answers to show and hide requests. When the reported state
     * differs from mKeyboardShown, it updates the flag and then calls _hideKeyboard or
     * showKeyboard.
     */
    private class KeyboardResultReceiver extends ResultReceiver {
        public KeyboardResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if ((resultCode == InputMethodManager.RESULT_HIDDEN
                    || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)) {
                if (isSoftKeyboardShown()) {
                    setSoftKeyboardShown(false);
                    _hideKeyboard();
                }
            } else if ((resultCode == InputMethodManager.RESULT_SHOWN
                    || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN)) {
                if (!isSoftKeyboardShown()) {
                    setSoftKeyboardShown(true);
                    showKeyboard();
                }
            }
        }
    }

    // TODO: refactor this native method signature
    private native boolean nativeOnCreate(AssetManager assetManager, String bundlePath, String cachePath,
                                          int APIVersion, String targetDownloadVersion);

    /**
     * Native lifecycle entry points; the activity always calls them from engine-queue runnables
     * rather than directly on the UI thread.
     */
    private native void nativeOnDestroy();

    private native void nativeOnStart();

    private native void nativeOnResume();

    private native void nativeOnPause();

    private native void nativeOnStop();

    private native void nativeOnLowMemory(int level);

    private native boolean nativeOnBackPressed();

    private native void nativeOnDreamStarted();

    private native void nativeOnDreamStopped();

    /**
     * Called when the Global State is destroyed. This event occurs after the final owner object is unlocked.
     */
    private static native void nativeOnGlobalStateDestroyed();

    /**
     * Bundle key for the native state bytes stored in onSaveInstanceState.
     */
    private final String KEY_NATIVE_SAVED_STATE = "tv.milevex:native_state";

    private native byte[] nativeOnSaveInstanceState();

    private native void nativeOnOrientationChanged(boolean isPortrait);

    private native void nativeOnWindowFocusChanged(boolean hasFocus);

    private native boolean nativeSurfaceCreated(Surface surface, float xDpi, float yDpi);

    private native void nativeSurfaceDestroyed();

    private native void nativeSurfaceChanged(Surface surface, int width, int height, float xDpi, float yDpi);

    private native void nativeSurfaceRedrawNeeded(Surface surface);

    /**
     * Called from onCreate and onNewIntent with the intent's data string.
     */
    private native void nativeIncomingUrlReceived(String url);

    private native void nativeSetFirstLaunchUrl(String url);

    // Used for determining whether or not the software keyboard is displayed
    private boolean mKeyboardShown;

    /**
     * These stay null unless onStart takes the TV touch-exploration path that builds the D-pad
     * views.
     */
    private View mAccessibilityDPadUpView;
    private View mAccessibilityDPadRightView;
    private View mAccessibilityDPadDownView;
    private View mAccessibilityDPadLeftView;
    private View mAccessibilityDPadCenterView;

    private KeyboardResultReceiver mKBResultReceiver;
    private String mCurrentKeyboardText = "";

    /**
     * Non-null while a selection menu is shown; only touched on the UI thread.
     */
    private ActionMode mActionMode = null;

    private InputMethodManager mImManager;
    private FrameLayout mMainLayout;
    private CYIEditText mEditText;
    private CYITextureView mYouiEngineView;

    private AccessibilityManager mAccessibilityManager;

    /**
     * True when the frame loop draws each frame. False for the two update-only calls right after a
     * surface is created.
     */
    protected native void nativeUpdate(boolean bDraw);

    // Keeps track of the previous orientation to determine when it has changed.
    private final CYIConfiguration mConfiguration = new CYIConfiguration();
}
