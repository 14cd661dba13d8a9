/*
 * Undoes the calculator keyboard's window shift when its dialog is dismissed, calling through
 * adjustWindowFor because adjustWindow is private, and only when autoPosition is on.
 */
package app.util;

import android.content.DialogInterface;

class KeyboardDismissListener implements DialogInterface.OnDismissListener {
    final CalculatorKeyboard owner;

    KeyboardDismissListener(CalculatorKeyboard paramCharEditor) {
        this.owner = paramCharEditor;
    }

    @Override
    public void onDismiss(DialogInterface paramDialogInterface) {
        if (this.owner.autoPosition) {
            CalculatorKeyboard.adjustWindowFor(this.owner, true);
        }
    }
}
