// Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK (com.umeng.umsdk),
// which no registry here serves. Written from the app's calls only: it records the page sessions
// and the events it is given, in memory, instead of sending them to Umeng.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    /**
     * 一次事件: 事件id和它的属性
     */
    public static class Event {
        public final String eventId;
        public final Map<String, String> attributes;

        Event(String eventId, Map<String, String> attributes) {
            this.eventId = eventId;
            this.attributes = attributes;
        }
    }

    /**
     * 收到的事件, 按先后顺序
     */
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    /**
     * 页面会话记录, 如 "onResume LoginActivity", "onPause LoginActivity", "onKillProcess"
     */
    public static final List<String> SESSIONS = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Context context) {
        SESSIONS.add("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        SESSIONS.add("onPause " + context.getClass().getSimpleName());
    }

    /**
     * 进程被杀之前调用, 保存统计数据
     */
    public static void onKillProcess(Context context) {
        SESSIONS.add("onKillProcess");
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        EVENTS.add(new Event(eventId, map == null ? null : new HashMap<>(map)));
    }
}
