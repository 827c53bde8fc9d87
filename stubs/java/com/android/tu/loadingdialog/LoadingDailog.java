// Stand-in for com.android.tu.loadingdialog.LoadingDailog (the "LoadingDialog" library, class name
// spelled as the library spells it), which no artifact here holds. Written from the app's calls
// only: a small dialog with a spinning progress bar and a message, built by its Builder.
package com.android.tu.loadingdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds the dialog wholly in code: a platform ProgressBar on a rounded, translucent black panel,
 * with the message row left out when the message is null or empty. Both Builder flags start false,
 * so without the setters neither the back key nor an outside touch closes it.
 */
public class LoadingDailog extends Dialog {

    public LoadingDailog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String message;
        private boolean isCancelable = false;
        private boolean isCancelOutside = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 返回键能否取消
         */
        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        /**
         * 点击外部能否取消
         */
        public Builder setCancelOutside(boolean isCancelOutside) {
            this.isCancelOutside = isCancelOutside;
            return this;
        }

        public LoadingDailog create() {
            LoadingDailog dialog = new LoadingDailog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int padding = dp(20);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor("#CC000000"));
            background.setCornerRadius(dp(8));
            layout.setBackground(background);
            layout.addView(new ProgressBar(context));
            if (message != null && message.length() > 0) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextColor(Color.WHITE);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                messageView.setPadding(0, dp(10), 0, 0);
                layout.addView(messageView);
            }
            dialog.setContentView(layout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(isCancelOutside);
            return dialog;
        }

        private int dp(float value) {
            return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
