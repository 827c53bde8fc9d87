/*
 * Offers a choice between two verification types in a non-cancelable dialog and reports it through
 * the nested AuthenticationTypeListener: button_shiren calls realPerson() and button_zhima calls
 * zhiMa(). The listener is a plain field set by newInstance. Here each button notifies the
 * listener before it dismisses the dialog.
 */
package com.nortania.nobali.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.nortania.nobali.R;

public class AuthenticationDialog extends DialogFragment implements DialogInterface.OnKeyListener{

    private AuthenticationTypeListener listener;

    public AuthenticationDialog() {
    }

    public void setListener(AuthenticationTypeListener listener) {
        this.listener = listener;
    }

    public static AuthenticationDialog newInstance(AuthenticationTypeListener listener) {
        AuthenticationDialog fragment = new AuthenticationDialog();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.authentication_dialog_layout, null, false);
        // With cancel and outside-touch cancel both off, back and outside taps do not close the
        // dialog; the two buttons do.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        RelativeLayout shirenButton = view.findViewById(R.id.button_shiren);
        RelativeLayout zhimaButton = view.findViewById(R.id.button_zhima);

        MyClickListener clickListener = new MyClickListener();
        shirenButton.setOnClickListener(clickListener);
        zhimaButton.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    private class MyClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_shiren:
                    // A missing listener only skips the callback; the dialog is still dismissed.
                    if (listener != null) {
                        listener.realPerson();
                    }
                    dismiss();
                    break;
                case R.id.button_zhima:
                    if (listener != null) {
                        listener.zhiMa();
                    }
                    dismiss();
                    break;
            }
        }
    }

    /**
     * One callback per button; the dialog makes the call and then closes itself, so
     * implementations do not need to dismiss it.
     */
    public interface AuthenticationTypeListener{

        void zhiMa();

        void realPerson();
    }
}
