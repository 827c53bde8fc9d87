/*
 * Static helpers that hide, show or toggle the soft keyboard and open the input method picker,
 * each by getting InputMethodManager from the given view's or context's system services. Hiding
 * needs the view's window token, so it does nothing for a null view or one not attached to a
 * window, while showing needs the view to take focus first. No state is kept between calls.
 */
package com.nortania.nobali.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 键盘帮助类。<p>
 * 
 * 
 */
public class InputMethodUtils {
    private static final int ERROR = 10;

    /**
     * 隐藏当前Activity的输入法<p>
     * Activity必须包含至少一个包含焦点的View<br>
     * 如需隐藏指定控件的输入法，请调用{@link #hideSoftInput(View)}
     * @param context
     */
    public static void hideSoftInput(Activity context) {
        // getCurrentFocus returns null when no view in the activity has focus, and the view
        // overload then does nothing.
        hideSoftInput(context.getCurrentFocus());
    }

    /**
     * 隐藏输入法<p>
     * 
     * @param view
     */
    public static void hideSoftInput(View view) {
        if (view != null) {
            IBinder binder = view.getWindowToken();
            if (binder != null) {
                InputMethodManager imm = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(binder, 0);
            }
        }
    }

    /**
     * 显示输入法<p>
     * @param view 需要获取焦点的输入控件
     */
    public static void showSoftInput(View view) {
        // If the view cannot take focus, requestFocus returns false and the keyboard is not
        // requested.
        if (view != null && view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * 显示所有可用的输入法<p>
     * @param context
     */
    public static void showInputMethodPicker(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();
    }

    /**
     * 强制性开启/关闭输入法<p>
     * @param view
     */
    public static void toggleSoftInput(View view) {
        // The view must be non-null here, since it is used without a check to reach the system
        // service.
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        // The toggle acts on the keyboard state left by the forced show just above, so the two
        // calls must stay in this order.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
