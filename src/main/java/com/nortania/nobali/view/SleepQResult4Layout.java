/*
 * Plays a PCM recording behind a play/stop toggle, caching it under the app cache directory and
 * downloading it first when absent. A debounced play tap either stops current playback or notifies
 * watchers with PCM_PLAY. playPcm starts playback from a URL. mIsPlaying, the play view's selected
 * state and the progress bar track three states: idle, downloading and playing. onFinishInflate
 * builds the handler and player, so it must run before playPcm or any tap.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nortania.nobali.R;
import com.nortania.nobali.control.ButtonTypeListener;
import com.nortania.nobali.control.IssueKey;
import com.nortania.nobali.control.WatchedImp;
import com.nortania.nobali.utils.FileUtils;
import com.nortania.nobali.utils.PcmPlayUtil;
import com.nortania.nobali.utils.PromptUtils;
import com.nortania.nobali.utils.client.ApiManager;
import com.nortania.nobali.utils.client.DownLoadManager;
import com.nortania.nobali.utils.client.HttpParamsUtil;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SleepQResult4Layout extends LinearLayout implements View.OnClickListener {

    private ButtonTypeListener listener;
    private PcmPlayUtil mPcmPlayUtil;
    private Handler mHandler;
    /**
     * True only while audio plays; stopPlay reads false as "a download may be running" and cancels
     * it.
     */
    private boolean mIsPlaying;
    private String mDownloadPath;

    private static final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Also set when a finished download starts playback, so a tap within a second of that start is
     * ignored.
     */
    private long mLastClickTime = 0;
    /**
     * The pending download, kept so cancelDownload can unsubscribe it.
     */
    private Subscription currentSubscription;

    public SleepQResult4Layout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SleepQResult4Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SleepQResult4Layout(Context context) {
        super(context);
    }

    public void setListener(ButtonTypeListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Built without a Looper, so it binds to the thread running onFinishInflate; message 0
        // clears the playing state and the play button's selection.
        mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					mIsPlaying = false;
                    findViewById(R.id.play).setSelected(false);
				}
				return false;
			}
		});
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.bottom_button).setOnClickListener(this);
        mPcmPlayUtil = new PcmPlayUtil(mHandler);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                // 防止快速重复点击
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // A tap within 1000 ms of the last accepted one is dropped.
                if(currentTime - mLastClickTime < MIN_CLICK_DELAY_TIME){
                    return;
                }
                // Only accepted taps move the timestamp, so steady tapping faster than once a
                // second is all dropped after the first.
                mLastClickTime = currentTime;
                // A tap while playing stops playback; otherwise it only notifies watchers and does
                // not start audio itself.
                if (mPcmPlayUtil != null && mIsPlaying) {
                    stopPlay();
                    break;
                }
                WatchedImp.getInstance().notifyWatchers(IssueKey.PCM_PLAY, "");
                break;
            case R.id.bottom_button:
                if (listener != null) {
                    listener.restart();
                }
                break;
        }
    }

    public void playPcm(final String url) {
        // The cache name is "download_" plus the URL's last path segment, e.g. .../a/b.pcm gives
        // <cache>/download_b.pcm; URLs ending in the same name share one file.
        String[] arr = url.split("/");
        String filename = arr[arr.length-1];
        mDownloadPath = getContext().getCacheDir().getAbsolutePath()+File.separator+"download_"+filename;
        // An existing cached file is played at once with no network request.
        if (FileUtils.fileExists(mDownloadPath)) {
            mPcmPlayUtil.play(mDownloadPath);
            findViewById(R.id.play).setSelected(true);
            mIsPlaying = true;
        } else {
            // Hiding the play button during download means the only way to cancel is a direct
            // stopPlay call.
            findViewById(R.id.play).setVisibility(View.GONE);
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            downloadFile(url);
        }
    }

    public void stopPlay() {
        if (mIsPlaying) { // 此时在播放状态
            mIsPlaying = false;
            findViewById(R.id.play).setSelected(false);
            if (mPcmPlayUtil != null) {
                mPcmPlayUtil.stop();
            }
        } else { // 此时在下载状态,将下载状态取消
            findViewById(R.id.play).setVisibility(View.VISIBLE);
            findViewById(R.id.play).setSelected(false);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            cancelDownload();
        }
    }

    public void downloadFile(String fileUrl) {
        // The request runs on an io thread and the disk write on a new thread via map, then
        // callbacks come back to the main thread where views are touched.
        currentSubscription = ApiManager.getApiService().downloadFile(fileUrl, HttpParamsUtil.getSignParams(new HashMap<>()))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, String>() {
                    @Override
                    public String call(ResponseBody responseBody) {
                        // map returns mDownloadPath whatever the write returns, so onNext plays
                        // the path from the most recent playPcm call.
                        DownLoadManager.writeResponseBodyToDisk(getContext(),mDownloadPath,responseBody);
                        return mDownloadPath;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request or write restores the play button and skips playback.
                        PromptUtils.showToast(getResources().getString(R.string.download_failed));
                        findViewById(R.id.play).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(String path) {
                        findViewById(R.id.play).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        PromptUtils.showToast(getResources().getString(R.string.download_success));
                        mPcmPlayUtil.play(mDownloadPath);
                        findViewById(R.id.play).setSelected(true);
                        mIsPlaying = true;
                        // Resets the debounce so a tap right after auto-play starts is not taken
                        // as a stop.
                        mLastClickTime = Calendar.getInstance().getTimeInMillis();
                    }
                });
    }

    private void cancelDownload() {
        // Acts only if a download is still subscribed: unsubscribing drops its callbacks, then any
        // partly written file is deleted on a background thread.
        if (currentSubscription != null && !currentSubscription.isUnsubscribed()) {
            currentSubscription.unsubscribe();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (FileUtils.fileExists(mDownloadPath)) {
                        FileUtils.deleteFile(mDownloadPath);
                    }
                }
            }).start();
        }
    }

}
