package com.nortania.nobali.control;

/**
 * 观察者：收到 WatchedImp 发出的事件
 */
public interface Watcher {
    void notify(IssueKey key, Object data);
}
