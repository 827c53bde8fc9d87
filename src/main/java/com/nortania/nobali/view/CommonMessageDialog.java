/*
 * Shows a two-line message dialog with one button that reports to an exit listener and then closes
 * itself. newInstance puts the listener and the text list into fields. onCreateView inflates the
 * layout, wires the button and copies the first two list entries into the hint views. Outside
 * touches and the back key do not close it, so the button is the only way out.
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

import java.util.ArrayList;

public class CommonMessageDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    private AppExitListener listener;

    public void setListener(AppExitListener listener) {
        this.listener = listener;
    }

    public void setDescArray(ArrayList<String> mDescArray) {
        this.mDescArray = mDescArray;
    }

    private ArrayList<String> mDescArray;

    /**
     * The listener and list are plain fields, not arguments, so an instance the framework
     * recreates has neither.
     */
    public static CommonMessageDialog newInstance(AppExitListener listener, ArrayList<String> mArray) {
        CommonMessageDialog dialog = new CommonMessageDialog();
        dialog.setListener(listener);
        dialog.setDescArray(mArray);
        return dialog;
    }

    private TextView mTextView1;
    private TextView mTextView2;
    private TextView authBtn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_common_message_layout, null, false);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(this);
        mTextView1 = view.findViewById(R.id.hint_1);
        mTextView2 = view.findViewById(R.id.hint_2);

        authBtn = view.findViewById(R.id.auth_btn);
        MyClickListener mMyClickListener = new MyClickListener();
        authBtn.setOnClickListener(mMyClickListener);

        initTextViewContent();
        return view;
    }

    private void initTextViewContent() {
        // Requires at least two entries; with fewer, the hint views keep their layout text. Null
        // or empty entries are shown as "".
        if (mDescArray != null && mDescArray.size() >= 2) {
            String content1 = TextUtils.isEmpty(mDescArray.get(0)) ? "" : mDescArray.get(0);
            String content2 = TextUtils.isEmpty(mDescArray.get(1)) ? "" : mDescArray.get(1);
            if (mTextView1 != null)
                mTextView1.setText(content1);
            if (mTextView2 != null)
                mTextView2.setText(content2);
        }
    }

    private class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.auth_btn:
                    // exit runs before dismiss, while the dialog is still showing; with no
                    // listener set, the button still closes the dialog.
                    if (listener != null)
                        listener.exit();
                    dismiss();
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the references on destroy stops the fragment from holding the caller's listener
        // and list after it is gone.
        this.listener = null;
        this.mDescArray = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes both the down and up back events and leaves other keys to default handling.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

}
