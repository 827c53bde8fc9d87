// Stand-in for cn.jpush.android.api.JPushInterface of the JPush SDK (cn.jiguang / cn.jpush),
// which no registry here serves. Written from the app's calls only: init gives this install a
// registration id, and the aliases it is given are recorded in memory instead of being sent to
// the push service.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class JPushInterface {

    /**
     * 设置过的别名: 请求序号 -> 别名
     */
    public static final Map<Integer, String> ALIASES = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());

    private static String sRegistrationId = "";

    /**
     * 初始化推送服务, 第一次调用时得到注册id
     */
    public static synchronized void init(Context context) {
        if (sRegistrationId.isEmpty()) {
            sRegistrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
        }
    }

    /**
     * 还没有初始化时返回 ""
     */
    public static synchronized String getRegistrationID(Context context) {
        return sRegistrationId;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        ALIASES.put(sequence, alias);
    }
}
