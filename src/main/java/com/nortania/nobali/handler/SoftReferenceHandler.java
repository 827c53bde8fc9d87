/*
 * Main-thread Handler that passes messages to a callback held only by soft reference, so a pending
 * message does not keep the callback from being freed.
 */
package com.nortania.nobali.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.SoftReference;

/**
 * 主线程 Handler，只通过软引用持有回调（通常是 Activity），避免延时消息让页面无法回收
 */
public class SoftReferenceHandler extends Handler {

    public interface MsgCallback {
        void handleMessage(Message msg);
    }

    private final SoftReference<MsgCallback> mCallback;

    public SoftReferenceHandler(MsgCallback callback) {
        // Bound to the main looper, so messages are handled on the UI thread wherever the handler
        // was made.
        super(Looper.getMainLooper());
        // The reference can be cleared once nothing else holds the callback strongly, so the owner
        // must keep its own reference while it wants messages.
        mCallback = new SoftReference<>(callback);
    }

    /**
     * A message that arrives after the callback was collected is dropped.
     */
    @Override
    public void handleMessage(Message msg) {
        MsgCallback callback = mCallback.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
