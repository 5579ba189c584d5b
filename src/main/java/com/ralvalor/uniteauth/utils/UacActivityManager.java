/*
 * Tracks the activities of one auth flow in the order they were added and calls
 * CallbackAppUtil.callbackApp once the flow ends. The flow ends when removeActivity takes out the
 * last tracked activity while it is finishing, or when finishAllActivity finishes everything.
 * finishAllActivity empties the list first, so later removeActivity calls for those activities
 * find nothing and don't call back a second time.
 */
package com.ralvalor.uniteauth.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 认证流程中的页面管理：记录打开的页面，流程的最后一个页面关闭时，把结果回调给调用方应用（每个流程一次）
 */
public class UacActivityManager {

    private static final UacActivityManager INSTANCE = new UacActivityManager();

    public static UacActivityManager getInstance() {
        return INSTANCE;
    }

    private final List<Activity> activityList = new ArrayList<>();

    private UacActivityManager() {}

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * 页面销毁时移除；最后一个页面关闭即流程结束（finishAllActivity已移除的页面不再回调）
     */
    public void removeActivity(Activity activity) {
        // remove returns false for an activity already dropped by removeOtherActivity or
        // finishAllActivity, which blocks a second callback. isFinishing excludes a destroy that
        // isn't a finish, such as a configuration change.
        if (activityList.remove(activity) && activityList.isEmpty() && activity.isFinishing()) {
            CallbackAppUtil.getInstance().callbackApp(activity);
        }
    }

    /**
     * 关闭并移除除activity以外的页面
     */
    public void removeOtherActivity(Activity activity) {
        // Iterates over a copy because entries are removed inside the loop. Removing them before
        // finish means their later removeActivity finds nothing and can't trigger the callback.
        for (Activity other : new ArrayList<>(activityList)) {
            if (other != activity) {
                activityList.remove(other);
                other.finish();
            }
        }
    }

    /**
     * 关闭所有页面，结束流程
     */
    public void finishAllActivity() {
        List<Activity> activities = new ArrayList<>(activityList);
        activityList.clear();
        for (Activity activity : activities) {
            activity.finish();
        }
        if (!activities.isEmpty()) {
            // The callback receives the first-added activity as its context, even though that
            // activity is already finishing.
            CallbackAppUtil.getInstance().callbackApp(activities.get(0));
        }
    }
}
