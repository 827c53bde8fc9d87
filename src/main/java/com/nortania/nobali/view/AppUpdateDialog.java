/*
 * Shows a non-cancelable new-version prompt with two buttons: one opens a download URL with
 * whatever app handles it, the other just closes the dialog. The version and URL travel in the
 * fragment's arguments Bundle. newInstance writes them and onCreateView reads them back, so they
 * survive re-creation of the fragment. onKey consumes the back key.
 */
package com.nortania.nobali.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.nortania.nobali.R;

public class AppUpdateDialog extends DialogFragment implements DialogInterface.OnKeyListener{

    public AppUpdateDialog() {
    }

    /**
     * The keys "version" and "url" must match the ones read in onCreateView.
     */
    public static AppUpdateDialog newInstance(String version, String updateUrl) {
        Bundle args = new Bundle();
        args.putString("version", version);
        args.putString("url", updateUrl);
        AppUpdateDialog fragment = new AppUpdateDialog();
        fragment.setArguments(args);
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

        String version = getArguments().getString("version");
        String url = getArguments().getString("url");

        // The version is appended to the resource text: version "2.1" gives the new_version string
        // followed directly by "2.1". A missing version appends "null".
        hintContentView.setText(getString(R.string.new_version) + version);
        cancelView.setText(getString(R.string.new_version_no_update));
        okView.setText(getString(R.string.new_version_update));

        // The URL is a local variable, so it goes to the click listener through its constructor.
        MyClickListener clickListener = new MyClickListener(url);
        cancelView.setOnClickListener(clickListener);
        okView.setOnClickListener(clickListener);
        return view;
    }

    private class MyClickListener implements View.OnClickListener{
        private String url;

        public MyClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel:
                    dismiss();
                    break;
                case R.id.ok:
                    // The page is opened before dismissing because Fragment.startActivity needs
                    // the fragment attached to its host.
                    updateFromQQ(url);
                    dismiss();
                    break;
            }
        }
    }

    private void updateFromMarket(String url){
        try {
            Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private void updateFromQQ(String url){
        // Any exception from parsing or launching, such as no app handling the URI, is swallowed.
        // The caller still dismisses the dialog, so the user just sees it close.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returns true for back-key events so they never reach the dialog; other keys return
        // false.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
