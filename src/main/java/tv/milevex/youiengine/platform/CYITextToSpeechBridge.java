/*
 * Drives Android TextToSpeech for native code and reports initialization, completion and errors
 * back to a native listener object. _setNativeListener supplies that object, and _initTextToSpeech
 * creates the engine once; only after onInit succeeds is the progress listener attached and the
 * native init event sent. _speak and _stop do nothing until the engine exists. Each callback is
 * re-posted to the engine queue through CYITextureView.postToEngineQueue and checks
 * mNativeListener there, so events arriving after the listener is cleared are dropped.
 */
package tv.milevex.youiengine.platform;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import tv.milevex.youiengine.CYITextureView;

public class CYITextToSpeechBridge {
    private final static String LOG_TAG = "CYITextToSpeechBridge";
    /**
     * The same id is passed with every utterance, so the callbacks cannot tell utterances apart.
     */
    private static final String UTTERANCE_ID = "YouiEngineUtterance";
    /**
     * Opaque handle passed back with each native event; while it is null no events are delivered.
     */
    private Object mNativeListener = null;
    private TextToSpeech mTextToSpeechManager = null;

    /**
     * Turns utterance callbacks into tasks on the engine queue; onStart sends nothing to native
     * code.
     */
    class ProgressListener extends UtteranceProgressListener {

        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(final String utteranceId) {
            CYITextureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (mNativeListener != null) {
                        nativeDoneSpeakingEvent(mNativeListener);
                    }
                }
            });
        }

        @Override
        public void onError(final String utteranceId) {
            CYITextureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (mNativeListener != null) {
                        nativeErrorEvent(mNativeListener, "");
                    }
                }
            });
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            // For example errorCode -5 becomes the reason "Error code: -5".
            final String error = "Error code: " + errorCode;
            CYITextureView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    if (mNativeListener != null) {
                        nativeErrorEvent(mNativeListener, error);
                    }
                }
            });
        }
    }

    void _setNativeListener(Object nativeListener) {
        mNativeListener = nativeListener;

        // The old engine is shut down and dropped, so the next _initTextToSpeech builds a new one.
        if (mNativeListener == null) {
            if (mTextToSpeechManager != null) {
                mTextToSpeechManager.shutdown();
            }
            mTextToSpeechManager = null;    // we no longer need to call into the native listener
        }
    }

    void _initTextToSpeech(Context context) {
        if (mTextToSpeechManager == null) {
            // At most one engine exists per bridge until _setNativeListener(null) clears it; the
            // application context keeps the engine independent of the caller's context.
            mTextToSpeechManager = new TextToSpeech(context.getApplicationContext(),
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status == TextToSpeech.SUCCESS) {
                                // The engine was shut down and dropped if the listener was cleared
                                // before this callback came.
                                if (mTextToSpeechManager == null) {
                                    return;
                                }
                                mTextToSpeechManager.setOnUtteranceProgressListener(new ProgressListener());
                                CYITextureView.postToEngineQueue(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mNativeListener != null) {
                                            nativeInitializeEvent(mNativeListener);
                                        }
                                    }
                                });
                            } else {
                                // The failed engine stays assigned, so later _initTextToSpeech
                                // calls do not retry until the listener is cleared.
                                Log.e(LOG_TAG, "Initilization failed!");
                                CYITextureView.postToEngineQueue(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mNativeListener != null) {
                                            nativeErrorEvent(mNativeListener, "");
                                        }
                                    }
                                });
                            }
                        }
                    });
        }
    }

    void _speak(String text) {
        if (mTextToSpeechManager != null) {
            // QUEUE_FLUSH drops anything being spoken or queued before this text; the null params
            // bundle means default settings.
            mTextToSpeechManager.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
        }
    }

    void _stop() {
        if (mTextToSpeechManager != null) {
            mTextToSpeechManager.stop();
        }
    }

    private native void nativeInitializeEvent(Object nativeListener);

    private native void nativeErrorEvent(Object nativeListener, String reason);

    private native void nativeDoneSpeakingEvent(Object nativeListener);

}
