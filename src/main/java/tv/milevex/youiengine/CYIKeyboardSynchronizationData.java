/*
 * Carries the placeholder text, character limit and cursor position that native code hands to
 * CYIEditText when it builds an input connection.
 */
package tv.milevex.youiengine;

/**
 * Keyboard synchronization data class used for JNI synchronization
 */
public class CYIKeyboardSynchronizationData {
  public String m_placeholderText;
  public int m_maxCharacterCount;
  public int m_currentCursorPosition;

  public CYIKeyboardSynchronizationData(String placeholderText, int maxCharacterCount, int currentCursorPosition) {
    this.m_placeholderText = placeholderText;
    this.m_maxCharacterCount = maxCharacterCount;
    this.m_currentCursorPosition = currentCursorPosition;
  }
}
