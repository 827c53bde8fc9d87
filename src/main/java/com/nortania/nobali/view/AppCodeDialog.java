/*
 * Shows an image captcha for a mobile number. It fetches a picture tied to a freshly generated
 * uuid, lets the user type the code, and sends uuid, code and mobile to the server for checking.
 * refreshImage and checkCode each run an RxJava request on the io scheduler and handle the result
 * on the main thread. Their Subscriptions are kept so onDestroy can cancel them before it nulls
 * the views and the listener. A wrong answer or a failed check fetches a new image, so a retry
 * always uses a new uuid. Only a server code of "0" dismisses the dialog and calls codeSuccess();
 * the cancel button just dismisses.
 */
package com.nortania.nobali.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nortania.nobali.R;
import com.nortania.nobali.activity.BaseActivity;
import com.nortania.nobali.control.AppCodeListener;
import com.nortania.nobali.response.BaseResponse;
import com.nortania.nobali.utils.DisplayUtils;
import com.nortania.nobali.utils.InputMethodUtils;
import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.SystemUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 图形验证码对话框
 */
public class AppCodeDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Sent unchanged with every check request; it stays null if no mobile was set.
     */
    private String mobile;
    /**
     * Found lazily in checkCode and used only to show and hide the host's progress dialog.
     */
    private BaseActivity mBaseActivity;
    private AppCodeListener listener;

    private TextView mTitle;
    private ImageView mImageView;
    private EditText codeInput;
    /**
     * Replaced on every image fetch. checkCode sends whatever value is current, so it has to match
     * the picture the user is looking at.
     */
    private String uuid;
    /**
     * True from the start of an image request until it completes or fails; while true,
     * refreshImage does nothing.
     */
    private boolean isRefreshImage;
    private Subscription imageSubscription,checkSubscription;

    public AppCodeDialog() {
    }

    public void setListener(AppCodeListener listener) {
        this.listener = listener;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public static AppCodeDialog newInstance(AppCodeListener listener,String mobile,String hintContent) {
        AppCodeDialog appCodeDialog = new AppCodeDialog();
        appCodeDialog.setListener(listener);
        appCodeDialog.setMobile(mobile);
        return appCodeDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Pins the window to the top of the screen, 100dp down, and sets its width to 90% of
            // the screen: on a 1080px-wide display, (int)(1080 * 0.9) = 972px.
            params.gravity = Gravity.TOP;
            //设置y坐标
            params.y = DisplayUtils.dp2px(100);
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("1111","AppCodeDialog onResume()");
        // The Handler is created on the main thread, so the runnable opens the keyboard on the
        // main thread 500 ms after the dialog resumes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodUtils.showSoftInput(codeInput);
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_app_code_layout, null, false);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(this);

        TextView cancelView = view.findViewById(R.id.cancel);
        TextView okView = view.findViewById(R.id.ok);
        mTitle = view.findViewById(R.id.hint_content);
        mImageView = view.findViewById(R.id.hint_img);
        codeInput = view.findViewById(R.id.app_code_input);

        // The input takes focus here, so the keyboard opened in onResume has a target.
        codeInput.setFocusable(true);
        codeInput.setFocusableInTouchMode(true);
        codeInput.requestFocus();
        MyClickListener clickListener = new MyClickListener();
        cancelView.setOnClickListener(clickListener);
        okView.setOnClickListener(clickListener);
        // Tapping the picture fetches a new captcha and uuid.
        mImageView.setOnClickListener(clickListener);

        // The first captcha is requested as soon as the view is built.
        refreshImage();

        return view;
    }

    private class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel:
                    dismiss();
                    break;
                case R.id.hint_img:
                    refreshImage();
                    break;
                case R.id.ok:
                    checkCode();
                    break;
            }
        }
    }

    /**
     * 生成UUID，异步获取图形验证码
     */
    private void refreshImage() {
        // RxJava calls the subscriber's onStart synchronously inside subscribe(), before the
        // request goes out. The flag is therefore already true when a second tap arrives, and that
        // tap returns here without replacing uuid while a fetch is still running.
        if (isRefreshImage) {
            return;
        }
        uuid = SystemUtils.getCodeUUID();
        LogUtils.d("1111","uuid: " + uuid);
        HashMap<String, String> imgHashMap = new HashMap<String, String>();
        imgHashMap.put("uuid", uuid);
        // The raw Response is requested, not a parsed body, because the message comes from a
        // header and the image from the body bytes.
        imageSubscription = ApiManager.getApiService().getGraphicCode(HttpParamsUtil.getSignParams(imgHashMap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<ResponseBody>>() {
                    @Override
                    public void onStart() {
                        isRefreshImage = true;
                        LogUtils.d("1111","refreshImage onStart()");
                    }

                    @Override
                    public void onCompleted() {
                        isRefreshImage = false;
                        LogUtils.d("1111","refreshImage onCompleted()");
                    }

                    @Override
                    public void onError(Throwable e) {
                        isRefreshImage = false;
                        PromptUtils.showToast(getString(R.string.get_auth_code_error));
                    }

                    @Override
                    public void onNext(Response<ResponseBody> imageResponse) {
                        if (imageResponse != null) {
                            if(imageResponse.headers() != null){
                                //默认提示
                                String newMsg = "";
                                // The "Msg" header holds URL-encoded UTF-8 text; for example
                                // "a+b%21" decodes to "a b!". If the header is absent or empty, or
                                // decoding throws, newMsg stays "" and the title and input hint
                                // keep their previous text.
                                String encodedMsg = imageResponse.headers().get("Msg");
                                //提示信息的解码
                                if (!TextUtils.isEmpty(encodedMsg)) {
                                    try {
                                        //新信息
                                        newMsg = URLDecoder.decode(encodedMsg,"UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                //刷新提示与问题
                                if(!TextUtils.isEmpty(newMsg)){
                                    if(mTitle != null){
                                        //刷新提示
                                        mTitle.setText(newMsg);
                                    }
                                    if(codeInput != null){
                                        //刷新问题
                                        codeInput.setHint(newMsg);
                                    }
                                    LogUtils.d("1111","newMsg: " + newMsg);
                                }
                            }
                            //刷新验证码
                            if(imageResponse.body() != null){
                                // onDestroy nulls mImageView, so a response that arrives after the
                                // dialog closed is only logged.
                                if(mImageView == null){
                                    LogUtils.d("1111", "页面已经关闭");
                                } else {
                                    byte[] bytes = null;
                                    try {
                                        // On IOException the previous image stays shown and the
                                        // user is told the picture failed.
                                        bytes = imageResponse.body().bytes();
                                        if(bytes != null){
                                            // The whole body is read into memory and passed to
                                            // Glide as a byte array, tied to the host activity.
                                            Glide.with(getActivity()).load(bytes).into(mImageView);
                                        }
                                    } catch (IOException e) {
                                        PromptUtils.showToast(getString(R.string.get_auth_code_error));
                                    }
                                }
                            } else {
                                // With no body there is no image, but a "Msg" header may already
                                // have updated the title above.
                                PromptUtils.showToast(getString(R.string.get_auth_code_error));
                            }
                        }
                    }
                });
    }

    /**
     * 联网判断输入的验证码是否正确
     */
    private void checkCode() {
        // With empty input nothing is sent and the current uuid and image stay as they are.
        if(TextUtils.isEmpty(codeInput.getText().toString())){
            PromptUtils.showToast(getResources().getString(R.string.authcode_cannot_null));
            return;
        }

        HashMap<String, String> checkParams = new HashMap<String, String>();
        checkParams.put("uuid", uuid);
        checkParams.put("code", codeInput.getText().toString());
        checkParams.put("mobile", mobile);
        LogUtils.d("1111","hash: " + checkParams.toString());

        // getActivity() may be null, and a null cast gives null. A host that is not a BaseActivity
        // throws ClassCastException here, which is swallowed. In both cases the progress helpers
        // do nothing and the check still runs.
        if (mBaseActivity == null) {
            try {
                mBaseActivity = (BaseActivity) getActivity();    // 获取 Activity 的一个引用
            } catch (Exception e) {
            }
        }
        LogUtils.d("1111","mBaseActivity: " + mBaseActivity);
        checkSubscription = ApiManager.getApiService().codeUuidVerify(HttpParamsUtil.getSignParams(checkParams))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        PromptUtils.showToast(getString(R.string.get_auth_code_error));
                        // After a failed call a new captcha is fetched, so the next attempt uses a
                        // new uuid.
                        refreshImage();
                    }

                    @Override
                    public void onNext(BaseResponse baseResponse) {
                        dismissProgressDialog();
                        // "0".equals(...) also treats a null code as failure.
                        if("0".equals(baseResponse.code)){
                            //验证码正确
                            dismiss();
                            if (listener != null) {
                                listener.codeSuccess();
                            }
                        } else {
                            //验证码错误
                            PromptUtils.showToast(TextUtils.isEmpty(baseResponse.message) ? getString(R.string.get_auth_code_error) : baseResponse.message);
                            refreshImage();
                        }
                    }
                });
    }

    /**
     * Both progress helpers do nothing when no BaseActivity was found.
     */
    private void showProgressDialog(){
        if (mBaseActivity != null){
            mBaseActivity.showProgressDialog();
        }
    }

    private void dismissProgressDialog(){
        if (mBaseActivity != null){
            mBaseActivity.dismissProgressDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d("1111","AppCodeDialog onDestroy()");
        // Unsubscribing stops later callbacks from reaching the subscribers once the fragment is
        // gone.
        if(checkSubscription != null && !checkSubscription.isUnsubscribed()){
            checkSubscription.unsubscribe();
            checkSubscription = null;
        }
        if(imageSubscription != null && !imageSubscription.isUnsubscribed()){
            imageSubscription.unsubscribe();
            imageSubscription = null;
        }
        // With these set to null, a callback that still runs sees a closed page, as the mImageView
        // check in the image handler expects.
        if(mTitle != null){
            mTitle = null;
        }
        if(mImageView != null){
            mImageView = null;
        }
        if(codeInput != null){
            codeInput = null;
        }
        if(listener != null){
            listener = null;
        }
        if(mBaseActivity != null){
            mBaseActivity = null;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes every back-key event, so together with setCancelable(false) only the buttons
        // close the dialog.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
