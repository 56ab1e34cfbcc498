/*
 * Connects an Android TextureView to a native engine in two ways: it forwards key, trigger, touch
 * and hover input to native methods, and it keeps a static priority queue of runnables. Input
 * callbacks run on the calling thread and go through methods of the surface thread object
 * (doKeyDown, doKeyUp, doAxisEvent, doTouchEvent) before reaching the native calls. The surface
 * thread's run loop takes queued runnables one at a time while the surface is ready and the queue
 * is not paused. The queue, the pause flag, the key-repeat setting and the thread reference are
 * static, so every instance shares them. setThread must be called before key or generic motion
 * events arrive, because those paths use mSurfaceThread without a null check.
 */
package tv.milevex.youiengine;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class CYITextureView extends TextureView implements ViewTreeObserver.OnGlobalFocusChangeListener {

    private static final String LOG_TAG = "CYITextureView";

    /**
     * Registered handlers see each key before the engine does. The first handler that returns true
     * stops the event: the view then returns false and nothing reaches the native side.
     */
    public interface KeyHandler {
        boolean onKeyDown(int keyCode);
        boolean onKeyUp(int keyCode);
    }

    /**
     * Values passed as keyState to nativeOnKeyEvent: analog triggers and doKeyDown send DOWN, and
     * doKeyUp sends UP.
     */
    private static final int YI_KEY_DOWN = 0;
    private static final int YI_KEY_UP = 1;
    private static final int YI_KEY_INPUT = 2;
    /**
     * Action codes passed to nativeOnTouchEvent by doTouchEvent.
     */
    private static final int YI_ACTION_DOWN = 0;
    private static final int YI_ACTION_UP = 1;
    private static final int YI_ACTION_MOVE = 2;

    /**
     * Compared against KeyEvent.getScanCode(). A key with the back scan code from a gamepad source
     * returns false when its key code is KEYCODE_BACK. The other four are checked by
     * shouldFilterNvidiaShieldControllerInput.
     */
    private static final int YI_SCANCODE_GAMEPAD_BACK_BUTTON = 0x9e;
    private static final int YI_SCANCODE_GAMEPAD_BUTTON_THUMBSTICK_L = 0x13d;
    private static final int YI_SCANCODE_GAMEPAD_BUTTON_THUMBSTICK_R = 0x13e;

    private static final int YI_SCANCODE_GAMEPAD_BUTTON_A = 0x130;
    private static final int YI_SCANCODE_GAMEPAD_BUTTON_B = 0x131;

    /**
     * Latches that turn a continuous trigger axis into exactly one down and one up per press.
     */
    private boolean LTriggerPressed = false;
    private boolean RTriggerPressed = false;

    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean isNvidiaShield = Build.DEVICE.equals("darcy") && Build.BRAND.equals("NVIDIA");

    /**
     * Being a set, a handler registered twice is kept once and has no defined call order.
     */
    private Set<KeyHandler> mKeyHandlers = new HashSet<KeyHandler>();
    /**
     * Static, so the last setThread call on any instance replaces the thread for all instances.
     */
    private static CYISurfaceThread mSurfaceThread;
    public Surface mSurface = null;

    /**
     * mNotifyEmpty is the monitor for waiting until the queue drains. mNotifyPaused guards the
     * pause flag and the surface thread's wait on it.
     */
    static final Object mNotifyEmpty = new Object();
    static final Object mNotifyPaused = new Object();

    /**
     * Updated by the global focus listener and read by handleFocusForEvent. It is null until the
     * first focus change.
     */
    private View mCurrentlyFocusedView = null;

    private AccessibilityManager mAccessibilityManager;

    public enum EnginePriority {
        High,
        Normal;
    }

    /**
     * Ordering comes from the enum's declaration order, so High (declared first) sorts before
     * Normal and is taken first from the priority queue. Items with equal priority are taken in
     * the order they were posted.
     */
    public static class PriorityRunnable implements Comparable<PriorityRunnable> {
        private Runnable mRunnable;
        private EnginePriority mPriority;
        /**
         * A sequence number taken at construction, used to break ties between equal priorities.
         */
        private final long mPosted = sPosted.getAndIncrement();
        private static final AtomicLong sPosted = new AtomicLong();

        public PriorityRunnable(Runnable runnable, EnginePriority priority) {
            mRunnable = runnable;
            mPriority = priority;
        }

        public void run() {
            mRunnable.run();
        }

        @Override
        public int compareTo(PriorityRunnable another) {
            int byPriority = this.mPriority.compareTo(another.mPriority);
            // Example: Normal items numbered 5 and 7 and a High item numbered 9 are taken in the
            // order 9, 5, 7.
            return byPriority != 0 ? byPriority : Long.compare(mPosted, another.mPosted);
        }
    }

    public CYITextureView(Context context) {
        super(context);
        initView(context, null, 0);
        // Initialize AccessibilityManager to later check TalkBack is enabled or not.
        mAccessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        mCurrentlyFocusedView = newFocus;
    }

    public CYITextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
        // Initialize AccessibilityManager to later check TalkBack is enabled or not.
        mAccessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public CYITextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
        // Initialize AccessibilityManager to later check TalkBack is enabled or not.
        mAccessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Reads of the volatile flag need no lock. Writes happen under mNotifyPaused so they cannot
     * slip between the surface thread's check and its wait.
     */
    private static volatile boolean mPaused = false;
    public static boolean isPaused() {
        return mPaused;
    }
    /**
     * Does not stop a runnable that is already running. The thread blocks only when it next
     * reaches the pause check at the top of its loop.
     */
    public static void pause() {
        synchronized(mNotifyPaused) {
            mPaused = true;
        }
    }
    /**
     * notifyAll wakes the surface thread if it is blocked in its paused wait.
     */
    public static void resume() {
        synchronized(mNotifyPaused) {
            mPaused = false;
            mNotifyPaused.notifyAll();
        }
    }

    public int getQueueSize() { return mUpdateQueue.size(); }

    /**
     * Returns at once. The runnable runs later on the surface thread at Normal priority, behind
     * any High items.
     */
    public static void postToEngineQueue(final Runnable runnable) {
        synchronized(mUpdateQueue) {
            mUpdateQueue.add(new PriorityRunnable(runnable, EnginePriority.Normal));
        }
    }

    public static void postToEngineQueue(final Runnable runnable, final EnginePriority priority) {
        synchronized(mUpdateQueue) {
            mUpdateQueue.add(new PriorityRunnable(runnable, priority));
        }
    }

    /**
     * Posts at High priority. If the surface is ready, it blocks the caller until the queue is
     * empty, resuming a paused queue for the duration. Example: paused and ready means resume,
     * post, wait for empty, then pause again. Not ready means post and return without waiting.
     */
    public static void processEngineQueue(final Runnable runnable) {
        // The state is captured before resume() so the paused state can be restored afterward.
        boolean alreadyPaused = mPaused;
        boolean surfaceReady = mSurfaceThread != null && mSurfaceThread.isSurfaceReady();
        if(surfaceReady && mPaused) {
            resume();
        }
        postToEngineQueue(runnable, EnginePriority.High);
        if(surfaceReady) {
            synchronized(mNotifyEmpty) {
                // If the queue is already empty, there is nothing to wait for. The wait returns on
                // the notifyAll in runQueue once a run leaves the queue empty; checking under
                // mNotifyEmpty keeps that notify from coming between the check and the wait.
                if(!mUpdateQueue.isEmpty()) {
                    try {
                        mNotifyEmpty.wait();
                    } catch(InterruptedException ex) {
                        Log.e(LOG_TAG, "Interrupted during engine queue processing");
                    }
                }
            }
            if(alreadyPaused) {
                pause();
            }
        }
    }

    /**
     * Pending runnables are discarded without being run.
     */
    public static void clearEngineQueue() {
        mUpdateQueue.clear();
    }

    private static final PriorityBlockingQueue<PriorityRunnable> mUpdateQueue =
            new PriorityBlockingQueue<PriorityRunnable>();

    /**
     * Zero forwards every repeat. N forwards the first press and every (N+1)th repeat. Example:
     * with 2, repeats 3, 6 and 9 are forwarded, and 1, 2, 4 and 5 are dropped.
     */
    private static int mKeyRepeatSkipCount = 0;

    /**
     * An inner class, so it can reach this view's native methods and trigger latches. Its run loop
     * drains the shared queue. Its input methods are called from the view's callbacks on whatever
     * thread delivers them, not through the queue.
     */
    public class CYISurfaceThread extends Thread {
        private volatile boolean mSurfaceThreadRunning = false;
        private volatile boolean mSurfaceReady = false;

        private Runnable mShutdownRunnable;

        @Override
        public void run() {
            // setRunning(false) ends the loop. An interrupt wakes it from wait, sleep or take so
            // it can recheck the flag.
            while(mSurfaceThreadRunning) {
                synchronized (mNotifyPaused) {
                    // Loops rather than waiting once, because an interrupt or a spurious wakeup
                    // must not let the thread run while still paused, unless it is being stopped.
                    while(mPaused && mSurfaceThreadRunning) {
                        try {
                            mNotifyPaused.wait();
                        } catch(InterruptedException ex) {
                            Log.d(LOG_TAG, "Surface thread interrupted while paused.");
                        }
                    }
                }

                // Until setSurfaceReady(true), the queue is left alone and the thread polls every
                // 200 ms.
                if(mSurfaceReady && mSurfaceThreadRunning) {
                    runQueue();
                }
                else {
                    try {
                        Thread.sleep(200);
                    } catch(InterruptedException ex) {
                        Log.d(LOG_TAG, "Surface thread interrupted while sleeping when the surface is not ready.");
                    }
                }
            }

            // Execute the shutdown code after the interrupt occurs.
            if(mShutdownRunnable != null) {
                mShutdownRunnable.run();
            }
        }

        public boolean isSurfaceReady() {
            return mSurfaceReady;
        }

        public boolean isRunning() {
            return mSurfaceThreadRunning;
        }

        /**
         * On false, interrupts the thread held in the view's static mSurfaceThread, breaking any
         * blocking take, wait or sleep in the run loop.
         */
        public void setRunning(boolean running) {
            mSurfaceThreadRunning = running;

            // If the thread is no longer running, ensure that it is not blocking by interrupting it.
            if(!running && mSurfaceThread != null) {
                mSurfaceThread.interrupt();
            }
        }

        public void setSurfaceReady(boolean ready) {
            mSurfaceReady = ready;
        }

        public void setShutdownRunnable(Runnable r) {
            mShutdownRunnable = r;
        }

        /**
         * True only when every bit of SOURCE_GAMEPAD is set in the event's source.
         */
        boolean isGamepad(KeyEvent event) {
            int eventSource = event.getSource();
            if((eventSource & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Acts only on edges. Example: L values 0.3 then 0.8 send one L2 DOWN, and a later 0.0
         * sends one L2 UP. The two triggers are tracked independently.
         */
        void doAxisEvent(MotionEvent event) {
            float ltrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            float rtrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
            if(ltrigger > 0  && LTriggerPressed == false) {
                nativeOnKeyEvent(KeyEvent.KEYCODE_BUTTON_L2, 0, YI_KEY_DOWN, false, false, false, false, false);
                LTriggerPressed = true;
            } else if(ltrigger <= 0 && LTriggerPressed == true) {
                nativeOnKeyEvent(KeyEvent.KEYCODE_BUTTON_L2, 0, YI_KEY_UP, false, false, false, false, false);
                LTriggerPressed = false;
            }
            if(rtrigger > 0  && RTriggerPressed == false) {
                nativeOnKeyEvent(KeyEvent.KEYCODE_BUTTON_R2, 0, YI_KEY_DOWN, false, false, false, false, false);
                RTriggerPressed = true;
            } else if(rtrigger <= 0 && RTriggerPressed == true) {
                nativeOnKeyEvent(KeyEvent.KEYCODE_BUTTON_R2, 0, YI_KEY_UP, false, false, false, false, false);
                RTriggerPressed = false;
            }
        }

        /**
         * A gamepad key whose scan code is not the back scan code always reaches onKeyEvent, even
         * when its key code is KEYCODE_BACK. Any other KEYCODE_BACK returns false, leaving it to
         * the rest of the view system. All remaining keys reach onKeyEvent.
         */
        boolean doKeyDown(int keyCode, KeyEvent event) {
            boolean isGamepadBack = (event.getScanCode() == YI_SCANCODE_GAMEPAD_BACK_BUTTON) && isGamepad(event);

            if(!isGamepadBack && isGamepad(event)) {
                // Gamepad events should be routed
            }
            else if(keyCode == KeyEvent.KEYCODE_BACK) {
                return false;
            }
            return onKeyEvent(keyCode, event, YI_KEY_DOWN);
        }

        /**
         * Uses the same routing as doKeyDown, sending an UP state instead.
         */
        boolean doKeyUp(int keyCode, KeyEvent event) {
            boolean isGamepadBack = (event.getScanCode() == YI_SCANCODE_GAMEPAD_BACK_BUTTON) && isGamepad(event);

            if(!isGamepadBack && isGamepad(event)) {
                // Gamepad events should be routed
            }
            else if(keyCode == KeyEvent.KEYCODE_BACK) {
                return false;
            }
            return onKeyEvent(keyCode, event, YI_KEY_UP);
        }

        /**
         * True only for a gamepad event on the device matched by isNvidiaShield, with key code
         * DPAD_CENTER or BACK and one of the four listed scan codes. All of the other cases return
         * false.
         */
        private boolean shouldFilterNvidiaShieldControllerInput(int keyCode, KeyEvent event) {
            if(!isGamepad(event) || !isNvidiaShield) {
                // event is not a controller input from a Nvidia Shield device
                return false;
            }

            if(keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_BACK) {
                // key pressed is not the center or back button on the controller, the
                // input event should not be filtered
                return false;
            }

            int scanCode = event.getScanCode();
            boolean isSpecialCode = scanCode == YI_SCANCODE_GAMEPAD_BUTTON_A
                    || scanCode == YI_SCANCODE_GAMEPAD_BUTTON_B
                    || scanCode == YI_SCANCODE_GAMEPAD_BUTTON_THUMBSTICK_L
                    || scanCode == YI_SCANCODE_GAMEPAD_BUTTON_THUMBSTICK_R;
            return isSpecialCode;
        }

        /**
         * The unicode value comes from the key character map with no meta state applied. The
         * return value is always isNavigationKey, whether or not the native call was made, so
         * navigation keys are reported as handled and other keys are not.
         */
        private boolean onKeyEvent(int keyCode, KeyEvent event, int keyState) {
            int unicode = event.getKeyCharacterMap().get(keyCode, 0);
            boolean shiftPressed = event.isShiftPressed();
            boolean ctrlPressed = event.isCtrlPressed();
            boolean altPressed = event.isAltPressed();
            boolean metaPressed = event.isMetaPressed();
            int repeatCount = event.getRepeatCount();
            boolean filterEvent = shouldFilterNvidiaShieldControllerInput(keyCode, event);

            boolean isNavigationKey = KeyEvent.KEYCODE_DPAD_DOWN == keyCode || KeyEvent.KEYCODE_DPAD_LEFT == keyCode
                    || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode
                    || KeyEvent.KEYCODE_TAB == keyCode || KeyEvent.KEYCODE_BACK == keyCode
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                             && (keyCode >= KeyEvent.KEYCODE_DPAD_UP_LEFT && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT);
            // A filtered event never reaches native code, but it reports the same handled result.
            if(filterEvent) {
                return isNavigationKey;
            }

            if(repeatCount == 0 || mKeyRepeatSkipCount == 0 || repeatCount % (getKeyRepeatSkipCount() + 1) == 0) {
                // alt is passed before ctrl, matching the order in the native declaration.
                nativeOnKeyEvent(keyCode, unicode, keyState, shiftPressed, altPressed, ctrlPressed, metaPressed, repeatCount > 0);
            }
            return isNavigationKey;
        }

        /**
         * MOVE reports every active pointer. Down and up actions report only the pointer at the
         * action index. Other actions are ignored, yet the method still returns true.
         */
        public boolean doTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    final int count = event.getPointerCount();
                    for(int i = 0 ; i < count ; i++) {
                        final float x = event.getX(i);
                        final float y = event.getY(i);
                        final int pointerId = event.getPointerId(i);

                        nativeOnTouchEvent(x, y, pointerId, YI_ACTION_MOVE);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_UP: {
                    final int index = event.getActionIndex();
                    final float x = event.getX(index);
                    final float y = event.getY(index);
                    final int pointerId = event.getPointerId(index);

                    nativeOnTouchEvent(x, y, pointerId, YI_ACTION_UP);
                    break;
                }

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    final int index = event.getActionIndex();
                    final float x = event.getX(index);
                    final float y = event.getY(index);
                    final int pointerId = event.getPointerId(index);

                    nativeOnTouchEvent(x, y, pointerId, YI_ACTION_DOWN);
                    break;
                }

                default:
                    break;
            }

            return true;
        }

        /**
         * Runs at most one runnable per call. take() blocks while the queue is empty. An interrupt
         * logs, then returns to the loop so it can recheck its flags.
         */
        private void runQueue() {
            try {
                final PriorityRunnable runnable = mUpdateQueue.take();
                if(runnable != null) {
                    runnable.run();
                }
                // The check comes after the run, so a runnable that posts more work delays the
                // notify until those items are drained too.
                if(mUpdateQueue.size() == 0) {
                    synchronized(mNotifyEmpty) {
                        mNotifyEmpty.notifyAll();
                    }
                }
            } catch (InterruptedException ex) {
                Log.d(LOG_TAG, "Surface thread interrupted while waiting for a runnable to be added to the queue.");
            }
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        handleFocusForEvent();
        // Triggers are turned into key events here. The return value still comes from the
        // superclass.
        mSurfaceThread.doAxisEvent(event);
        return super.onGenericMotionEvent(event);
    }

    public void registerKeyHandler(KeyHandler handler) {
        mKeyHandlers.add(handler);
    }

    public void removeKeyHandler(KeyHandler handler) {
        mKeyHandlers.remove(handler);
    }

    /**
     * Handlers get the key first. If the surface thread's routing does not reach the engine for
     * this key, false is returned so the event keeps propagating.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        handleFocusForEvent();

        Iterator<KeyHandler> it = mKeyHandlers.iterator();
        while (it.hasNext()) {
            KeyHandler handler = it.next();
            if (handler.onKeyDown(keyCode)) {
                return false;
            }
        }
        return mSurfaceThread.doKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        handleFocusForEvent();

        Iterator<KeyHandler> it = mKeyHandlers.iterator();
        while (it.hasNext()) {
            KeyHandler handler = it.next();
            if (handler.onKeyUp(keyCode)) {
                return false;
            }
        }
        return mSurfaceThread.doKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch exploration on, finger touches go to the framework's default handling. Hover
        // events then reach the engine through onHoverEvent.
        if (mAccessibilityManager.isTouchExplorationEnabled() && event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_FINGER) {
            return super.onTouchEvent(event);
        } else {
            return performTouchEvent(event);
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // If TalkBack is ON, and Explore by Touch is ON, ACTION_HOVER_MOVE should be sent
        // as TOUCH events instead.
        if (mAccessibilityManager.isTouchExplorationEnabled() &&
            event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_FINGER) {
            // Convert to corresponding MotionEvent action
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                // setAction changes the event in place, so code that sees this event afterward
                // gets the rewritten action.
                event.setAction(MotionEvent.ACTION_DOWN);
            } else if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                event.setAction(MotionEvent.ACTION_MOVE);
            } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                event.setAction(MotionEvent.ACTION_UP);
            }
            return performTouchEvent(event);
        }
        return super.onHoverEvent(event);
    }

    /**
     * Only down actions ask native code whether the point lies in a platform view. A hit returns
     * false without taking focus, so the event is not consumed. Other actions always go to the
     * engine, and the result is false when no thread is set.
     */
    private boolean performTouchEvent(MotionEvent event) {
        final int index = event.getActionIndex();
        final float x = event.getX(index);
        final float y = event.getY(index);

        boolean isDown = (event.getActionMasked() == MotionEvent.ACTION_DOWN) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN);
        boolean isInPlatformView = isDown && nativeEventTargetIsPlatformView(x, y);
        boolean handled = !isInPlatformView;

        if(!isInPlatformView){
            handleFocusForEvent();

            handled = mSurfaceThread != null && mSurfaceThread.doTouchEvent(event);
        }
        return handled;
    }
    /**
     * Static, so the setting applies to every view and surface thread.
     */
    public static void setKeyRepeatSkipCount(int count) {
        mKeyRepeatSkipCount = count;
    }

    public static int getKeyRepeatSkipCount() {
        return mKeyRepeatSkipCount;
    }

    public CYISurfaceThread getThread() {
        return mSurfaceThread;
    }

    /**
     * Sets a static field, so one instance's call changes the thread used by all instances.
     */
    public void setThread(CYISurfaceThread surfaceThread) {
        mSurfaceThread = surfaceThread;
    }

    /**
     * The listener tracks focus across the whole view tree, not only this view. Focusability in
     * touch mode lets requestFocus succeed during touch input.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // focus related
        getViewTreeObserver().addOnGlobalFocusChangeListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Because mCurrentlyFocusedView starts as null, the first input event always requests focus.
     */
    private void handleFocusForEvent() {
        // Makes sure that InputEvents are handled by this view rather than other widgets that might also be on this screen.
        // Unless another IYIFocusHandler is currently focused
        if (mCurrentlyFocusedView != this && !(mCurrentlyFocusedView instanceof IYIFocusHandler)) {
            requestFocus();
        }
    }

    /**
     * These are implemented in native code and called directly from input callbacks, so they run
     * on the thread that delivered the event.
     */
    native void nativeOnKeyEvent(int keyCode, int unicode, int keyState,
            boolean shift, boolean alt, boolean ctrl, boolean meta, boolean isRepeat);
    native void nativeOnTouchEvent(float x, float y, int pointerId, int action);
    native boolean nativeEventTargetIsPlatformView(float x, float y);
}
