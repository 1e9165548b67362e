/*
 * Base fragment that inflates the subclass's layout without attaching it to the container. Once
 * the view exists, it calls init and then initView, so subclasses override these hooks instead of
 * the lifecycle methods.
 */
package com.example.feng.ktcurtainscontroller.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * 所有Fragment的父类：加载布局，视图创建后调用 init 与 initView。
 */
abstract class BaseFragment : Fragment() {

    //设置布局id
    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        initView(view)
    }

    protected open fun init() {}

    protected open fun initView(view: View) {}
}
