/*
 * youiengine.c - stand-in for the native UI engine (libyouiengine.so, loaded by
 * System.loadLibrary("youiengine")).
 *
 * It keeps no engine: it exports every native method the Java side declares and
 * answers as a working engine would (onCreate and surfaceCreated succeed, back is
 * left to the activity, nothing is handed back where Java accepts null), and it
 * prints one line per call that hands the engine something, through Java's
 * System.out.println so the lines go to the same stream as the Java output.
 * Per-frame and pure utility calls print nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *copy_str(const char *s)
{
    size_t n = strlen(s) + 1;
    char *d = malloc(n);
    if (d) memcpy(d, s, n);
    return d;
}

/* Print one line through java.lang.System.out.println(String). */
static void say(JNIEnv *env, const char *fmt, ...)
{
    va_list ap, ap2;
    va_start(ap, fmt);
    va_copy(ap2, ap);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *buf = n >= 0 ? malloc((size_t)n + 1) : NULL;
    if (buf) vsnprintf(buf, (size_t)n + 1, fmt, ap2);
    va_end(ap2);
    if (!buf || (*env)->ExceptionCheck(env)) { free(buf); return; }

    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID outId = sys ? (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;") : NULL;
    jobject out = outId ? (*env)->GetStaticObjectField(env, sys, outId) : NULL;
    jclass ps = out ? (*env)->GetObjectClass(env, out) : NULL;
    jmethodID println = ps ? (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V") : NULL;
    jstring line = println ? (*env)->NewStringUTF(env, buf) : NULL;
    if (line) (*env)->CallVoidMethod(env, out, println, line);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    free(buf);
    if (line) (*env)->DeleteLocalRef(env, line);
    if (ps) (*env)->DeleteLocalRef(env, ps);
    if (out) (*env)->DeleteLocalRef(env, out);
    if (sys) (*env)->DeleteLocalRef(env, sys);
}

/* Copy of a Java string's UTF chars ("null" for a null reference); free() it. */
static char *jtext(JNIEnv *env, jstring s)
{
    if (!s) return copy_str("null");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = copy_str(c ? c : "?");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Copy of o.toString() ("null" for a null reference); free() it. */
static char *otext(JNIEnv *env, jobject o)
{
    if (!o) return copy_str("null");
    jclass cls = (*env)->FindClass(env, "java/lang/Object");
    jmethodID m = cls ? (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;") : NULL;
    jstring s = m ? (jstring)(*env)->CallObjectMethod(env, o, m) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); s = NULL; }
    char *r = s ? jtext(env, s) : copy_str("?");
    if (s) (*env)->DeleteLocalRef(env, s);
    if (cls) (*env)->DeleteLocalRef(env, cls);
    return r;
}

#define B(x) ((x) ? "true" : "false")
#define P(x) ((long long)(x))
#define UNUSED (void)this_

/* ---- com.prinoza.common: messages to JavaScript ---- */

JNIEXPORT void JNICALL Java_com_prinoza_common_Bridge_emitToJavascript(JNIEnv *env, jobject this_, jstring eventName, jstring data)
{
    UNUSED; char *e = jtext(env, eventName), *d = jtext(env, data);
    say(env, "to JS: %s %s", e, d); free(e); free(d);
}

JNIEXPORT void JNICALL Java_com_prinoza_common_PlatformSendRNMessageModuleAndroidImpl_SendEventViaCPP(JNIEnv *env, jobject this_, jlong ptr, jstring evtType, jstring payload)
{
    UNUSED; (void)ptr; char *e = jtext(env, evtType), *d = jtext(env, payload);
    say(env, "to JS: %s %s", e, d); free(e); free(d);
}

/* ---- CYIActivity: lifecycle, surface, URLs ---- */

JNIEXPORT jboolean JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnCreate(JNIEnv *env, jobject this_, jobject assets, jstring bundlePath, jstring cachePath, jint sdk, jstring version)
{
    UNUSED; (void)assets; (void)bundlePath; (void)cachePath;
    char *v = jtext(env, version);
    say(env, "engine: onCreate %d %s", (int)sdk, v); free(v);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnStart(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: onStart"); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnResume(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: onResume"); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnPause(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: onPause"); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnStop(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: onStop"); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnDestroy(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: onDestroy"); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnDreamStarted(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: onDreamStarted"); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnDreamStopped(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: onDreamStopped"); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeSurfaceDestroyed(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: surfaceDestroyed"); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnGlobalStateDestroyed(JNIEnv *env, jclass this_)
{ UNUSED; say(env, "engine: onGlobalStateDestroyed"); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnLowMemory(JNIEnv *env, jobject this_, jint level)
{ UNUSED; say(env, "engine: onLowMemory %d", (int)level); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnOrientationChanged(JNIEnv *env, jobject this_, jboolean isPortrait)
{ UNUSED; say(env, "engine: onOrientationChanged portrait=%s", B(isPortrait)); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnWindowFocusChanged(JNIEnv *env, jobject this_, jboolean hasFocus)
{ UNUSED; say(env, "engine: onWindowFocusChanged %s", B(hasFocus)); }

/* The app does not handle back: the activity runs its default behaviour. */
JNIEXPORT jboolean JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnBackPressed(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: onBackPressed"); return JNI_FALSE; }

/* No engine state to save: null leaves the bundle without the key. */
JNIEXPORT jbyteArray JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeOnSaveInstanceState(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: onSaveInstanceState"); return NULL; }

JNIEXPORT jboolean JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeSurfaceCreated(JNIEnv *env, jobject this_, jobject surface, jfloat xDpi, jfloat yDpi)
{ UNUSED; (void)surface; (void)xDpi; (void)yDpi; say(env, "engine: surfaceCreated"); return JNI_TRUE; }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeSurfaceChanged(JNIEnv *env, jobject this_, jobject surface, jint w, jint h, jfloat xDpi, jfloat yDpi)
{ UNUSED; (void)surface; (void)xDpi; (void)yDpi; say(env, "engine: surfaceChanged %dx%d", (int)w, (int)h); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeSurfaceRedrawNeeded(JNIEnv *env, jobject this_, jobject surface)
{ UNUSED; (void)surface; say(env, "engine: surfaceRedrawNeeded"); }

/* Called every frame: silent. */
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeUpdate(JNIEnv *env, jobject this_, jboolean draw)
{ UNUSED; (void)env; (void)draw; }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeSetFirstLaunchUrl(JNIEnv *env, jobject this_, jstring url)
{ UNUSED; char *u = jtext(env, url); say(env, "engine: firstLaunchUrl %s", u); free(u); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIActivity_nativeIncomingUrlReceived(JNIEnv *env, jobject this_, jstring url)
{ UNUSED; char *u = jtext(env, url); say(env, "engine: incomingUrl %s", u); free(u); }

/* ---- CYIAppUtilities: profiling helpers, silent ---- */

JNIEXPORT jboolean JNICALL Java_tv_milevex_youiengine_CYIAppUtilities_nativeIsExtractAllAssetsEnabled(JNIEnv *env, jclass this_)
{ UNUSED; (void)env; return JNI_FALSE; }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIAppUtilities_EasyBlockBegin(JNIEnv *env, jclass this_, jstring name)
{ UNUSED; (void)env; (void)name; }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIAppUtilities_EasyBlockEnd(JNIEnv *env, jclass this_)
{ UNUSED; (void)env; }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIAppUtilities_EasyLogLibraryLoadTime(JNIEnv *env, jclass this_, jlong ticks)
{ UNUSED; (void)env; (void)ticks; }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIAppUtilities_EasySetThreadName(JNIEnv *env, jclass this_, jstring name)
{ UNUSED; (void)env; (void)name; }

/* ---- CYIEditText: keyboard ---- */

/* No text field is active: CYIEditText null-checks this and keeps its defaults. */
JNIEXPORT jobject JNICALL Java_tv_milevex_youiengine_CYIEditText_nativeSynchronizeKeyboard(JNIEnv *env, jobject this_)
{ UNUSED; (void)env; return NULL; }
JNIEXPORT jboolean JNICALL Java_tv_milevex_youiengine_CYIEditText_nativeBackKeyPressedPreIME(JNIEnv *env, jobject this_)
{ UNUSED; (void)env; return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_tv_milevex_youiengine_CYIEditText_nativeGetActionType(JNIEnv *env, jobject this_)
{ UNUSED; (void)env; return 0; }
JNIEXPORT jint JNICALL Java_tv_milevex_youiengine_CYIEditText_nativeGetInputType(JNIEnv *env, jobject this_)
{ UNUSED; (void)env; return 0; }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIEditText_nativeOnKeyEvent(JNIEnv *env, jobject this_, jint code, jint chr, jint action,
  jboolean shift, jboolean alt, jboolean ctrl, jboolean meta)
{
    UNUSED;
    say(env, "engine: key action=%d code=%d unicode=%d shift=%s alt=%s ctrl=%s meta=%s",
        (int)action, (int)code, (int)chr, B(shift), B(alt), B(ctrl), B(meta));
}

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIEditText_nativeOnSelectionChanged(JNIEnv *env, jobject this_, jint end)
{ UNUSED; say(env, "engine: selection %d", (int)end); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYIEditText_nativeOnTextChanged(JNIEnv *env, jobject this_, jstring text, jint cursor)
{ UNUSED; char *t = jtext(env, text); say(env, "engine: text \"%s\" cursor=%d", t, (int)cursor); free(t); }

/* ---- CYITextureView: input ---- */

JNIEXPORT jboolean JNICALL Java_tv_milevex_youiengine_CYITextureView_nativeEventTargetIsPlatformView(JNIEnv *env, jobject this_, jfloat x, jfloat y)
{ UNUSED; (void)env; (void)x; (void)y; return JNI_FALSE; }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYITextureView_nativeOnKeyEvent(JNIEnv *env, jobject this_, jint code, jint unicode, jint action,
  jboolean shift, jboolean alt, jboolean ctrl, jboolean meta, jboolean repeat)
{
    UNUSED;
    say(env, "engine: key action=%d code=%d unicode=%d shift=%s alt=%s ctrl=%s meta=%s repeat=%s",
        (int)action, (int)code, (int)unicode, B(shift), B(alt), B(ctrl), B(meta), B(repeat));
}

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_CYITextureView_nativeOnTouchEvent(JNIEnv *env, jobject this_, jfloat x, jfloat y, jint pointerId, jint action)
{ UNUSED; say(env, "engine: touch %g %g action=%d pointer=%d", (double)x, (double)y, (int)action, (int)pointerId); }

/* ---- network ---- */

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_network_CYINetworkInformationBridge_nativeNetworkStateEvent(JNIEnv *env, jobject this_, jint type)
{ UNUSED; say(env, "engine: CYINetworkInformationBridge.nativeNetworkStateEvent type=%d", (int)type); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_network_CYINetworkInformationBridge_nativeMobileNetworkTypeEvent(JNIEnv *env, jobject this_, jint type)
{ UNUSED; say(env, "engine: CYINetworkInformationBridge.nativeMobileNetworkTypeEvent type=%d", (int)type); }

/* ---- platform ---- */

/* Proxy views are only created by the engine; with no engine there is no texture. */
JNIEXPORT jint JNICALL Java_tv_milevex_youiengine_platform_CYIAndroidProxyView_nativeGetTextureHandle(JNIEnv *env, jobject this_, jlong ptr)
{ UNUSED; (void)env; (void)ptr; return 0; }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIAndroidProxyView_nativeOnTouchOccurred(JNIEnv *env, jobject this_)
{ UNUSED; say(env, "engine: CYIAndroidProxyView.nativeOnTouchOccurred"); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIAndroidProxyView_nativeTextureUpdated(JNIEnv *env, jobject this_, jlong ptr)
{ UNUSED; say(env, "engine: CYIAndroidProxyView.nativeTextureUpdated ptr=%lld", P(ptr)); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIAudioVolumeBridge_nativeVolumeChangedEvent(JNIEnv *env, jobject this_, jint volume)
{ UNUSED; say(env, "engine: CYIAudioVolumeBridge.nativeVolumeChangedEvent volume=%d", (int)volume); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIDeviceUtility_nativeSetAdvertisingId(JNIEnv *env, jclass this_, jstring id)
{ UNUSED; char *s = jtext(env, id); say(env, "engine: CYIDeviceUtility.nativeSetAdvertisingId id=%s", s); free(s); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIScreenReaderStatusBridge_nativeOnScreenReaderStateChanged(JNIEnv *env, jobject this_, jboolean enabled)
{ UNUSED; say(env, "engine: CYIScreenReaderStatusBridge.nativeOnScreenReaderStateChanged enabled=%s", B(enabled)); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYITelephonyInformationBridge_nativeCallStateChanged(JNIEnv *env, jclass this_, jint state)
{ UNUSED; say(env, "engine: CYITelephonyInformationBridge.nativeCallStateChanged state=%d", (int)state); }

JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYITextToSpeechBridge_nativeInitializeEvent(JNIEnv *env, jobject this_, jobject listener)
{ UNUSED; char *l = otext(env, listener); say(env, "engine: CYITextToSpeechBridge.nativeInitializeEvent listener=%s", l); free(l); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYITextToSpeechBridge_nativeErrorEvent(JNIEnv *env, jobject this_, jobject listener, jstring reason)
{
    UNUSED; char *l = otext(env, listener), *r = jtext(env, reason);
    say(env, "engine: CYITextToSpeechBridge.nativeErrorEvent listener=%s reason=%s", l, r); free(l); free(r);
}
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYITextToSpeechBridge_nativeDoneSpeakingEvent(JNIEnv *env, jobject this_, jobject listener)
{ UNUSED; char *l = otext(env, listener); say(env, "engine: CYITextToSpeechBridge.nativeDoneSpeakingEvent listener=%s", l); free(l); }

/* ---- web view ---- */

#define WV "engine: CYIWebViewController."
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIWebViewController_nativeNotifyAuthRequired(JNIEnv *env, jobject this_, jlong h, jstring host, jstring realm)
{
    UNUSED; char *a = jtext(env, host), *b = jtext(env, realm);
    say(env, WV "nativeNotifyAuthRequired handle=%lld host=%s realm=%s", P(h), a, b); free(a); free(b);
}
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIWebViewController_nativeNotifyLoadingStarted(JNIEnv *env, jobject this_, jlong h, jstring url)
{ UNUSED; char *u = jtext(env, url); say(env, WV "nativeNotifyLoadingStarted handle=%lld url=%s", P(h), u); free(u); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIWebViewController_nativeNotifyLoadingErrorOccurred(JNIEnv *env, jobject this_, jlong h, jstring desc)
{ UNUSED; char *d = jtext(env, desc); say(env, WV "nativeNotifyLoadingErrorOccurred handle=%lld description=%s", P(h), d); free(d); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIWebViewController_nativeNotifyLoadingFinished(JNIEnv *env, jobject this_, jlong h)
{ UNUSED; say(env, WV "nativeNotifyLoadingFinished handle=%lld", P(h)); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIWebViewController_nativeNotifyLoadingCancelled(JNIEnv *env, jobject this_, jlong h)
{ UNUSED; say(env, WV "nativeNotifyLoadingCancelled handle=%lld", P(h)); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_platform_CYIWebViewController_nativeNotifyViewAvailable(JNIEnv *env, jobject this_, jlong h, jobject view)
{ UNUSED; say(env, WV "nativeNotifyViewAvailable handle=%lld view=%s", P(h), view ? "set" : "null"); }

/* ---- player ---- */

#define PL "engine: CYIExoPlayer."
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_player_CYIExoPlayer_nativeOnPlayerStateChanged(JNIEnv *env, jobject this_, jlong p, jboolean playWhenReady, jint state)
{ UNUSED; say(env, PL "nativeOnPlayerStateChanged ptr=%lld playWhenReady=%s state=%d", P(p), B(playWhenReady), (int)state); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_player_CYIExoPlayer_nativeOnVideoBitrateChanged(JNIEnv *env, jobject this_, jlong p, jfloat video, jfloat total)
{ UNUSED; say(env, PL "nativeOnVideoBitrateChanged ptr=%lld video=%g total=%g", P(p), (double)video, (double)total); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_player_CYIExoPlayer_nativeOnAudioBitrateChanged(JNIEnv *env, jobject this_, jlong p, jfloat audio, jfloat total)
{ UNUSED; say(env, PL "nativeOnAudioBitrateChanged ptr=%lld audio=%g total=%g", P(p), (double)audio, (double)total); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_player_CYIExoPlayer_nativeOnTotalBitrateChanged(JNIEnv *env, jobject this_, jlong p, jfloat total)
{ UNUSED; say(env, PL "nativeOnTotalBitrateChanged ptr=%lld total=%g", P(p), (double)total); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_player_CYIExoPlayer_nativeOnVideoSizeChanged(JNIEnv *env, jobject this_, jlong p, jint w, jint h)
{ UNUSED; say(env, PL "nativeOnVideoSizeChanged ptr=%lld size=%dx%d", P(p), (int)w, (int)h); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_player_CYIExoPlayer_nativeOnTimedMetadataUpdate(JNIEnv *env, jobject this_, jlong p, jobject meta)
{ UNUSED; char *m = otext(env, meta); say(env, PL "nativeOnTimedMetadataUpdate ptr=%lld metadata=%s", P(p), m); free(m); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_player_CYIExoPlayer_nativeOnPlayerError(JNIEnv *env, jobject this_, jlong p, jstring msg)
{ UNUSED; char *m = jtext(env, msg); say(env, PL "nativeOnPlayerError ptr=%lld message=%s", P(p), m); free(m); }
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_player_CYIExoPlayer_nativeSetUserAgent(JNIEnv *env, jobject this_, jlong p, jstring ua)
{ UNUSED; char *u = jtext(env, ua); say(env, PL "nativeSetUserAgent ptr=%lld userAgent=%s", P(p), u); free(u); }

/* The license request is logged, not answered. */
JNIEXPORT void JNICALL Java_tv_milevex_youiengine_player_CYIExoPlayer_nativeCustomLicenseRequest(JNIEnv *env, jobject this_, jlong p, jstring url, jbyteArray data,
  jobjectArray headers, jobjectArray values)
{
    UNUSED; (void)values;
    char *u = jtext(env, url);
    say(env, PL "nativeCustomLicenseRequest ptr=%lld url=%s bytes=%d headers=%d", P(p), u,
        data ? (int)(*env)->GetArrayLength(env, data) : 0,
        headers ? (int)(*env)->GetArrayLength(env, headers) : 0);
    free(u);
}
