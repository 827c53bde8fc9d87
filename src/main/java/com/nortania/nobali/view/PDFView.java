/*
 * Renders a PDF as a vertical stack of page bitmaps inside a scroll view. loadOnlinePDF downloads
 * the file with OkHttp into the cache directory on a worker thread, then posts showPDF to the UI
 * thread. loadLocalPDF copies an asset into the cache, or takes a plain path, and calls showPDF
 * directly. showPDF first clears the earlier pages, so each load replaces what is shown. The page
 * bitmaps kept in mBitmaps are recycled by clearPages, which release also calls when the owner is
 * done with the view.
 */
package com.nortania.nobali.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nortania.nobali.utils.LogUtils;
import com.nortania.nobali.utils.client.IConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * PDF查看: 网络上的文件先下载到缓存目录, 再用 PdfRenderer 把每一页画成图片, 竖着排在可滚动的布局里
 */
public class PDFView extends ScrollView {

    private static final String TAG = "PDFView";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * The single child of the ScrollView, which allows only one; it holds one ImageView per page
     * in page order.
     */
    private LinearLayout mPageLayout;
    /**
     * The last enqueued download, kept so release can cancel it; a second loadOnlinePDF call
     * overwrites the reference.
     */
    private Call mCall;
    /**
     * Bitmaps of the pages now shown; they are recycled and cleared together in clearPages.
     */
    private List<Bitmap> mBitmaps = new ArrayList<>();

    public PDFView(Context context) {
        super(context);
        init();
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPageLayout = new LinearLayout(getContext());
        mPageLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mPageLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 下载并显示网络上的PDF。代码里写死的主机 app.example 换成服务器地址
     */
    public void loadOnlinePDF(String url) {
        Uri uri = Uri.parse(url);
        if (IConstants.APP_HOST.equals(uri.getHost())) {
            String query = uri.getEncodedQuery();
            // Example: for the app host, path "/docs/a.pdf" with query "v=2" becomes getBaseUrl()
            // + "docs/a.pdf?v=2"; substring(1) drops the path's leading slash. Other hosts keep
            // the URL as given.
            url = IConstants.getBaseUrl() + uri.getEncodedPath().substring(1) + (query == null ? "" : "?" + query);
        }
        // The cache file is named after the last path segment, so two URLs ending in the same file
        // name share one cache file and the later download overwrites it.
        final File file = new File(getContext().getCacheDir(), "pdf/" + uri.getLastPathSegment());
        mCall = new OkHttpClient().newCall(new Request.Builder().url(url).build());
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp worker thread; network errors and a cancel through release are
                // only logged, and nothing is shown.
                LogUtils.e(TAG, "loadOnlinePDF failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // On a non-2xx status the file is not written and showPDF is not posted; the
                    // finally block still closes the response.
                    if (!response.isSuccessful()) {
                        LogUtils.e(TAG, "loadOnlinePDF failed: " + response.code());
                        return;
                    }
                    // Creates cache/pdf on first use; when the folder already exists it does
                    // nothing.
                    file.getParentFile().mkdirs();
                    BufferedSink sink = Okio.buffer(Okio.sink(file));
                    sink.writeAll(response.body().source());
                    sink.close();
                } finally {
                    response.close();
                }
                // The file is written on OkHttp's thread; PdfRenderer and the view changes are
                // moved to the UI thread through View.post.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showPDF(file);
                    }
                });
            }
        });
    }

    /**
     * 显示本地的PDF, 如 "file:///android_asset/xxx.pdf"(先复制到缓存目录)或文件路径
     */
    public void loadLocalPDF(String path) {
        try {
            File file;
            if (path.startsWith(ASSET_PREFIX)) {
                String name = path.substring(ASSET_PREFIX.length());
                file = new File(getContext().getCacheDir(), "pdf/" + name);
                file.getParentFile().mkdirs();
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                sink.writeAll(Okio.source(getContext().getAssets().open(name)));
                sink.close();
            } else {
                file = new File(Uri.parse(path).getPath());
            }
            showPDF(file);
        } catch (IOException e) {
            LogUtils.e(TAG, "loadLocalPDF failed: " + e);
        }
    }

    /**
     * 每一页按控件宽度画成一张图片
     */
    private void showPDF(File file) {
        clearPages();
        try {
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fileDescriptor);
            // getWidth() is 0 before the first layout, so the screen width is used instead.
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The height keeps the page's aspect ratio. Example: a 595×842 page at width 1080
                // gets 1080*842/595 = 1528 px with integer division.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // 页面本身是透明的, 先铺白底
                bitmap.eraseColor(Color.WHITE);
                // A null clip and a null transform make the page fill the whole bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // A PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();
                ImageView imageView = new ImageView(getContext());
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                mPageLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mBitmaps.add(bitmap);
            }
            // The renderer is closed before the file descriptor it reads from.
            renderer.close();
            fileDescriptor.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "showPDF failed: " + e);
        }
    }

    private void clearPages() {
        // Views are removed before their bitmaps are recycled, so no ImageView is left drawing a
        // recycled bitmap.
        mPageLayout.removeAllViews();
        for (Bitmap bitmap : mBitmaps) {
            bitmap.recycle();
        }
        mBitmaps.clear();
    }

    /**
     * 取消下载, 释放页面图片
     */
    public void release() {
        // release can be called repeatedly: mCall is nulled after the cancel, and clearPages on an
        // empty list does nothing.
        if (mCall != null) {
            mCall.cancel();
            mCall = null;
        }
        clearPages();
    }
}
