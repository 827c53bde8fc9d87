/*
 * Keeps one process-wide registry of open screens and the state of the current pop-up round. A
 * lazily built singleton holds references to a first screen, a background screen, a survey screen
 * and a set of other screens. The add calls register these screens, and the remove calls finish
 * them. removeBackgroundActivity is the full teardown: it finishes every tracked screen and then
 * calls resetPopData to clear the pop-up fields and the floating view. Only instance creation is
 * guarded against concurrent access.
 */
package com.nortania.nobali.manage;

import android.app.Activity;
import android.util.Log;

import com.nortania.nobali.activity.BackgroundActivity;
import com.nortania.nobali.activity.ProblemSurveyActivity;
import com.nortania.nobali.response.PopUpResponse;
import com.imuxuan.floatingview.FloatingView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ActivityManager {
    /**
     * volatile so that the double-checked locking in getInstance never exposes a partly built
     * instance to another thread.
     */
    private static volatile ActivityManager sActivityManager;
    /*第一个界面*/
    private Activity mFirstActivity;
    /*后台的activity*/
    private BackgroundActivity mBackgroundActivity;
    private ProblemSurveyActivity mProblemSurveyActivity;
    /**
     * A HashSet ignores a repeat add of the same screen, and a screen stays referenced here until
     * removeOneActivity or removeActivities drops it.
     */
    private Set<Activity> mActivities = new HashSet<Activity>();
    private boolean sbsc = false;
    /*全部数据*/
    private List<PopUpResponse.PopItemBean> totalData;
    private boolean hasShowPop = false;//弹框有没有展示
    private boolean hasShowGiftWindow = false;//礼物弹框展示过
    private PopUpResponse.PopItemBean winPopItemBean;
    /*记录弹框上面的按钮*/
    private PopUpResponse.PopItemBean buttonInfo;

    public boolean isSbsc() {
        return sbsc;
    }

    public void setSbsc(boolean sbsc) {
        this.sbsc = sbsc;
    }

    public boolean isHasShowGiftWindow() {
        return hasShowGiftWindow;
    }

    public void setHasShowGiftWindow(boolean hasShowGiftWindow) {
        this.hasShowGiftWindow = hasShowGiftWindow;
    }

    public boolean isHasShowPop() {
        return hasShowPop;
    }

    public void setHasShowPop(boolean hasShowPop) {
        this.hasShowPop = hasShowPop;
    }

    public List<PopUpResponse.PopItemBean> getTotalData() {
        return totalData;
    }

    public void setTotalData(List<PopUpResponse.PopItemBean> totalData) {
        this.totalData = totalData;
    }

    public PopUpResponse.PopItemBean getWinPopItemBean() {
        return winPopItemBean;
    }

    public void setWinPopItemBean(PopUpResponse.PopItemBean winPopItemBean) {
        this.winPopItemBean = winPopItemBean;
    }

    public PopUpResponse.PopItemBean getButtonInfo() {
        return buttonInfo;
    }

    public void setButtonInfo(PopUpResponse.PopItemBean buttonInfo) {
        this.buttonInfo = buttonInfo;
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * instances.
     */
    public static ActivityManager getInstance() {
        if (sActivityManager == null) {
            synchronized (ActivityManager.class) {
                if (sActivityManager == null) {
                    sActivityManager = new ActivityManager();
                }
            }
        }
        return sActivityManager;
    }

    private ActivityManager() {
    }

    public void addFirstActivity(Activity firstActivity) {
        mFirstActivity = firstActivity;
    }

    public Activity getFirstActivity() {
        return mFirstActivity;
    }

    public void addBackgroundActivity(BackgroundActivity backgroundActivity) {
        mBackgroundActivity = backgroundActivity;
    }

    /**
     * Despite its name, this finishes the background, first and survey screens and every screen in
     * the set, then resets the pop-up state. Each reference is nulled, so a repeat call touches no
     * screen.
     */
    public void removeBackgroundActivity() {
        if (mBackgroundActivity != null) {
            // The isFinishing check avoids a second finish on a screen that is already closing;
            // the reference is cleared either way.
            if (!mBackgroundActivity.isFinishing()) {
                mBackgroundActivity.finish();
            }
            mBackgroundActivity = null;
        }

        if(mFirstActivity!=null) {
            if (!mFirstActivity.isFinishing()) {
                mFirstActivity.finish();
            }
            mFirstActivity = null;
        }
        removeProblemSurveyActivity();
        removeActivities();
        resetPopData();
    }

    public void resetPopData() {
        if (FloatingView.get().getView() != null) {
            FloatingView.get().getView().releaseAnimation();
        }
        FloatingView.get().remove();
        FloatingView.get().listener(null);
        hasShowPop = false;
        hasShowGiftWindow = false;
        winPopItemBean = null;
        buttonInfo = null;
        // clear empties the very list given to setTotalData, so a caller still holding that list
        // sees it emptied; getTotalData then returns null until it is set again.
        if(totalData != null) {
            totalData.clear();
        }
        totalData = null;
        sbsc = false;
    }

    public void addProblemSurveyActivity(ProblemSurveyActivity problemSurveyActivity) {
        mProblemSurveyActivity = problemSurveyActivity;
    }

    public void removeProblemSurveyActivity() {
        if (mProblemSurveyActivity != null) {
            if (!mProblemSurveyActivity.isFinishing()) {
                mProblemSurveyActivity.finish();
            }
            mProblemSurveyActivity = null;
        }
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    /**
     * Only drops the reference; the screen is not finished. A null argument is ignored.
     */
    public void removeOneActivity(Activity activity) {
        if (activity == null)
            return;
        mActivities.remove(activity);
    }

    /**
     * Finishes each open screen while iterating, then empties the set once after the loop instead
     * of removing entries inside it.
     */
    public void removeActivities() {
        Iterator<Activity> it = mActivities.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivities.clear();
    }

    /**
     * Logs at error level under the tag BaseApplication; the HashSet gives no defined order.
     */
    public void logActivities() {
        Iterator<Activity> it = mActivities.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            if (activity != null) {
                Log.e("BaseApplication", "logActivities : " + activity);
            }
        }
    }
}
