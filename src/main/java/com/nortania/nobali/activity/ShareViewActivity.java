/*
 * Shows a sleep report summary passed in through the launching intent, and lets the user share it
 * or phone a service line. onCreate calls initViews, which reads every extra into fields and packs
 * the report values with the stored uid into a ShareBean. It then fills the text views, wires the
 * three click targets, and styles the AHI headline, the AHI progress bars and the health tip, in
 * that order. Sharing turns the ShareBean into JSON for shareWindow. Calling goes through a
 * runtime permission check whose later answer arrives in onRequestPermissionsResult, which repeats
 * the call when the permission is granted.
 */
package com.nortania.nobali.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortania.nobali.R;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.ShareBean;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.SystemUtils;
import com.nortania.nobali.view.pop.SharePop;
import com.google.gson.Gson;

public class ShareViewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shown as the main content text; phoneNumber, not this field, is the value packed into the
     * ShareBean.
     */
    private String phone;
    private SharePop mSharePop;
    private String phoneNumber;
    //风险等级
    private int riskLevel = 3;
    /**
     * Kept as the raw string from the intent: setProgressByAHI parses it and setAHIView appends it
     * unchanged.
     */
    private String AHI;
    private String hour;
    private String minute;
    private String second;
    private String totalTime;
    private String totalPause;
    private String snorePerHour;

    /**
     * Number dialled by the service phone button, and dialled again once the call permission is
     * granted.
     */
    private String servicePhone = "4000000000";

    /**
     * Request code that links the permission request made in call to the matching branch in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CALL_PERMISSION = 10111;


    /**
     * Stays null when the activity has no intent, and the share button then does nothing.
     */
    private ShareBean shareBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_view_layout);
        initViews();
    }

    private void initViews() {
        if (getIntent() != null) {
            // An intent without extras gets an empty bundle, so every value below takes its default.
            if (getIntent().getExtras() == null) {
                getIntent().putExtras(new Bundle());
            }
            phone = getIntent().getExtras().getString("phone", "");
            phoneNumber = getIntent().getExtras().getString("phoneNumber", "");
            riskLevel = getIntent().getExtras().getInt("riskLevel", 3);
            AHI = getIntent().getExtras().getString("AHI", "");
            // Time parts default to "0" when the extra is absent, while the other strings default
            // to empty.
            hour = getIntent().getExtras().getString("hour", "0");
            minute = getIntent().getExtras().getString("minute", "0");
            second = getIntent().getExtras().getString("second", "0");
            totalTime = getIntent().getExtras().getString("totalTime", "");
            totalPause = getIntent().getExtras().getString("totalPause", "");
            snorePerHour = getIntent().getExtras().getString("snorePerHour", "");

            String uid = UserManger.getValue("uid");
            // riskLevel becomes a decimal string by concatenation, so 2 becomes "2"; totalTime is
            // shown on screen but is not packed into the bean.
            shareBean = new ShareBean(uid, phoneNumber, "" + riskLevel, AHI, hour, minute, second, totalPause, snorePerHour);


        }

        ((TextView) findViewById(R.id.content)).setText(phone);
        ((TextView) findViewById(R.id.total_record_time)).setText(totalTime);
        ((TextView) findViewById(R.id.total_pause_count)).setText(totalPause);
        ((TextView) findViewById(R.id.snore_per_hour)).setText(snorePerHour);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.service_phone_call).setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);

        // These three run after the extras are read, because each one formats or parses the fields
        // set above.
        setAHIView();
        setProgressByAHI();
        setTextViewDifferentStyle();
    }

    /**
     * Shows one of two read-only progress bars, chosen by the AHI value, or neither bar when the
     * value is empty or not a number. Progress is the value truncated toward zero: "12.7" puts 12
     * on the below-30 bar, and "45" puts 45 on the other bar.
     */
    private void setProgressByAHI() {
        if (TextUtils.isEmpty(AHI)) {
            findViewById(R.id.seekBar_blew_30_parent).setVisibility(View.INVISIBLE);
            findViewById(R.id.seekBar_above_30_parent).setVisibility(View.INVISIBLE);
            // Returning here also skips the colour-bar image choice at the end, so for an empty
            // AHI the image keeps what the layout gives it.
            return;
        } else {
            try {
                double ahiValue = Double.parseDouble(AHI);
                // A value of exactly 30.0 goes to the upper bar.
                if (ahiValue < 30.0) {
                    findViewById(R.id.seekBar_blew_30_parent).setVisibility(View.VISIBLE);
                    findViewById(R.id.seekBar_above_30_parent).setVisibility(View.INVISIBLE);
                    ((SeekBar) findViewById(R.id.seekBar_blew_30)).setProgress((int) ahiValue);
                    ((SeekBar) findViewById(R.id.seekBar_blew_30)).setEnabled(false);
                } else {
                    findViewById(R.id.seekBar_blew_30_parent).setVisibility(View.INVISIBLE);
                    findViewById(R.id.seekBar_above_30_parent).setVisibility(View.VISIBLE);
                    ((SeekBar) findViewById(R.id.seekBar_above_30)).setProgress((int) ahiValue);
                    ((SeekBar) findViewById(R.id.seekBar_above_30)).setEnabled(false);
                }
            } catch (NumberFormatException e) {
                // Text such as "n/a" hides both bars, but unlike the empty case the colour-bar
                // image is still set below.
                findViewById(R.id.seekBar_blew_30_parent).setVisibility(View.INVISIBLE);
                findViewById(R.id.seekBar_above_30_parent).setVisibility(View.INVISIBLE);
            }

        }
        // The image is picked by language, independently of which bar is shown.
        if (SystemUtils.isZh()) {
            ((ImageView) findViewById(R.id.share_view_img)).setImageResource(R.drawable.share_view_color_bar);
        } else {
            ((ImageView) findViewById(R.id.share_view_img)).setImageResource(R.drawable.share_view_color_bar_en);
        }

    }


    /**
     * Builds the headline as a small white label followed by the AHI value in large yellow text.
     * The split offset depends on the label's length in each language.
     */
    private void setAHIView() {

        if (SystemUtils.isZh()) {
            // "您的AHI " is six characters, so offset 5 ends the label just before the space; the
            // space and the value get the 32dp yellow style. An empty AHI leaves only the space in
            // that range.
            Spannable wordtoSpan = new SpannableString("您的AHI " + AHI);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(18, true), 0, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(32, true), 5, wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FDCA00")), 5, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.ahi)).setText(wordtoSpan);
        } else {
            // "Your AHI " is nine characters, so offset 8 ends the label and the large yellow
            // range begins at the space.
            Spannable wordtoSpan = new SpannableString("Your AHI " + AHI);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(18, true), 0, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(32, true), 8, wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FDCA00")), 8, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.ahi)).setText(wordtoSpan);
        }


    }


    /**
     * Alternates 20dp and 14dp text sizes over fixed character ranges of one literal sentence per
     * language. The offsets only fit these exact strings, so editing the text means recounting
     * every boundary.
     */
    private void setTextViewDifferentStyle() {
        if (SystemUtils.isZh()) {
            Spannable wordtoSpan = new SpannableString("别担心！医学已证明OSA患者通过治疗可以改善生活质量，保持身体健康。");
            wordtoSpan.setSpan(new AbsoluteSizeSpan(20, true), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(14, true), 4, 9, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(20, true), 9, 14, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(14, true), 14, 20, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(20, true), 20, wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.share_view_health_tips)).setText(wordtoSpan);
        } else {
            Spannable wordtoSpan = new SpannableString("Don't Worry ! Medical Research show that OSA can be treated by sereral ways");
            // The English ranges are 0-13, 13-40, 40-44, 44-51 and 51 to the end, each one
            // starting where the previous one stops.
            wordtoSpan.setSpan(new AbsoluteSizeSpan(20, true), 0, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(14, true), 13, 40, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(20, true), 40, 44, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(14, true), 44, 51, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new AbsoluteSizeSpan(20, true), 51, wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.share_view_health_tips)).setText(wordtoSpan);
        }


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.shareButton:
                if(shareBean != null){
                    // Gson turns the bean's fields into a JSON string, which is passed to
                    // shareWindow with a null first argument and three empty strings.
                    String shareBeanString = new Gson().toJson(shareBean);
                    shareWindow(null, shareBeanString, "", "", "");
                }
                break;
            case R.id.service_phone_call:
                // Goes through call, so dialling may wait on a permission prompt.
                call("tel:" + servicePhone);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 申请相关权限
     */
    public boolean checkOrRequestPermission(String permission, int requestCode) {
        // Returns true when the permission is already held or the device runs below Android 6.0,
        // where permissions are granted at install. Otherwise it opens the system prompt and
        // returns false, and the answer arrives later in onRequestPermissionsResult.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    permission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{permission},
                        requestCode);
                result = false;
            }
        }
        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CALL_PERMISSION) {
            // An empty results array means the request was interrupted, so it is treated like a
            // denial and only a toast is shown.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PromptUtils.showToast(getString(R.string.call_phone_permission));
            } else {
                //用户同意，执行操作
                call("tel:" + servicePhone);
            }
        }
    }

    /**
     * Starts an ACTION_CALL only when the permission check passes; when a fresh request is made
     * nothing happens here, and the retry after the grant dials servicePhone rather than telUri.
     */
    public void call(String telUri) {
        if (checkOrRequestPermission(Manifest.permission.CALL_PHONE, REQUEST_CALL_PERMISSION)) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(telUri)));
        }
    }

}
