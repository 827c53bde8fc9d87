/*
 * Shows a non-cancelable agreement prompt whose two buttons report to an AppExitListener: 不同意
 * calls cancel() and 同意 calls exit(), each after dismissing the dialog. Under the buttons is a
 * line of text with two bracketed titles that work as links, each opening PDFViewActivity with a
 * different "pdf_url" extra. The listener and hint text are plain fields set by newInstance, not
 * fragment arguments, and onDestroy clears the listener. onKey consumes the back key, so only the
 * buttons close the dialog.
 */
package com.nortania.nobali.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.activity.PDFViewActivity;
import com.nortania.nobali.control.AppExitListener;

public class AgreeToUseDialog extends DialogFragment implements DialogInterface.OnKeyListener{

    private String hintContent;

    private AppExitListener listener;

    public AgreeToUseDialog() {
    }

    public void setHintContent(String hintContent) {
        this.hintContent = hintContent;
    }

    public void setListener(AppExitListener listener) {
        this.listener = listener;
    }

    /**
     * Stores both values in fields before the fragment is shown. A fragment re-created through the
     * no-arg constructor has them null: the listener is null-checked on every click, and a null
     * hint takes the empty-hint branch.
     */
    public static AgreeToUseDialog newInstance(AppExitListener listener, String hintContent) {
        AgreeToUseDialog fragment = new AgreeToUseDialog();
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
        // The title must be removed before the dialog's content is set. The transparent window
        // background lets the layout's own shape show.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_agree_to_use_layout, null, false);
        // With cancel turned off, back and outside touches cannot close the dialog, so the two
        // buttons are the only way out.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(this);

        TextView cancelView = view.findViewById(R.id.cancel);
        TextView okView = view.findViewById(R.id.ok);
        TextView hintContentView = view.findViewById(R.id.hint_content);
        TextView hintContentSView = view.findViewById(R.id.hint_content_s);

        // An empty hint keeps the layout's own text.
        if (!TextUtils.isEmpty(hintContent)) {
            hintContentView.setText(hintContent);
        }
        // These labels replace whatever text the layout gives the buttons.
        cancelView.setText("不同意");
        okView.setText("同意");

        MyClickListener clickListener = new MyClickListener();
        cancelView.setOnClickListener(clickListener);
        okView.setOnClickListener(clickListener);

        //隐私及协议
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("您可以阅读完整版《用户协议》和《隐私声明》");
        // The span offsets are character indices into the 21-character text above: 《 is at index 8
        // and 》 at 13, so [8,14) covers 《用户协议》; the second 《 is at 15 and 》 at 20, so [15,21)
        // covers 《隐私声明》. Changing the text means recounting both ranges.
        spannableStringBuilder.setSpan(clauseSpan,8,14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(privacySpan,15,21,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // ClickableSpan only gets clicks when the TextView uses LinkMovementMethod. The
        // transparent highlight removes the colored box drawn behind a link while it is pressed.
        hintContentSView.setMovementMethod(LinkMovementMethod.getInstance());
        hintContentSView.setText(spannableStringBuilder);
        hintContentSView.setHighlightColor(Color.TRANSPARENT);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returns true for every back-key event, both down and up, so the dialog never sees them.
        // Other keys return false and get default handling.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * Both spans are built with the fragment and call getActivity() only when clicked, so a click
     * needs the fragment to still be attached.
     */
    ClickableSpan clauseSpan=new ClickableSpan() {
        @Override
        public void onClick(View widget) {

            Intent intent=new Intent(getActivity(), PDFViewActivity.class);
            intent.putExtra("pdf_url","clause");
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            // Draws the linked title in a fixed color with no underline, in place of the default
            // link style.
            ds.setColor(Color.parseColor("#10A2F8"));
            ds.setUnderlineText(false);
        }
    };


    ClickableSpan privacySpan=new ClickableSpan() {
        @Override
        public void onClick(View widget) {

            Intent intent=new Intent(getActivity(), PDFViewActivity.class);
            // Unlike the clause link, this one also passes a "title" extra set to "true".
            intent.putExtra("pdf_url","privacy").putExtra("title","true");
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            ds.setColor(Color.parseColor("#10A2F8"));
            ds.setUnderlineText(false);
        }
    };

    private class MyClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel:
                    // The dialog is dismissed first and the listener is told afterwards. The null
                    // check covers a listener that was never set or was cleared in onDestroy.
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
