/*
 * Non-cancellable dialog fragment that shows the remaining storage in a one-button message.
 * newInstance stores the amount in the arguments. onCreateView reads it into the hint text, hides
 * the cancel button and wires OK to dismiss. onKey swallows the back key, so OK is the only way to
 * close the dialog.
 */
package com.nortania.nobali.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.nortania.nobali.R;

/**
 * 存储空间不足(不到2G)时的提示框, 显示当前剩余的空间
 */
public class MemoryNotEnoughDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    /**
     * The empty public constructor lets the system recreate the fragment; the amount survives
     * because it lives in the arguments.
     */
    public MemoryNotEnoughDialog() {
    }

    /**
     * @param currentMemory 剩余空间(GB), 如 "1.50"
     */
    public static MemoryNotEnoughDialog newInstance(String currentMemory) {
        MemoryNotEnoughDialog fragment = new MemoryNotEnoughDialog();
        Bundle args = new Bundle();
        args.putString("current_memory", currentMemory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Reuses the network-prompt layout and fills only its hint, cancel and OK views.
        View view = inflater.inflate(R.layout.dialog_need_net_layout, null, false);
        // Together with setCanceledOnTouchOutside, this means neither outside taps nor cancel
        // requests close the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(this);

        TextView hintContentView = view.findViewById(R.id.hint_content);
        // getArguments is null if the fragment was created with the constructor alone, so create
        // it through newInstance.
        hintContentView.setText(getString(R.string.memory_not_enough_tips, getArguments().getString("current_memory")));
        // 只有一个按钮
        view.findViewById(R.id.cancel).setVisibility(View.GONE);
        TextView okView = view.findViewById(R.id.ok);
        okView.setText(getString(R.string.dialog_i_know));
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true for both back key-down and key-up consumes the key, so back never closes
        // the dialog; other keys pass through.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
