/*
 * Keeps one process-wide activity stack behind the lazily created instance from getAppManager.
 * Callers push activities with addActivity, and every finish method removes from the top and
 * finishes, so the last one added counts as current.
 */
package com.evnovio.kutil

import android.app.Activity
import java.util.Stack

/**
 * 打开的 Activity 栈：最后加入的是当前 Activity
 */
class AppManager private constructor() {
    private val activityStack = Stack<Activity>()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    /**
     * Throws if the stack is empty.
     */
    fun currentActivity(): Activity = activityStack.lastElement()

    //结束当前 Activity
    fun finishActivity() {
        finishActivity(activityStack.lastElement())
    }

    //移出栈并结束指定的 Activity
    fun finishActivity(activity: Activity) {
        activityStack.remove(activity)
        if (!activity.isFinishing) activity.finish()
    }

    fun finishAllActivity() {
        while (activityStack.isNotEmpty()) finishActivity(activityStack.lastElement())
    }

    companion object {
        private val instance by lazy { AppManager() }

        fun getAppManager(): AppManager = instance
    }
}
