/*
 * Process-wide event bus: watchers register once, and notifyWatchers calls each of them in turn
 * with an event key and its data.
 */
package com.nortania.nobali.control;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 被观察者（单例）：同步通知所有已注册的 Watcher。
 * notifyWatchers 也会在分析线程中调用，而界面线程同时增删观察者，所以用 CopyOnWriteArrayList。
 */
public class WatchedImp {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final WatchedImp sInstance = new WatchedImp();

    private final CopyOnWriteArrayList<Watcher> mWatchers = new CopyOnWriteArrayList<>();

    private WatchedImp() {
    }

    public static WatchedImp getInstance() {
        return sInstance;
    }

    public void addWatcher(Watcher watcher) {
        // A watcher added twice is still called only once per event.
        mWatchers.addIfAbsent(watcher);
    }

    public void removeWatcher(Watcher watcher) {
        mWatchers.remove(watcher);
    }

    /**
     * Runs each watcher's notify on the calling thread.
     */
    public void notifyWatchers(IssueKey key, Object data) {
        for (Watcher watcher : mWatchers) {
            // The loop runs over a snapshot, so a watcher removed during a pass may still get that
            // event, and an exception thrown by one watcher stops the rest.
            watcher.notify(key, data);
        }
    }
}
