/*
 * Stops the system soft keyboard from opening when the bound field is touched, and opens the
 * calculator keyboard when the finger lifts. Every event returns false, so the EditText still
 * receives and handles each touch itself.
 */
package app.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.lang.reflect.Method;

final class EditTextTouchListener implements View.OnTouchListener {
    final EditText editText;
    final Activity activity;
    EditTextTouchListener(EditText editText, Activity activity) {
        this.editText = editText;
        this.activity=activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int i = event.getAction();
        switch (i) {
            case MotionEvent.ACTION_DOWN:
                Log.e("ACTION_DOWN","-----------2");
                if(Build.VERSION.SDK_INT<=10) {          //  当前android sdk版本号小于等于10，  2.3版本
                    editText.setInputType(0);               //即不显示系统软件盘。
                }else{                                                 //  当前android sdk版本号大于10， 3.0以上版本，注意3.0版本的sdk是11
                    // On newer releases the window's soft input is forced hidden and
                    // setShowSoftInputOnFocus(false) is called by reflection. A reflection failure
                    // is printed and ignored, leaving only the window setting.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    try {
                        Class<EditText> cls = EditText.class;
                        Method setShowSoftInputOnFocus;
                        setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", new Class[]{ boolean.class});
                        setShowSoftInputOnFocus.setAccessible(true);
                        setShowSoftInputOnFocus.invoke(editText, new Object[]{Boolean.valueOf(false)});
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                Log.e("ACTION_UP","-----------1");
                // Each lift constructs a new keyboard, whose constructor shows its dialog using
                // the statics from bind(); showKeyboard() then makes the key view visible.
                CalculatorKeyboard keyboardUtil = new CalculatorKeyboard();
                keyboardUtil.showKeyboard();
                break;
            default:
                break;
        }
        return false;

    }
}
