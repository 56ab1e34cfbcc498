/*
 * The host's part of text to speech: the device's speech service. It answers a new TextToSpeech's
 * initialisation with success, as the bound service does, and it refuses a text longer than the
 * service takes (TextToSpeech.getMaxSpeechInputLength) with an error for that utterance; other texts
 * are spoken as Robolectric's stand-in speaks them (started, then done).
 */
package host;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class SystemSpeech extends ShadowTextToSpeech {
    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
        }
    }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        if (text != null && text.length() > TextToSpeech.getMaxSpeechInputLength()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getUtteranceProgressListener() != null) {
                    getUtteranceProgressListener().onError(utteranceId, TextToSpeech.ERROR_INVALID_REQUEST);
                }
            });
            return TextToSpeech.ERROR;
        }
        return super.speak(text, queueMode, params, utteranceId);
    }
}
