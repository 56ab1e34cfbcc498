package tv.milevex.youiengine;

import android.text.InputType;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.prinoza.DeviceTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the engine's bridges rest on. */
public class EngineRulesTest extends DeviceTest {
    @Test
    public void networkTypesMapToTheEnginesKinds() {
        device.perform("engine new CYINetworkInformationBridge");
        // network line, then the engine's kind (0 none, 1 wifi, 2 mobile, 3 wired, 4 other) and mobile kind
        // (0 not mobile, 1 2G, 2 3G, 3 4G, 4 unknown).
        String[][] cases = {{"ethernet", "3", "0"}, {"wifi", "1", "0"}, {"wimax", "1", "0"}, {"bluetooth", "4", "0"},
                {"mobile EDGE", "2", "1"}, {"mobile UMTS", "2", "2"}, {"mobile LTE", "2", "3"}, {"mobile NR", "2", "4"},
                {"none", "0", "0"}};
        for (String[] c : cases) {
            device.perform("network " + c[0]);
            assertEquals(c[0], List.of("= " + c[1]), device.perform("engine CYINetworkInformationBridge _getNetworkType"));
            assertEquals(c[0], List.of("= " + c[2]), device.perform("engine CYINetworkInformationBridge _getMobileNetworkType"));
        }
    }

    @Test
    public void inputAndActionTypesMapToTheEditorsTypes() {
        int text = InputType.TYPE_CLASS_TEXT;
        int[][] inputs = {{1, InputType.TYPE_CLASS_PHONE}, {2, InputType.TYPE_CLASS_NUMBER},
                {3, text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS}, {4, text | InputType.TYPE_TEXT_VARIATION_URI},
                {5, text | InputType.TYPE_TEXT_VARIATION_PASSWORD},
                {0, text | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT}};
        int[][] actions = {{1, EditorInfo.IME_ACTION_GO}, {2, EditorInfo.IME_ACTION_SEARCH}, {3, EditorInfo.IME_ACTION_NEXT},
                {4, EditorInfo.IME_ACTION_DONE}, {0, EditorInfo.IME_ACTION_DONE}};
        for (int i = 0; i < inputs.length; i++) {
            EditorInfo editor = new EditorInfo();
            editText(inputs[i][0], actions[i % actions.length][0]).onCreateInputConnection(editor);
            assertEquals(inputs[i][1], editor.inputType);
            assertEquals(actions[i % actions.length][1] | EditorInfo.IME_FLAG_NO_FULLSCREEN, editor.imeOptions);
        }
    }

    /** The hidden edit text as the engine answers for a text field of these types. */
    private CYIEditText editText(int inputType, int actionType) {
        CYIActivity activity = (CYIActivity) device.activity();
        return new CYIEditText(activity, activity.getTextureView()) {
            @Override
            int nativeGetInputType() {
                return inputType;
            }

            @Override
            int nativeGetActionType() {
                return actionType;
            }
        };
    }

    @Test
    public void keyboardIsShownAndHiddenOnceForRepeatedRequests() {
        device.perform("engine CYIActivity _showKeyboard 3");
        // Already shown: the second request, and its limit of ten characters, is dropped.
        device.perform("engine CYIActivity _showKeyboard 10");
        assertTrue(device.perform("engine CYIActivity _setCurrentText Hello 5").contains("engine: text \"Hel\" cursor=3"));
        device.perform("engine CYIActivity _hideKeyboard");
        // Already hidden: the second request does not hide again, nor re-apply the hidden navigation bar.
        device.activity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        assertEquals(List.of("navigation bar: shown"), device.perform("engine CYIActivity _hideKeyboard"));
    }

    @Test
    public void theCursorIsPlacedWhenTheLimitIsOff() {
        device.perform("engine CYIActivity _showKeyboard -1");
        assertTrue(device.perform("engine CYIActivity _setCurrentText Hello 5").contains("engine: text \"Hello\" cursor=5"));
        // The paste menu pastes on the main thread; what is typed next goes after the pasted text.
        ((CYIActivity) device.activity()).pasteText("World");
        assertTrue(device.perform("key A").contains("engine: text \"HelloWorlda\" cursor=11"));
    }

    @Test
    public void screenDpiIsSwappedWhenTheDisplayIsTurned() {
        CYIActivity activity = (CYIActivity) device.activity();
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setXdpi(160);
        display.setYdpi(240);
        display.setRotation(Surface.ROTATION_0);
        // Measured anew in the display's natural orientation, then kept.
        activity.mNaturalOrientationScreenDPI = null;
        assertEquals(List.of("= {x=160.0, y=240.0}"), device.perform("engine CYIActivity getScreenDPI"));
        display.setRotation(Surface.ROTATION_90);
        assertEquals(List.of("= {x=240.0, y=160.0}"), device.perform("engine CYIActivity getScreenDPI"));
        display.setRotation(Surface.ROTATION_180);
        assertEquals(List.of("= {x=160.0, y=240.0}"), device.perform("engine CYIActivity getScreenDPI"));
    }
}
