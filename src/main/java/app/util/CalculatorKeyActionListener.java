/*
 * Routes calculator key events to the edit text that CalculatorKeyboard holds statically, reading
 * its text and cursor on every event. Single-character keys arrive in onKey and keys with output
 * text in onText. Both meet in input, which pairs the key with the character before the cursor and
 * hands them to the owner. Press, release and swipe events are ignored.
 */
package app.util;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;

/**
 * Keys of the calculator keyboard. A key's code is its character (e.g. '7', '+', '√'); keys that
 * type several characters ("sin", "cos", "tan") give them as their output text. The delete key
 * removes the character before the cursor, the cancel and done keys close the keyboard. Every
 * other key goes through {@link CalculatorKeyboard#applyInput}, which checks it against the
 * character before the cursor.
 */
final class CalculatorKeyActionListener implements KeyboardView.OnKeyboardActionListener {
    final CalculatorKeyboard owner;

    CalculatorKeyActionListener(CalculatorKeyboard owner) {
        this.owner = owner;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        Editable editable = CalculatorKeyboard.editText.getText();
        int start = CalculatorKeyboard.editText.getSelectionStart();
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // At the start of the text there is nothing to delete.
            if (start > 0) {
                editable.delete(start - 1, start);
            }
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL || primaryCode == Keyboard.KEYCODE_DONE) {
            owner.dismissKeyboardDialog();
        } else {
            // The key code cast to a char is the typed text: code 55 gives "7".
            input(editable, start, String.valueOf((char) primaryCode));
        }
    }

    @Override
    public void onText(CharSequence text) {
        input(CalculatorKeyboard.editText.getText(),
                CalculatorKeyboard.editText.getSelectionStart(), text.toString());
    }

    private void input(Editable editable, int start, String key) {
        // The preceding text is one character, or "" at the start: text "12+" with the cursor at 3
        // gives "+".
        String before = start > 0 ? editable.subSequence(start - 1, start).toString() : "";
        owner.applyInput(editable, start, before, key);
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
