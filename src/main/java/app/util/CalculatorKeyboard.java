/*
 * Shows a custom calculator keyboard in a bottom dialog and checks each key against the fragment
 * that precedes it. bind() stores the activity, context, target EditText, padding view and
 * optional enclosing dialog in static fields and installs a touch listener. Every later
 * constructor reads those fields, so bind() must run first. Construction measures where the field
 * sits, shifts the layout or the enclosing dialog up when the keyboard would cover it, and shows
 * the dialog. Dismissing the dialog undoes the shift through KeyboardDismissListener.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.garrivik.yantuyun.R;

/**
 * 自定义计算器键盘
 */
public class CalculatorKeyboard {
    /**
     * Static, so every instance shares it; only bind() assigns it.
     */
    private static Activity activity;
    private static Context context;
    static EditText editText;
    /**
     * Set only in the enclosing-dialog case of setUp(): half the window height minus half the
     * padding view's height.
     */
    int anchorOffset;
    /**
     * Field initializers run before the constructor body, so this is true when setUp() runs;
     * KeyboardDismissListener reads it as well.
     */
    boolean autoPosition = true;
    private  static  View view;
    private Dialog keyboardDialog;
    private static  Dialog anchorDialog;
    private Keyboard keyboard;
    private KeyboardView keyboardView;
    private int keyboardHeight;
    /**
     * Equals winHeight - keyboardHeight - (field top + field height). A negative value means the
     * keyboard would cover the field by that many pixels.
     */
    private int offset;
    //keyboard的数字字符
    private String digits = "0123456789";

    KeyboardView.OnKeyboardActionListener keyListener = new CalculatorKeyActionListener(this);
    /**
     *按键输入的反馈
     */
    boolean allowInput = true;
    /**
     * keyboard上的非数字按键
     */
    private  String[] specialKeys ={"\u0029", "+", "-", "*", "/",".","²","³","^", "\u0073","\u006e","\u0025","\u221a", "\u0028"};
    private  String[] basicOperators ={"+", "-", "*", "/"};


