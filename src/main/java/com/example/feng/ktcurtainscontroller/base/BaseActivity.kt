/*
 * Base for the app's activities: onCreate inflates the layout from getSetLayoutId, registers the
 * activity with AppManager, logs its class name, then calls the subclass hooks in a fixed order.
 * onResume and onDestroy forward to their own hooks.
 */
package com.example.feng.ktcurtainscontroller.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.log

/**
 * 所有Activity的父类。
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Simple class name, computed on first use and used as the log tag.
     */
    val activity_Tag by lazy { javaClass.simpleName }

    override fun onCreate(savedInstanceState: Bundle?) {
     super.onCreate(savedInstanceState)
        // The layout is set before any hook runs, so init, initToolbar and initView can look up
        // views.
        setContentView(getSetLayoutId())
        AppManager.getAppManager().addActivity(this)
        log(this,activity_Tag)
        sonActivityOnCreate()
        init()
        initData()
        initToolbar()
        initView()
    }

    override fun onResume() {
        super.onResume()
        sonActivityOnResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        sonActivityOnDestroy()
        onActivityDestroy()
        AppManager.getAppManager().finishActivity(this)
    }

    //设置布局id
    abstract fun getSetLayoutId(): Int

    protected open fun init(){}

    protected fun initData() {}

    protected open fun initToolbar() {}

    protected open fun initView() {}

    protected open fun sonActivityOnCreate(){}

    protected open fun sonActivityOnResume(){}

    protected open  fun sonActivityOnDestroy() {
    }
    protected open fun onActivityDestroy() {}
}
