/*
 * Shows a borderless, non-cancellable dialog that only its two buttons can close. The cancel
 * button dismisses it. The settings button dismisses it and then opens the system wireless
 * settings screen. Touches outside and the back key are both consumed, so the user has to pick a
 * button.
 */
package com.nortania.nobali.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.nortania.nobali.R;

/**
 * 没有网络时的提示框: 取消关闭, 去设置打开系统的网络设置
 */
public class NeedNetDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    public NeedNetDialog() {
    }

    public static NeedNetDialog newInstance() {
        return new NeedNetDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog gets its content, which
        // DialogFragment sets only after onCreateView returns, so this comes first.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_need_net_layout, null, false);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // Registering this fragment as the key listener sends every key event to onKey below while
        // the dialog is showing.
        getDialog().setOnKeyListener(this);

        TextView cancelView = view.findViewById(R.id.cancel);
        TextView okView = view.findViewById(R.id.ok);
        TextView hintContentView = view.findViewById(R.id.hint_content);
        hintContentView.setText(getString(R.string.net_dialog_net_info));
        cancelView.setText(getString(R.string.exit_app_cancel_button));
        okView.setText(getString(R.string.net_dialog_setting));

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before starting settings means the dialog is already gone when the
                // user comes back.
                dismiss();
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        return view;
    }

    /**
     * Returning true for KEYCODE_BACK consumes both the down and up events of the back key; every
     * other key returns false and is handled normally.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // 返回键不关闭, 只能点按钮
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