    /**
     * Needs bind() to have run, since setUp() reads the static fields. It ends by showing the
     * dialog, so constructing an instance is what makes the keyboard appear.
     */
    public CalculatorKeyboard(){
        setUp(activity);
    }
    /**
     * Measures the field, adjusts the window, then builds and shows the dialog. Example without an
     * enclosing dialog: window 1920, keyboard 800, field top 1100 and height 100 give offset 1920
     * - 800 - 1200 = -80, so adjustWindow(false) sets a top padding of -80 and moves the content
     * up.
     */
    @SuppressLint("NewApi")
    private void setUp(Activity activity){
        keyboard = new Keyboard(context,R.xml.calculaltor_keyboard);
        if (autoPosition) {
            this.keyboardHeight = keyboard.getHeight();
            int winHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
            int[] location = new int[2];
            int editTextHeight;

            if (anchorDialog != null) { // 外层是dialog时，以窗口中线为参照位置
                // location is set to the window's middle, and half the padding view is used as the
                // field height. For example, window 1920 and view 600 give location 960, height
                // 300 and anchorOffset 660.
                editTextHeight = view.getHeight() / 2;
                location[0] = location[1] = winHeight / 2;
                anchorOffset = location[1] - editTextHeight;
            } else {
                // This is the EditText's own height.
                editTextHeight = editText.getHeight();
                // Fills location with the field's x and y in its window; only the y in location[1]
                // is used.
                this.editText.getLocationInWindow(location);
            }
            this.offset = (winHeight - keyboardHeight - (location[1] + editTextHeight));
            Log.e("diffren", "---）"+offset);
            adjustWindow(false);
        }
        Log.e("create dialog", "---start");
        View inputView = activity.getLayoutInflater().inflate(R.layout.layout_keybosrd, null);
        keyboardView = (KeyboardView)inputView.findViewById(R.id.keyboardview);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(true);
        keyboardView.setOnKeyboardActionListener(keyListener);
        // On a freshly built instance this is always null, so every construction creates its own
        // dialog.
        if (keyboardDialog == null) {
            keyboardDialog = new Dialog(context);
            Window win = keyboardDialog.getWindow();
            win.requestFeature(1);
            keyboardDialog.setContentView(inputView);
            WindowManager.LayoutParams localLayoutParams = win
                    .getAttributes();
            int width = -1;
            localLayoutParams.width = width;
            localLayoutParams.height = -2;

            localLayoutParams.gravity = 80;
            localLayoutParams.dimAmount = 0.0F;
            win.setAttributes(localLayoutParams);
            // However the dialog is dismissed, this listener undoes the adjustment made above.
            keyboardDialog.setOnDismissListener(new KeyboardDismissListener( this));
        }

        keyboardDialog.show();
    }
    /**
     * Overwrites the shared statics, so binding another field redirects every keyboard constructed
     * afterwards. The installed touch listener constructs a keyboard each time a finger lifts.
     */
    public static void bind(Activity activity,View view, Context context ,EditText editText,Dialog anchorDialog ){
        //必须使用static的方式。否则bind并不起作用。
        CalculatorKeyboard.activity=activity;
        CalculatorKeyboard.editText=editText;
        CalculatorKeyboard.context=context;
        CalculatorKeyboard.anchorDialog=anchorDialog;
        CalculatorKeyboard.view =view;
        editText.setOnTouchListener(new EditTextTouchListener(editText,activity));
    }
    /**
     * Inserts key at index only when it may follow fragmentInput, and leaves the verdict in
     * allowInput. Some keys are rewritten first: ² becomes ^2, ³ becomes ^3, and sin, cos and tan
     * gain an opening bracket. Keys with no rule of their own, such as x, stay allowed. Example:
     * fragment "5" with key "²" inserts "^2"; fragment "+" with key "*" inserts nothing.
     */
    final void applyInput(Editable localEditable, int index, String fragmentInput,String key) {
        allowInput = true;
        // With nothing before the key, only special keys are checked. Other keys, including sin,
        // cos and tan, go in exactly as typed, without a bracket.
        if (fragmentInput.equals("")){
            for (int i=0 ;i<specialKeys.length;i++){
                if (specialKeys[i].equals(key)){
                    // Indices 2, 9, 10, 12 and 13 are "-", "s", "n", "√" and "(", the only special
                    // keys accepted when fragmentInput is empty. Reordering specialKeys changes this
                    // rule. Keys not in specialKeys stay allowed.
                    if (i==2 || i==9 || i==10 || i==12 || i==13){
                        allowInput = true;
                    }else{
                        allowInput = false;
                    }
                }
            }
        }else if(digits.contains(key)){
            if (fragmentInput.equals(")")){
                allowInput = false;
                return;
            }
            if (fragmentInput.equals("²")){
                allowInput = false;
                return;
            }
            if (fragmentInput.equals("³")){
                allowInput = false;
                return;
            }
            if (fragmentInput.equals(")")){
                allowInput = false;
                return;
            }
        }else{
            // From here the key is not a digit. digits.contains matches a substring, so a fragment
            // such as "23" counts as a digit.
            if (key.equals("\u0029")){
                if (digits.contains(fragmentInput)||fragmentInput.equals(")") ||
                        fragmentInput.equals("\u0028") ||fragmentInput.equals("x")||fragmentInput.equals("\u03c0")){
                    allowInput = true;
                }else{
                    allowInput = false;
                }

            }else if (key.equals("+")){
                if (digits.contains(fragmentInput)||fragmentInput.equals(")") ||
                        fragmentInput.equals("\u0028") ||fragmentInput.equals("x")||fragmentInput.equals("\u03c0")){
                    allowInput = true;
                }else{
                    allowInput = false;
                }
            }else if (key.equals("-")){
                if (digits.contains(fragmentInput)||fragmentInput.equals(")") ||
                        fragmentInput.equals("\u0028") ||fragmentInput.equals("x")||fragmentInput.equals("\u03c0")){
                    allowInput = true;
                }else{
                    allowInput = false;
                }

            }else if (key.equals("*")){
                if (digits.contains(fragmentInput)||fragmentInput.equals(")") ||
                         fragmentInput.equals("x")||fragmentInput.equals("\u03c0")){
                    allowInput = true;
                }else{
                    allowInput = false;
                }

            }else if (key.equals("/")){
                if (digits.contains(fragmentInput)||fragmentInput.equals(")") ||
                         fragmentInput.equals("x")||fragmentInput.equals("\u03c0")){
                    allowInput = true;
                }else{
                    allowInput = false;
                }
            }else if (key.equals(".")){
                if (digits.contains(fragmentInput)){
                    allowInput = true;
                }else{
                    allowInput = false;
                }

            }else if (key.equals("\u00b2")){
                if (digits.contains(fragmentInput)||fragmentInput.equals(")") ||
                        fragmentInput.equals("x")||fragmentInput.equals("\u03c0")){
                    allowInput = true;
                    key="^2";
                }else{
                    allowInput = false;
                }

            }else if (key.equals("\u00b3")){
                if (digits.contains(fragmentInput)||fragmentInput.equals(")") ||
                        fragmentInput.equals("x")||fragmentInput.equals("\u03c0")){
                    allowInput = true;
                    key="^3";
                }else{
                    allowInput = false;
                }

            }else if (key.equals("^")){
                if (digits.contains(fragmentInput)||fragmentInput.equals(")") ||
                        fragmentInput.equals("x")||fragmentInput.equals("\u03c0")){
                    allowInput = true;
                }else{
                    allowInput = false;
                }

            }else if (key.equals("sin")){
                if (fragmentInput.equals("+")|| fragmentInput.equals("-")||
                        fragmentInput.equals("*")|| fragmentInput.equals("/")||
                        fragmentInput.equals("\u0028") || fragmentInput.equals("\u221a")){
                    allowInput = true;
                    key="sin(";
                }else{
                    allowInput = false;
                }

            }else if (key.equals("cos")){
                if (fragmentInput.equals("+")|| fragmentInput.equals("-")||
                        fragmentInput.equals("*")|| fragmentInput.equals("/")||
                        fragmentInput.equals("\u0028") || fragmentInput.equals("\u221a")){
                    allowInput = true;
                    key="cos(";
                }else{
                    allowInput = false;
                }
            }else if (key.equals("tan")){
                if (fragmentInput.equals("+")|| fragmentInput.equals("-")||
                        fragmentInput.equals("*")|| fragmentInput.equals("/")||
                        fragmentInput.equals("\u0028") || fragmentInput.equals("\u221a")){
                    allowInput = true;
                    key="tan(";
                }else{
                    allowInput = false;
                }
            }else if (key.equals("%")){
                if (digits.contains(fragmentInput)||fragmentInput.equals(")")){
                    allowInput = true;
                }else{
                    allowInput = false;
                }

            }else if (key.equals("\u221a")){
                if (digits.contains(fragmentInput)||fragmentInput.equals("\u0028") ||
                        fragmentInput.equals("x")||fragmentInput.equals("+")||
                        fragmentInput.equals("-")||fragmentInput.equals("*")||fragmentInput.equals("/")){
                    allowInput = true;
                }else{
                    allowInput = false;
                }

            }else if (key.equals("\u0028")){
                if (fragmentInput.equals("")||fragmentInput.equals("\u0028")||
                        fragmentInput.equals("+")|| fragmentInput.equals("-")||
                        fragmentInput.equals("*")|| fragmentInput.equals("/")|| fragmentInput.equals("%")||
                        fragmentInput.equals("n")||fragmentInput.equals("s")){
                    allowInput = true;
                }else{
                    allowInput = false;
                }

            }else{
                // π has the same rule as √. Any other key reaching this else keeps the true value
                // set at the top.
                if (key.equals("\u03c0")){
                    if (digits.contains(fragmentInput)||fragmentInput.equals("\u0028") ||
                            fragmentInput.equals("x")||fragmentInput.equals("+")||
                            fragmentInput.equals("-")||fragmentInput.equals("*")||fragmentInput.equals("/")){
                        allowInput = true;
                    }else{
                        allowInput = false;
                    }
                }

            }

        }
        if(allowInput){
            localEditable.insert(index, key);
        }

    }
    // 供同包的关闭监听调用私有的adjustWindow
    static void adjustWindowFor(CalculatorKeyboard keyboard, boolean restore) {
        keyboard.adjustWindow(restore);
    }
    /**
     * 调整键盘显示的窗口
     */
    private void adjustWindow(boolean paramBoolean)
    {
        // false applies the offset and true undoes it. With a dialog and offset -140, the dialog's
        // y becomes -280. Without a dialog, a negative offset becomes the view's top padding,
        // shifting it up.
        if (!paramBoolean) {
            if ((anchorDialog != null) && (this.offset < 0)) {
                Window localWindow = anchorDialog.getWindow();
                WindowManager.LayoutParams localLayoutParams = localWindow
                        .getAttributes();
                Log.e("y position", "---）"+localLayoutParams.y);
                localLayoutParams.y = (this.offset * 2);
                Log.e("update y position", "---）"+localLayoutParams.y);
                localWindow.setAttributes(localLayoutParams);
            }else if(offset < 0){
                view.setPadding(0, offset, 0, 0);
            }

        } else {
            // Restoring mirrors applying: without an enclosing dialog the padding returns to 0,
            // and with one the window y returns to 0. Nothing changes when offset is not negative.
            if ((anchorDialog == null) && (this.offset < 0)) {
                view.setPadding(0, 0, 0, 0);
            }else if(offset < 0){
                Window localWindow = anchorDialog.getWindow();
                WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
                Log.e("1---", "--"+localLayoutParams.y);
                localLayoutParams.y= 0;
                Log.e("2---", "--"+localLayoutParams.y);
                localWindow.setAttributes(localLayoutParams);
            }
        }

    }
    // 移除输入键盘的窗口
    public boolean dismissKeyboardDialog() {
        // The reference is cleared after dismissing, so a second call returns false and does
        // nothing. The dismissal also triggers the window restore.
        if (keyboardDialog != null) {
            keyboardDialog.dismiss();
            keyboardDialog = null;
            return true;
        }
        return false;
    }
    public boolean hideKeyboard(){
        // INVISIBLE hides the keys but keeps their space; the dialog itself stays open.
        if ( keyboardView.getVisibility() == 0) {
            keyboardView.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }
    /**
     * Only the key view is made visible again; a dialog already dismissed is not reopened.
     */
    public void  showKeyboard(){
        int i= keyboardView.getVisibility();
        if (i == View.GONE || i == View.INVISIBLE) {
            keyboardView.setVisibility(View.VISIBLE);
        }

    }
}
