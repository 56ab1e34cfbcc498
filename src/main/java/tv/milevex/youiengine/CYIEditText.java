package tv.milevex.youiengine;

import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.nio.CharBuffer;

/**
 * This edit text is a hidden android edit text that is used to communicate with the main engine thread. You should
 * not have multiple edit texts defined in You.i Canvas at the same time and expect multiple edit texts to work.
 *
 * The input type and action type are synchronized from the engine when the input connection is created.
 */
public class CYIEditText extends EditText implements IYIFocusHandler
{
  /**
   * Hidden EditText that mirrors IME input to the engine, limits length and maps engine input and
   * action types.
   */
  private static final String LOG_TAG = "CYIEditText";
  View mSurfaceView;
  /**
   * A value of 0 or below turns off truncation in onTextChanged.
   */
  int mMaxCharacters = Integer.MAX_VALUE;
  int mPreviousSelectionEnd;
  int mActionType = EditorInfo.IME_ACTION_DONE;

  // Flag that should be enabled while updating the text field, so that setText()
  // (which calls back through onTextChanged)
  // does not trigger a text-changed event back to the engine. This can result in
  // the engine (i.e. pasting in the edit)
  // being duped into thinking the user updated the edit and processing this update twice.
  boolean mIgnoreUpdates = false;

  /**
   * Constructor for CYIEditText.
   */
  public CYIEditText(CYIActivity activity, View surfaceView) {
    super(activity);

    mSurfaceView = surfaceView;
    setSingleLine(true);
  }

  /**
   * Set the maximum allowed characters you would like to allow this edit text to take in.
   * @param max Maximum Characters this edit text may take in (-1 to disable max).
   */
  public void setMaxCharacters(int max) {
    mMaxCharacters = max;
  }

  /**
   * Get the maximum allowed characters for this edit text.
   * @return Maximum allowed characters number.
   */
  public int getMaxCharacters() {
    return mMaxCharacters;
  }


  public void setIgnoreUpdates(boolean ignoreChanges)
  {
    mIgnoreUpdates = ignoreChanges;
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
  {
    boolean shouldNotify = true;

    // On Fire TV, number fields can receive non-digits, so they are stripped before the engine
    // sees them.
    if (text.length() > 0 && CYIDeviceTypeBridge.isFireTV() && isOfInputType(InputType.TYPE_CLASS_NUMBER))
    {
      String newValue = "";
      int charactersRemoved = 0;

      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);

        if (Character.isDigit(c)) {
          newValue += String.valueOf(c);
        }
        else {
          charactersRemoved++;
        }
      }

      if (charactersRemoved > 0) {
        // Indicate that we should not notify the engine of the text change, and instead wait for the editor to fire another
        // onTextChanged. Valid characters are kept
        setCurrentText(newValue, start + lengthAfter - charactersRemoved);
        shouldNotify = false;
      }
    }
    else if (mMaxCharacters > 0 && length() > mMaxCharacters) {
      // Only the first mMaxCharacters characters are kept, and the cursor is placed at the end.
      final String maxCharacterCountText = text.toString().substring(0, mMaxCharacters);

      setCurrentText(maxCharacterCountText, mMaxCharacters);
      shouldNotify = false;
    }

