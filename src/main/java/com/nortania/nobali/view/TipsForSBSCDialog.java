/*
 * Shows a one-button notice that reuses the no-network dialog layout. The cancel button is hidden,
 * the hint and ok texts are replaced, and ok only dismisses. Touches outside and the back key
 * cannot close it. dismiss is overridden so that it does nothing while the fragment is not added,
 * and otherwise dismisses allowing state loss.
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
 * 用户还没有申请过设备试测时的提示框
 */
public class TipsForSBSCDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    public TipsForSBSCDialog() {
    }

    public static TipsForSBSCDialog newInstance() {
        return new TipsForSBSCDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_need_net_layout, null, false);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(this);

        TextView hintContentView = view.findViewById(R.id.hint_content);
        hintContentView.setText(getString(R.string.tips_for_sbsc_content));
        // GONE removes the cancel button from the layout as well as from view.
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

    /**
     * BaseActivity 在 onDestroy 里也会调用, 那时页面状态已保存, 而且本对话框可能已经不在页面上
     */
    @Override
    public void dismiss() {
        // A plain DialogFragment.dismiss commits a fragment transaction, which throws
        // IllegalStateException once state is saved; dismissAllowingStateLoss avoids that.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Consumes the back key so the ok button is the only way to close the dialog.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
