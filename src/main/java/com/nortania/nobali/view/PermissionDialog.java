/*
 * Asks the user to enable a permission, with text chosen by a "type" argument and, for other
 * requests, by the device brand. newInstance puts the type into the arguments Bundle but keeps the
 * PermissionListener in a field. The two buttons call open or close and then dismiss. show and
 * dismiss are overridden to add and remove the fragment while allowing state loss, and the back
 * key is consumed so only the buttons close the dialog.
 */
package com.nortania.nobali.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.nortania.nobali.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class PermissionDialog extends DialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener {

    private PermissionListener mPermissionListener;

    /**
     * open runs for the OK button and close for the cancel button, each just before the dialog
     * dismisses.
     */
    public interface PermissionListener {
        void open();

        void close();
    }

    public void setPermissionListener(PermissionListener mPermissionListener) {
        this.mPermissionListener = mPermissionListener;
    }


    public static PermissionDialog newInstance(String type, PermissionListener mPermissionListener) {
        Bundle bundle = new Bundle();
        // The type survives fragment recreation through the arguments Bundle; the listener set
        // below does not.
        bundle.putString("type", type);
        PermissionDialog dialog = new PermissionDialog();
        dialog.setArguments(bundle);
        dialog.setPermissionListener(mPermissionListener);
        return dialog;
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

        String type = getArguments().getString("type");
        // Only the exact value "notification" selects the notification text; null, empty or any
        // other type goes on to the brand check.
        if (!TextUtils.isEmpty(type) && "notification".equals(type)) {
            hintContentView.setText(getResources().getText(R.string.permission_notification_enable_text));
        } else {
            // The brand is lower-cased first, so "Xiaomi" and "XIAOMI" both match. Redmi and
            // Xiaomi share one text, vivo has its own, and every other brand gets the default.
            if (TextUtils.equals(Build.BRAND.toLowerCase(), "redmi")
                    || TextUtils.equals(Build.BRAND.toLowerCase(), "xiaomi")) {
                hintContentView.setText(getResources().getText(R.string.permission_access_xiaomi));
            } else if (TextUtils.equals(Build.BRAND.toLowerCase(), "vivo")) {
                hintContentView.setText(getResources().getText(R.string.permission_access_vivo));
            } else {
                hintContentView.setText(getResources().getText(R.string.permission_access_default));
            }
        }
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                if (mPermissionListener != null) {
                    // The listener is called before dismissing, and the dialog closes even when no
                    // listener is set.
                    mPermissionListener.close();
                }
                dismiss();
                break;
            case R.id.ok:
                if (mPermissionListener != null) {
                    mPermissionListener.open();
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener on destroy stops the fragment from holding the caller after it is
        // gone.
        mPermissionListener = null;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Any exception from these reflective lookups is printed and does not stop the show below.
        try {
            Class c = Class.forName("android.support.v4.app.DialogFragment");
            Constructor con = c.getConstructor();
            Object dialogFragment = con.newInstance();
            Field dismissed = c.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(dialogFragment, false);
            Field shown = c.getDeclaredField("mShownByMe");
            shown.setAccessible(true);
            shown.set(dialogFragment, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss lets the dialog be added even after the host has saved its
        // state, where a plain commit would throw IllegalStateException. The transaction is
        // queued, not run at once.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Every dismiss, including the calls in onClick, goes through dismissAllowingStateLoss for
        // the same reason.
        dismissAllowingStateLoss();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes both the down and up back events; other keys fall through to default handling.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

}
