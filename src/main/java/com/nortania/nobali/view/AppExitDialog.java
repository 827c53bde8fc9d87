/*
 * Shows a non-cancelable two-button confirmation whose message is picked by a key string and whose
 * result goes to an AppExitListener. The cancel button calls cancel() and the confirm button calls
 * exit(), each after dismissing. The key and listener are fields set by newInstance, and onDestroy
 * clears the listener. onKey consumes the back key, so only the buttons close the dialog.
 */
package com.nortania.nobali.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.AppExitListener;

public class AppExitDialog extends DialogFragment implements DialogInterface.OnKeyListener{

    private String hintContent;

    private AppExitListener listener;

    public AppExitDialog() {
    }

    public void setHintContent(String hintContent) {
        this.hintContent = hintContent;
    }

    public void setListener(AppExitListener listener) {
        this.listener = listener;
    }

    public static AppExitDialog newInstance(AppExitListener listener, String hintContent) {
        AppExitDialog fragment = new AppExitDialog();
        fragment.setListener(listener);
        fragment.setHintContent(hintContent);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_need_net_layout, null, false);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(this);

        TextView cancelView = view.findViewById(R.id.cancel);
        TextView okView = view.findViewById(R.id.ok);
        TextView hintContentView = view.findViewById(R.id.hint_content);

        // A null or empty key shows the exit-app text. The keys "clear_cache", "sign_out",
        // "delete_items" and "user_delete" each pick their own string resource. Any other
        // non-empty key leaves the layout's own text. The literals are distinct, so at most one of
        // the separate ifs matches.
        if (TextUtils.isEmpty(hintContent)) {
            hintContentView.setText(getString(R.string.exit_app_content_text));
        } else {
            if ("clear_cache".equals(hintContent)) {
                hintContentView.setText(getString(R.string.clear_cache_tips));
            }
            if ("sign_out".equals(hintContent)) {
                hintContentView.setText(getString(R.string.sign_out_tips));
            }
            if ("delete_items".equals(hintContent)) {
                hintContentView.setText(getString(R.string.delete_items_tips));
            }
            if ("user_delete".equals(hintContent)) {
                hintContentView.setText(getString(R.string.user_delete_dialog_info));
            }
        }

        // The button labels are the same whichever message is shown.
        cancelView.setText(getString(R.string.exit_app_cancel_button));
        okView.setText(getString(R.string.exit_app_confirm_button));

        MyClickListener clickListener = new MyClickListener();
        cancelView.setOnClickListener(clickListener);
        okView.setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener means a click handled after destruction finds it null and skips
        // the callback.
        listener = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returns true for back-key events so the dialog never handles them; other keys get
        // default handling.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    private class MyClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel:
                    // Each button dismisses first and then notifies the listener, if there still
                    // is one.
                    dismiss();
                    if (listener != null) {
                        listener.cancel();
                    }
                    break;
                case R.id.ok:
                    dismiss();
                    if (listener != null) {
                        listener.exit();
                    }
                    break;
            }
        }
    }
}
