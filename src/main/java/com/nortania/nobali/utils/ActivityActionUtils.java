/*
 * Starts screens for popup items. One method opens WebPageActivity with the item's title, text and
 * URLs plus a JSON payload carrying the stored uid. The other hands a URL to whatever system app
 * handles ACTION_VIEW.
 */
package com.nortania.nobali.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.nortania.nobali.activity.WebPageActivity;
import com.nortania.nobali.manage.UserManger;
import com.nortania.nobali.response.PopUpResponse;
import com.nortania.nobali.response.ShareBean;
import com.google.gson.Gson;

public class ActivityActionUtils {

    /**
     * 打开网页
     */
    public static void openWebPageActivity(PopUpResponse.PopItemBean itemBean, Context context) {
        // A null item or context does nothing, so no activity is started.
        if (itemBean == null || context == null) {
            return;
        } else {
            Intent toWeb = new Intent(context, WebPageActivity.class);

            String medicalNo = UserManger.getValue("uid");
            // Only the first ShareBean field carries data, the uid read from UserManger; the other
            // eight are empty strings. The bean is serialized with Gson and passed as the "raw"
            // extra.
            ShareBean shareBean = new ShareBean(medicalNo, "", "", "", "", "", "", "", "");

            Gson gson = new Gson();
            String json = gson.toJson(shareBean);
            String title = itemBean.title;
            String desc = itemBean.content;
            // A non-empty share URL gets "?medicalParm=%s" appended, with the %s placeholder left
            // unfilled here. An empty share URL stays "", as does an empty detail URL below.
            String share = TextUtils.isEmpty(itemBean.jumpUrl.share) ? "" : itemBean.jumpUrl.share + "?medicalParm=%s";
            toWeb.putExtra("raw", json);
            toWeb.putExtra("title", title);
            toWeb.putExtra("content", desc);
            toWeb.putExtra("url", TextUtils.isEmpty(itemBean.jumpUrl.detail) ? "" : itemBean.jumpUrl.detail);
            toWeb.putExtra("shareUrl", share);
            toWeb.putExtra("openType", "1");
            context.startActivity(toWeb);
        }
    }


    /**
     * 通过系统应用打开网页
     */
    public static void openWebPageBySystem(String url, Context context) {
        // An empty URL or a null context returns before any Intent is built.
        if (TextUtils.isEmpty(url) || context == null) {
            return;
        } else {
            // Any exception from parsing or starting the activity is swallowed, for example
            // ActivityNotFoundException when no installed app handles the URI, so the call fails
            // silently.
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

}
