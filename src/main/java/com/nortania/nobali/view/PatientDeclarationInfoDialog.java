/*
 * Shows the patient declaration dialog with agree and disagree buttons, a title formatted with the
 * declaration date, and a content text holding two tappable links. newInstance stores the listener
 * and the date in fields. onCreateView builds the title from a format string, appends the whole
 * content string to a SpannableStringBuilder and marks two fixed character ranges as clickable,
 * choosing the ranges by whether the system language is Chinese. The links open PDFViewActivity
 * with a "pdf_url" extra. Disagree dismisses and then calls cancel; agree calls exit without
 * dismissing.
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
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.SystemUtils;

public class PatientDeclarationInfoDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    private AppExitListener listener;

    public void setListener(AppExitListener listener) {
        this.listener = listener;
    }

    /**
     * Defaults to "" so the title has an argument for its placeholder even when no date was given.
     */
    private String declarationUpDate = "";

    public void setDeclarationUpDate(String date) {
        this.declarationUpDate = date;
    }

    public static PatientDeclarationInfoDialog newInstance(AppExitListener listener, String declarationDate) {
        PatientDeclarationInfoDialog dialog = new PatientDeclarationInfoDialog();
        dialog.setListener(listener);
        dialog.setDeclarationUpDate(declarationDate);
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
        View view = inflater.inflate(R.layout.dialog_patient_declaration_info_layout, null, false);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(this);
        TextView cancelView = view.findViewById(R.id.cancel);
        TextView okView = view.findViewById(R.id.ok);
        TextView hintTitle = view.findViewById(R.id.hint_title);
        TextView hintContent = view.findViewById(R.id.hint_content);
        cancelView.setText(getString(R.string.patient_declaration_disagree));
        okView.setText(getString(R.string.patient_declaration_agree));
        MyClickListener mMyClickListener = new MyClickListener();
        cancelView.setOnClickListener(mMyClickListener);
        okView.setOnClickListener(mMyClickListener);
        // The format string takes declarationUpDate as its argument, so the date shown depends on
        // what newInstance was given.
        String title = String.format(getResources().getString(R.string.patient_declaration_title), declarationUpDate);
        hintTitle.setText(title);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        //提取文字
        String content = getString(R.string.patient_declaration_content);
        int start = content.indexOf("《");
        int end = content.lastIndexOf("《");
        LogUtils.e("1111", "start: " + start + " end: " + end);
        //直接把所有文字加入
        spannableStringBuilder.append(content);
        //点击事件
        if (SystemUtils.isZh()) {
            // These offsets are fixed numbers and must fall inside the Chinese text of
            // patient_declaration_content. If that text gets shorter than an end offset, setSpan
            // throws IndexOutOfBoundsException; any other edit shifts which characters are
            // tappable.
            spannableStringBuilder.setSpan(clauseSpan, 61, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(privacySpan, 68, 74, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Other languages use their own pair of ranges, measured in the same string resource,
            // and they are bound by the same rule.
            spannableStringBuilder.setSpan(clauseSpan, 176, 192, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(privacySpan, 197, 213, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        //开启点击事件
        hintContent.setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod, set just before, routes taps to the ClickableSpan objects; without
        // it the spans would draw but never fire.
        hintContent.setText(spannableStringBuilder);
        //去掉点击高亮
        hintContent.setHighlightColor(Color.TRANSPARENT);

        return view;
    }

    /**
     * Field initializers run at construction, so both spans exist before onCreateView attaches
     * them. Their onClick uses the fragment's startActivity, so it needs the fragment to be
     * attached.
     */
    ClickableSpan clauseSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            startActivity(new Intent(getActivity(), PDFViewActivity.class)
                    .putExtra("pdf_url", "clause"));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the link in a fixed blue with no underline, in place of the default link look.
            ds.setColor(Color.parseColor("#10A2F8"));
            ds.setUnderlineText(false);    //去下划线
        }
    };
    ClickableSpan privacySpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            // Adds a "title" extra that the clause link does not send.
            startActivity(new Intent(getActivity(), PDFViewActivity.class)
                    .putExtra("pdf_url", "privacy")
                    .putExtra("title", "true"));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#10A2F8"));
            ds.setUnderlineText(false);    //去下划线
        }
    };

    private class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    // Dismisses first and then notifies cancel, so the listener runs after the
                    // dismiss request.
                    dismiss();
                    if (listener != null) listener.cancel();
                    break;

                case R.id.ok:
                    // Only reports agreement; the dialog stays visible until the listener or the
                    // caller dismisses it.
                    if (listener != null) {
                        listener.exit();
                    }
                    break;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.e("1111", "PatientDeclarationInfoDialog onDestroy()");
        // Only the listener is cleared; the date string stays in the field.
        this.listener = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes both the down and up back events, so only the two buttons can close the dialog.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

}
