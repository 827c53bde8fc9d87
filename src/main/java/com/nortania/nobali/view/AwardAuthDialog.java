/*
 * Shows a consent dialog whose hint texts come from a list of strings and whose action button
 * works only after the user has toggled an agree image. newInstance stores the exit listener and
 * the text list in plain fields. onCreateView inflates the layout, wires one shared click handler
 * to the check image and the button, then fills the texts. Tapping the check image flips hasAgree
 * and swaps both drawables; tapping the button calls the listener's exit only while hasAgree is
 * true. The back key is consumed, and the button does not dismiss the dialog; closeDialog does
 * that.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.control.AppExitListener;

import java.util.ArrayList;

public class AwardAuthDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    private AppExitListener listener;

    public void setListener(AppExitListener listener) {
        this.listener = listener;
    }

    private ArrayList<String> mDescArray;

    public void setDescArray(ArrayList<String> mDescArray) {
        this.mDescArray = mDescArray;
    }

    /**
     * The listener and list live only in fields, not in the arguments Bundle, so an instance the
     * framework recreates starts with both null; the button then does nothing and the hints keep
     * their layout text.
     */
    public static AwardAuthDialog newInstance(AppExitListener listener, ArrayList<String> mArray) {
        AwardAuthDialog dialog = new AwardAuthDialog();
        dialog.setListener(listener);
        dialog.setDescArray(mArray);
        return dialog;
    }

    private TextView mTextView1;
    private TextView mTextView2;
    private TextView mTextView3;
    private ImageView mCheckBox;
    private TextView authBtn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_award_auth_layout, null, false);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setOnKeyListener(this);
        mTextView1 = view.findViewById(R.id.hint_1);
        mTextView2 = view.findViewById(R.id.hint_2);
        mTextView3 = view.findViewById(R.id.hint_3);

        mCheckBox = view.findViewById(R.id.check_img);
        authBtn = view.findViewById(R.id.auth_btn);
        MyClickListener mMyClickListener = new MyClickListener();
        mCheckBox.setOnClickListener(mMyClickListener);
        authBtn.setOnClickListener(mMyClickListener);

        initTextViewContent();
        return view;
    }

    private void initTextViewContent() {
        // Needs at least four entries, or nothing is set, and null or empty entries become "". The
        // entries at positions 1, 2 and 3 go to the three hint views in that order.
        if (mDescArray != null && mDescArray.size() >= 4) {
            String content1 = TextUtils.isEmpty(mDescArray.get(0)) ? "" : mDescArray.get(0);
            String content2 = TextUtils.isEmpty(mDescArray.get(1)) ? "" : mDescArray.get(1);
            String content3 = TextUtils.isEmpty(mDescArray.get(2)) ? "" : mDescArray.get(2);
            String content4 = TextUtils.isEmpty(mDescArray.get(3)) ? "" : mDescArray.get(3);
            if (mTextView1 != null)
                mTextView1.setText(content2);
            if (mTextView2 != null)
                mTextView2.setText(content3);
            if (mTextView3 != null)
                mTextView3.setText(content4);
        }
    }

    private boolean hasAgree;

    private class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.check_img:
                    changeViewState();
                    break;
                case R.id.auth_btn:
                    // Until the first tap on the check image hasAgree is false, so a button tap is
                    // ignored; either way the dialog stays open.
                    if (!hasAgree){
                        return;
                    }
                    if (listener != null)
                        listener.exit();
                    break;
            }
        }
    }

    private void changeViewState() {
        // Each tap flips the state, so two taps bring back the grey button; the drawable pair
        // keeps the look in step with hasAgree.
        hasAgree = !hasAgree;
        if (hasAgree) {
            mCheckBox.setImageResource(R.drawable.sleep_q_result_ok);
            authBtn.setBackgroundResource(R.drawable.blue_round_btn);
        } else {
            mCheckBox.setImageResource(R.drawable.round_checkbox_uncheck);
            authBtn.setBackgroundResource(R.drawable.grey_round_btn);
        }
    }

    public void closeDialog(){
        dismiss();
    }

    public void changeButtonText(String text){
        // Has no effect before onCreateView has found the button, or when text is null or empty.
        if (!TextUtils.isEmpty(text)&&authBtn!=null){
            authBtn.setText(text);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.listener = null;
        this.mDescArray = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returns true for both the down and up back events, so back never closes the dialog;
        // other keys fall through to default handling.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

}
