/*
 * Drives the engine's Java bridges through the device's engine command, each call given as class,
 * method and arguments. A returned value is printed after "= ", and each call into the engine is
 * printed as "engine: " with the native method's name. The tests cover locale and time, device
 * facts, secure storage, and the listeners for network, calls, volume, captions and the screen
 * reader. They also cover text to speech, the browser and web view, keyboard, keys and touches,
 * the engine's queue and thread, bars and platform views, and asset copying. Tests that change
 * process-wide defaults or the SDK level put them back in a finally block.
 */
package tv.milevex.youiengine;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.LocaleList;
import android.speech.tts.TextToSpeech;

import com.prinoza.DeviceTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's Java side, one job each, called as the engine calls it on the Android TV program. */
public class EngineBridgesTest extends DeviceTest {
    /**
     * Prefixes the engine command, so each call reads as class, method and arguments.
     */
    private List<String> engine(String call) {
        return device.perform("engine " + call);
    }

    @Test
    public void localeAndTimeFollowTheDeviceSettings() {
        // Saved because the locale and timezone commands change the JVM-wide defaults, which the
        // finally block restores for later tests.
        TimeZone zone = TimeZone.getDefault();
        LocaleList locales = LocaleList.getDefault();
        try {
            // Before any change, the device's locale gives US dollars.
            assertEquals(List.of("= [USD]"), engine("CYILocaleBridge _getCurrencies"));
            device.perform("locale de-DE,fr-CA");
            device.perform("timezone Europe/Berlin");
            device.perform("setting system time_12_24 24");
            // Each tag is split into language and country, and the raw string joins them with an
            // underscore.
            assertEquals(List.of("= [{languageCode=de, countryCode=DE, rawLocaleString=de_DE}, "
                    + "{languageCode=fr, countryCode=CA, rawLocaleString=fr_CA}]"), engine("CYILocaleBridge _getLocales"));
            // Currencies follow the locales in order, one for each country.
            assertEquals(List.of("= [EUR, CAD]"), engine("CYILocaleBridge _getCurrencies"));
            // With German first, the decimal point is a comma and the grouping separator a period.
            assertEquals(List.of("= ,"), engine("CYILocaleBridge _getLocalDecimalPoint"));
            assertEquals(List.of("= ."), engine("CYILocaleBridge _getLocalGroupingSeparator"));
            assertEquals(List.of("= true"), engine("CYILocaleBridge _uses24HourClock"));
            assertEquals(List.of("= Europe/Berlin"), engine("CYITimeZoneBridge _getTimeZone"));
            // The u-ca-japanese extension of the tag chooses the calendar.
            device.perform("locale ja-JP-u-ca-japanese");
            assertEquals(List.of("= japanese"), engine("CYILocaleBridge _getLocalCalendar"));
        } finally {
            TimeZone.setDefault(zone);
            LocaleList.setDefault(locales);
        }
    }

    @Test
    public void reportsDeviceFactsAndTheAdvertisingId() {
        assertEquals(List.of("= true"), engine("CYIDeviceTypeBridge isDeviceTV"));
        // Only the first two memory figures are matched; the later ones are left free.
        assertTrue(engine("CYIDeviceMetrics _getMemoryData").get(0).startsWith("= [2147483648, 1073741824, "));
        // Kept to show that setting android_id below changes the UUID.
        List<String> uuid = engine("CYIDeviceUtility _getDeviceUuid");
        // Without Google Play services the advertising id is empty.
        assertEquals(List.of("engine: CYIDeviceUtility.nativeSetAdvertisingId id="), engine("CYIDeviceUtility _getAdvertisingId"));
        // Sets the manufacturer, model and secure settings read below, after which isFireTV
        // answers true.
        device.perform("device Amazon AFTMM");
        device.perform("setting secure android_id 3f2a9c4e");
        device.perform("setting secure limit_ad_tracking 0");
        device.perform("setting secure advertising_id 38400000-8cf0-11bd-b23e-10b96e40000d");
        assertEquals(List.of("= Amazon"), engine("CYIDeviceUtility _getDeviceManufacturer"));
        assertEquals(List.of("= AFTMM"), engine("CYIDeviceUtility _getDeviceModelName"));
        assertEquals(List.of("= true"), engine("CYIDeviceTypeBridge isFireTV"));
        assertNotEquals(uuid, engine("CYIDeviceUtility _getDeviceUuid"));
        // With tracking not limited, the set advertising id is handed to the engine.
        assertEquals(List.of("engine: CYIDeviceUtility.nativeSetAdvertisingId id=38400000-8cf0-11bd-b23e-10b96e40000d"),
                engine("CYIDeviceUtility _getAdvertisingId"));
    }