    if (shouldNotify && !mIgnoreUpdates) {
      // The selection is read on the engine thread when the task runs, not when the text changed.
      CYITextureView.postToEngineQueue(new Runnable() {
        @Override
        public void run() {
          mPreviousSelectionEnd = getSelectionEnd();
          nativeOnTextChanged(getText().toString(), mPreviousSelectionEnd);
        }
      });
    }
  }

  private boolean isOfInputType(final int typeToCheck)
  {
    return (getInputType() & typeToCheck) == typeToCheck;
  }

  @Override
  public void onSelectionChanged(int selStart, int selEnd) {
    CYITextureView.postToEngineQueue(new Runnable() {
      @Override
      public void run() {
        final int currentSelectionEnd = selEnd;

        // Only a change in selection end is reported, which avoids repeating what
        // nativeOnTextChanged already sent.
        if (mPreviousSelectionEnd != currentSelectionEnd) {
          mPreviousSelectionEnd = currentSelectionEnd;
          nativeOnSelectionChanged(currentSelectionEnd);
        }
      }
    });
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs)
  {
    InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
    // This default applies to unknown native types, and the else branch then adds capitalisation
    // and autocorrect.
    outAttrs.inputType = InputType.TYPE_CLASS_TEXT;

    int nativeInputType = nativeGetInputType();

    // Native input types: 1 phone, 2 number, 3 email, 4 URI, 5 password.
    if (nativeInputType == 1) {
      outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
    }
    else if (nativeInputType == 2) {
      outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
    }
    else if(nativeInputType == 3) {
      outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }
    else if(nativeInputType == 4) {
      outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
    }
    else if(nativeInputType == 5){
      outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }
    else
    {
      outAttrs.inputType |= EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
                          | EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT;
    }

    outAttrs.initialCapsMode = inputConnection.getCursorCapsMode(outAttrs.inputType);

    final int nativeActionType = nativeGetActionType();

    // Native action types: 1 go, 2 search, 3 next, 0 or 4 done. Any other value keeps the
    // imeOptions set by super.
    if (nativeActionType == 1) {
      outAttrs.imeOptions = EditorInfo.IME_ACTION_GO;
    }
    else if (nativeActionType == 2) {
      outAttrs.imeOptions = EditorInfo.IME_ACTION_SEARCH;
    }
    else if (nativeActionType == 3) {
      outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
    }
    else if (nativeActionType == 4 || nativeActionType == 0) {
      outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
    }

    // The action is saved before the flag is OR-ed in, so onEditorAction later compares against a
    // plain action code.
    mActionType = outAttrs.imeOptions;
    outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;

    CYIKeyboardSynchronizationData keyboardSynchronizationData = nativeSynchronizeKeyboard();

    if (keyboardSynchronizationData != null) {
      // The engine's limit replaces any earlier value every time a connection is created.
      setMaxCharacters(keyboardSynchronizationData.m_maxCharacterCount);
      outAttrs.initialSelStart = keyboardSynchronizationData.m_currentCursorPosition;
      outAttrs.initialSelEnd = keyboardSynchronizationData.m_currentCursorPosition;
      outAttrs.hintText = CharBuffer.wrap(keyboardSynchronizationData.m_placeholderText);
    }

    return inputConnection;
  }

  void setCurrentText(final String text, final int cursorPosition) {
    // The cursor is clamped to the new text length. A position beyond an enabled max or below zero
    // is logged, and the selection is left unset.
    final int limitedCursorPosition = Math.min(text.length(), cursorPosition);

    setText(text);
    if ((getMaxCharacters() > 0 && limitedCursorPosition > getMaxCharacters()) || limitedCursorPosition < 0) {
      Log.e(LOG_TAG, "Requested selection is out of bounds for current text. Android EditText may be out of sync with the active CYITextEditView.");
    }
    else {
      setSelection(limitedCursorPosition, limitedCursorPosition);
    }
  }

  void pasteText(final String text) {
    final int currentCursorPosition = getSelectionEnd();
    final String currentText = getText().toString();
    // Line separators become spaces because the field is single-line.
    final String textToSet = (currentText.substring(0, currentCursorPosition) + text + currentText.substring(currentCursorPosition)).replaceAll(System.getProperty("line.separator"), " ");

    setText(textToSet);

    // If setText changed the length, the cursor is clamped to the resulting text.
    final int limitedCursorPosition = Math.min(currentCursorPosition + text.length(), getText().toString().length());

    if ((getMaxCharacters() > 0 && limitedCursorPosition > getMaxCharacters()) || limitedCursorPosition < 0) {
      Log.e(LOG_TAG, "Requested selection is out of bounds for current text. Android EditText may be out of sync with the active CYITextEditView.");
    }
    else {
      setSelection(limitedCursorPosition, limitedCursorPosition);
    }
  }

  /**
   * Set the native cursor position from an exterior call. This will update the android soft keyboard's text edit area.
   * This should only be called to update the external android side of the native view.
   * @param start  Start of the selection
   * @param end End of the selection
   */
  void setSelectionFromNative(final int start, final int end) {
    final int length = getText().toString().length();

    // An out-of-range selection is logged and ignored, since setSelection would throw.
    if (start < 0 || start > length || end < 0 || end > length) {
      Log.e(LOG_TAG, "Requested selection is out of bounds for current text. Android EditText may be out of sync with the active CYITextEditView.");
    }
    else {
      setSelection(
        start,
        end
      );
    }
  }

  native void nativeOnSelectionChanged(int end);
  native void nativeOnTextChanged(String text, int selectionEnd);
  native CYIKeyboardSynchronizationData nativeSynchronizeKeyboard();
  native int nativeGetInputType();
  native int nativeGetActionType();
  native boolean nativeBackKeyPressedPreIME();
  native void nativeOnKeyEvent(final int keyCode, final int characterValue, final int keyEventType, final boolean isShiftPressed, final boolean isAltPressed, final boolean isCtrlPressed, final boolean isMetaPressed);

  private void SendFocusKeyEvent(int keyCode, KeyEvent keyEvent)
  {
    final int characterValue = keyEvent.getUnicodeChar(keyEvent.getMetaState());
    final boolean isShiftPressed = keyEvent.isShiftPressed();
    final boolean isCtrlPressed = keyEvent.isCtrlPressed();
    final boolean isAltPressed = keyEvent.isAltPressed();
    final boolean isMetaPressed = keyEvent.isMetaPressed();

    // Engine key event type: 0 = key down, 1 = key up, 3 = other actions.
    int keyEventType = 3;

    switch(keyEvent.getAction()) {
      case KeyEvent.ACTION_DOWN:
        keyEventType = 0;
        break;
      case KeyEvent.ACTION_UP:
        keyEventType = 1;
        break;
    }

    // The return value is ignored here. The call runs for its side effect before the keyboard is
    // hidden and the key is sent.
    nativeBackKeyPressedPreIME();
    ((CYIActivity)getContext()).onKeyboardHidden();

    nativeOnKeyEvent(keyCode, characterValue, keyEventType, isShiftPressed, isAltPressed, isCtrlPressed, isMetaPressed);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
    boolean shouldTransmitEvent = false;

    if (!CYIDeviceTypeBridge.isFireTV())
    {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
          shouldTransmitEvent = nativeBackKeyPressedPreIME();
          ((CYIActivity) getContext()).onKeyboardHidden();
        }
      }

      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
          // On non-Fire TV devices the enter release is consumed so the IME does not act on it as
          // well.
          shouldTransmitEvent = true;  // Consume the enter key release before the IME handles it.
        }
      }
    }

    // Navigation key handling for non-TV devices
    if (CYIDeviceTypeBridge.isDeviceTV(mSurfaceView.getContext()) == false && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
    {
      // The diagonal D-pad key codes exist only from API 24, so the range check is gated on that
      // version.
      if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode || KeyEvent.KEYCODE_TAB == keyCode || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && keyCode >= KeyEvent.KEYCODE_DPAD_UP_LEFT && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT))
      {
        SendFocusKeyEvent(keyCode, keyEvent);
        shouldTransmitEvent = true;
      }
      else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
      {
        // Left leaves the field only when the cursor sits at the start and nothing is selected.
        if (getSelectionStart() == 0 && getSelectionEnd() == 0)
        {
          SendFocusKeyEvent(keyCode, keyEvent);
          shouldTransmitEvent = true;
        }
      }
      else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)
      {
        int textLength = getText().toString().length();

        // Right leaves the field only when the cursor sits at the end and nothing is selected.
        if (getSelectionStart() == textLength && getSelectionEnd() == textLength)
        {
          SendFocusKeyEvent(keyCode, keyEvent);
          shouldTransmitEvent = true;
        }
      }
      else if (KeyEvent.KEYCODE_ENTER == keyCode)
      {
        // Forward the enter key as the current editor action.
        onEditorAction(mActionType);
        shouldTransmitEvent = true;
      }
    }

    return shouldTransmitEvent;
  }


  @Override
  public void onEditorAction(int actionCode)
  {
    if (actionCode == EditorInfo.IME_ACTION_GO || actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_SEARCH)
    {
      // Go, done and search all reach the engine as an enter key down.
      mSurfaceView.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

      if (CYIDeviceTypeBridge.isDeviceTV(mSurfaceView.getContext()) && CYIDeviceTypeBridge.isFireTV()) {
        // Fire TV devices also get a ctrl+tab key event after enter.
        KeyEvent additionalKeyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_CTRL_ON);
        mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, additionalKeyEvent);
      }
    }
    else if (actionCode == EditorInfo.IME_ACTION_NEXT)
    {
      // Next is sent as ctrl+tab, and previous as ctrl+shift+tab.
      KeyEvent keyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_CTRL_ON);
      mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, keyEvent);
    }
    else if (actionCode == EditorInfo.IME_ACTION_PREVIOUS)
    {
      KeyEvent keyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
      mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, keyEvent);
    }
  }
}