    @Test
    public void aDeviceBeforeAndroid6WhoseWifiWasNeverOnHasNoMacAddress() {
        // A wifi info with no MAC address on SDK 22, below Android 6's level 23, must give an
        // empty string.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(null);
        shadowOf((WifiManager) device.activity().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertEquals(List.of("= "), engine("CYIDeviceUtility _getMACAddress"));
        } finally {
            // Restores the real SDK level, since the field is static and shared by later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void secureStorageStoresRetrievesAndRemovesUnderAName() {
        // setName chooses the store, and each value below is kept under that name.
        engine("CYISecureStorageBridge setName prinoza");
        engine("CYISecureStorageBridge storeValue token abc123");
        engine("CYISecureStorageBridge storeValue profile kids");
        assertEquals(List.of("= abc123"), engine("CYISecureStorageBridge retrieveValue token"));
        engine("CYISecureStorageBridge removeValue token");
        // A removed value reads as null, while the other key is untouched.
        assertEquals(List.of("= null"), engine("CYISecureStorageBridge retrieveValue token"));
        assertEquals(List.of("= kids"), engine("CYISecureStorageBridge retrieveValue profile"));
        engine("CYISecureStorageBridge setName app_setting");
        // Under a different name, the profile stored earlier is not found.
        assertEquals(List.of("= null"), engine("CYISecureStorageBridge retrieveValue profile"));
    }

    @Test
    public void networkCallVolumeCaptionsAndScreenReaderChangesReachTheEngine() {
        engine("new CYINetworkInformationBridge");
        engine("CYINetworkInformationBridge _startNetworkStateListener");
        // One change to LTE mobile gives two events: the network state and the mobile type.
        assertEquals(List.of("engine: CYINetworkInformationBridge.nativeNetworkStateEvent type=2",
                "engine: CYINetworkInformationBridge.nativeMobileNetworkTypeEvent type=3"), device.perform("network mobile LTE"));
        engine("CYITelephonyInformationBridge _startCallStateListener");
        // With the call listener started, ringing reaches the engine.
        assertEquals(List.of("engine: CYITelephonyInformationBridge.nativeCallStateChanged state=0"), device.perform("call ringing"));
        engine("CYITelephonyInformationBridge _stopCallStateListener");
        // After stopping, call changes send nothing.
        assertEquals(List.of(), device.perform("call idle"));
        engine("CYIAudioVolumeBridge startObservingVolumeChanges");
        // The first change to half volume sends the new level. Setting the same level again sends
        // nothing, so only changes are reported.
        assertEquals(List.of("engine: CYIAudioVolumeBridge.nativeVolumeChangedEvent volume=7"),
                engine("CYIAudioVolumeBridge adjustVolume 0.5"));
        assertEquals(List.of(), engine("CYIAudioVolumeBridge adjustVolume 0.5"));
        engine("CYIAudioVolumeBridge stopObservingVolumeChanges");
        device.perform("setting secure accessibility_captioning_enabled 1");
        // The captioning setting turned on reads as true.
        assertEquals(List.of("= true"), engine("CYIClosedCaptionsStatusBridge _getClosedCaptionsStatus"));
        engine("new CYIScreenReaderStatusBridge");
        engine("CYIScreenReaderStatusBridge _startObservingStatusChanges");
        // With observing started, turning TalkBack on reaches the engine as enabled=true.
        assertEquals(List.of("engine: CYIScreenReaderStatusBridge.nativeOnScreenReaderStateChanged enabled=true"),
                device.perform("talkback on"));
    }

    @Test
    public void volumeObservingStopsAfterTheUserLeftTheApp() {
        engine("CYIAudioVolumeBridge startObservingVolumeChanges");
        device.perform("home");
        // Leaving the app already stopped the observer, so the later stop prints nothing.
        assertEquals(List.of(), engine("CYIAudioVolumeBridge stopObservingVolumeChanges"));
        // Brings the app back before the test ends.
        device.perform("return");
    }

    @Test
    public void textToSpeechInitialisesSpeaksAndReportsErrors() {
        engine("new CYITextToSpeechBridge");
        // Speaking before a listener is set and before init sends nothing.
        assertEquals(List.of(), engine("CYITextToSpeechBridge _speak Too early"));
        engine("CYITextToSpeechBridge _setNativeListener reader");
        // Init reports to the listener set just before, by its name.
        assertEquals(List.of("engine: CYITextToSpeechBridge.nativeInitializeEvent listener=reader"),
                engine("CYITextToSpeechBridge _initTextToSpeech"));
        assertEquals(List.of("engine: CYITextToSpeechBridge.nativeDoneSpeakingEvent listener=reader"),
                engine("CYITextToSpeechBridge _speak Welcome to Prinoza TV"));
        // "la" repeated 2001 times is 4002 characters, over the 4000 that TextToSpeech accepts, so
        // an error event is sent instead of done.
        assertEquals(List.of("engine: CYITextToSpeechBridge.nativeErrorEvent listener=reader reason=Error code: -8"),
                engine("CYITextToSpeechBridge _speak " + "la".repeat(2001)));
    }

    @Test
    public void textToSpeechShutsItsEngineDownWhenTheListenerIsCleared() {
        engine("new CYITextToSpeechBridge");
        engine("CYITextToSpeechBridge _setNativeListener reader");
        engine("CYITextToSpeechBridge _initTextToSpeech");
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        engine("CYITextToSpeechBridge _setNativeListener null");
        // Clearing the listener with null shuts down the TextToSpeech instance created by the
        // earlier init.
        assertTrue(shadowOf(first).isShutdown());
        // The engine's answer comes only after it was let go.
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The late answer from the old instance must not spoil a new init, which still reports
        // exactly once.
        engine("CYITextToSpeechBridge _setNativeListener reader");
        assertEquals(List.of("engine: CYITextToSpeechBridge.nativeInitializeEvent listener=reader"),
                engine("CYITextToSpeechBridge _initTextToSpeech"));
    }

    @Test
    public void webOpensTheBrowserAndTheWebViewReportsItsLoads() {
        List<String> opened = engine("CYIWebBridge launchWebURL prinoza.example/help");
        assertEquals(List.of("= true", "start activity: http://prinoza.example/help"), opened);
        // The number is the handle that every later event of this view carries.
        engine("new CYIWebViewController 7");
        // A good load reports its start and then its finish.
        assertEquals(List.of("engine: CYIWebViewController.nativeNotifyLoadingStarted handle=7 url=https://prinoza.example/help",
                "engine: CYIWebViewController.nativeNotifyLoadingFinished handle=7"), engine("CYIWebViewController _loadUrl https://prinoza.example/help"));
        engine("CYIWebViewController _loadHTML <h1>Prinoza TV</h1>");
        assertEquals(List.of("engine: CYIWebViewController.nativeNotifyLoadingStarted handle=7 url=file:////no/such/page.html",
                "engine: CYIWebViewController.nativeNotifyLoadingErrorOccurred handle=7 description=net::ERR_FILE_NOT_FOUND",
                "engine: CYIWebViewController.nativeNotifyLoadingFinished handle=7"), engine("CYIWebViewController _loadFile /no/such/page.html"));
        // Back from the file lands on about:blank, where the HTML was loaded, and forward returns
        // to the file.
        assertEquals("engine: CYIWebViewController.nativeNotifyLoadingStarted handle=7 url=about:blank",
                engine("CYIWebViewController _navigateBack").get(0));
        assertEquals("engine: CYIWebViewController.nativeNotifyLoadingStarted handle=7 url=file:////no/such/page.html",
                engine("CYIWebViewController _navigateForward").get(0));
    }

    @Test
    public void aWebViewReleasedBeforeTheEngineHeardOfItIsNotHandedToIt() {
        // Leaves the app, so the engine is stopped while the views are created.
        device.perform("home");
        // The stopped engine runs at most what it was waiting for; the second view's news waits for the return.
        engine("new CYIWebViewController 7");
        engine("new CYIWebViewController 8");
        // The release happens before the return lets the waiting notice run.
        engine("CYIWebViewController _releaseNativePointer");
        // The return must not hand the engine a notice with handle 0 and no view.
        assertFalse(device.perform("return").contains("engine: CYIWebViewController.nativeNotifyViewAvailable handle=0 view=null"));
    }

    @Test
    public void keyboardAndTextReachTheEngine() {
        assertEquals(List.of("keyboard: shown"), engine("CYIActivity showKeyboard"));
        // The text and its cursor position reach the engine.
        assertTrue(engine("CYIActivity _setCurrentText Hello 5").contains("engine: text \"Hello\" cursor=5"));
        // A selection from 1 to 3 answers true and reaches the engine as selection 3.
        assertEquals(List.of("= true", "engine: selection 3"), engine("CYIActivity _setSelection 1 3"));
        // An end past the text still answers true but sends nothing to the engine.
        assertEquals(List.of("= true"), engine("CYIActivity _setSelection 2 40"));
        // The earlier 1 to 3 selection still holds, so typing a over "el" in Hello gives Halo with
        // the cursor at 2.
        assertEquals(List.of("engine: text \"Halo\" cursor=2"), device.perform("key A"));
        assertEquals(List.of("= Halo"), engine("CYIActivity getCurrentText"));
        assertEquals(List.of("keyboard: hidden"), engine("CYIActivity _hideKeyboard"));
    }

    @Test
    public void keysAndTouchesReachTheEngineAndBackFinishesWhenTheEngineDeclines() {
        // One press of DPAD_RIGHT, key code 22, gives a down event (action 0) and then an up event
        // (action 1).
        assertEquals(List.of("engine: key action=0 code=22 unicode=0 shift=false alt=false ctrl=false meta=false repeat=false",
                "engine: key action=1 code=22 unicode=0 shift=false alt=false ctrl=false meta=false repeat=false"),
                device.perform("key DPAD_RIGHT"));
        // A touch arrives as down then up at the same point.
        assertEquals(List.of("engine: touch 960 540 action=0 pointer=0", "engine: touch 960 540 action=1 pointer=0"),
                device.perform("touch 960 540"));
        // The engine declines Back, so the activity finishes, and the engine sees each teardown
        // step in this order.
        assertEquals(List.of("engine: onBackPressed", "activity: finishing", "engine: onPause", "engine: onStop",
                "engine: surfaceDestroyed", "engine: onDestroy", "engine: onGlobalStateDestroyed"), device.perform("key BACK"));
    }

    @Test
    public void aRunWaitedForMayPostToTheEngine() throws Exception {
        // Runs processEngineQueue on another thread with a runnable that itself posts to the
        // engine queue.
        Thread caller = new Thread(() -> CYITextureView.processEngineQueue(() -> CYITextureView.postToEngineQueue(() -> { })));
        caller.start();
        // Waits at most five seconds; a thread still alive then counts as stuck.
        caller.join(5000);
        boolean stuck = caller.isAlive();
        synchronized (CYITextureView.mNotifyEmpty) {
            CYITextureView.mNotifyEmpty.notifyAll(); // lets a stuck caller go, so the device can finish
        }
        // Asserted only after the notify, so a failing test does not leave the thread blocked.
        assertFalse(stuck);
    }

    @Test
    public void theEngineThreadStopsWhilePaused() throws Exception {
        CYITextureView view = ((CYIActivity) device.activity()).getTextureView();
        // The engine thread is kept so it can be restored, and a second surface thread is made to
        // stand in while paused.
        CYITextureView.CYISurfaceThread engine = view.getThread(), stopped = view.new CYISurfaceThread();
        CountDownLatch shutdown = new CountDownLatch(1);
        // The latch counts down when the stopped thread runs its shutdown runnable.
        stopped.setShutdownRunnable(shutdown::countDown);
        CYITextureView.pause();
        view.setThread(stopped);
        try {
            stopped.setRunning(true);
            stopped.start();
            // Waits until the new thread parks in WAITING, which shows that it stops instead of
            // running while paused.
            while (stopped.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            // Clearing running must still wake the thread and end it within five seconds, running
            // the shutdown runnable.
            stopped.setRunning(false);
            assertTrue(shutdown.await(5, TimeUnit.SECONDS));
        } finally {
            // Puts back the view's own thread and resumes, so the device can finish as usual.
            view.setThread(engine);
            CYITextureView.resume();
        }
    }

    @Test
    public void barsShowAndHideAndAPlatformViewIsPlaced() {
        assertEquals(List.of("status bar: shown"), engine("CYIActivity setStatusBarVisibility true"));
        assertEquals(List.of("navigation bar: shown"), engine("CYIActivity setNavigationBarVisibility true"));
        assertEquals(List.of("navigation bar: hidden"), engine("CYIActivity setNavigationBarVisibility false"));
        // A new proxy view starts at full screen: 1920x1080 at 0,0.
        assertEquals(List.of("platform views: 0,0 1920x1080"), engine("new CYIAndroidProxyView 42"));
        assertEquals(List.of("platform views: 100,50 640x360"), engine("CYIAndroidProxyView _setViewRectangle 100 50 640 360"));
        // Hiding keeps the rectangle and marks the view hidden.
        assertEquals(List.of("platform views: 100,50 640x360 hidden"), engine("CYIAndroidProxyView _setVisibility false"));
        // Cleanup removes the view, leaving none.
        assertEquals(List.of("platform views: none"), engine("CYIAndroidProxyView _cleanup"));
    }

    @Test
    public void assetsAreCopiedAsTheirVersionDecidesAndDreamsReachTheEngine() throws Exception {
        File files = device.activity().getFilesDir();
        File version = new File(files, CYIAppUtilities.EXTRACTED_ASSETS_VERSION_FILENAME);
        // At start the extracted assets are recorded as version 1.
        assertEquals("1", Files.readString(version.toPath()).trim());
        // An upgrade: the version recorded differs, so the old assets go and the new version is recorded.
        Files.writeString(version.toPath(), "0\n");
        // A file left under the assets folder, which must be gone after the copy.
        File stale = new File(files, "assets/assets/old.txt");
        stale.getParentFile().mkdirs();
        Files.writeString(stale.toPath(), "old");
        assertEquals(List.of("= true"), engine("CYIAppUtilities copyAssetsIfRequired"));
        // The old file is removed and version 1 is written back.
        assertTrue(!stale.exists() && Files.readString(version.toPath()).trim().equals("1"));
        // Dream start and stop each reach the engine once.
        assertEquals(List.of("engine: onDreamStarted"), device.perform("dream on"));
        assertEquals(List.of("engine: onDreamStopped"), device.perform("dream off"));
    }

    @Test
    public void anAssetMissingOrFailingToCopyIsAFailure() {
        AssetManager assets = device.activity().getAssets();
        File target = new File(device.activity().getFilesDir(), "copied");
        // A missing asset gives false and creates nothing at the target.
        assertFalse(CYIFileUtilities.copyAssetFileOrFolder(assets, "no/such", target.getPath()));
        assertFalse(new File(target, "no/such").exists());
        // A folder stands where one of the folder's files goes, so that file cannot be written.
        assertTrue(new File(target, "images/clock_font.png").mkdirs());
        // The folder in the file's place makes the copy of images fail, so the result is false.
        assertFalse(CYIFileUtilities.copyAssetFileOrFolder(assets, "images", target.getPath()));
    }
}
