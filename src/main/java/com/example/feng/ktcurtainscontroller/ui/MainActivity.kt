/*
 * Hosts two tabs, a timed-control list and a scene list, in one content container and swaps
 * between them when the bottom tab buttons are tapped. init starts the Bluetooth service with a
 * callback that refreshes the timed fragment. initView shows the first tab and wires both tab
 * buttons. setFragmentReplace is the single switch point: it replaces the fragment, sets the
 * title, rebinds the right-hand add icon and recolours both tabs. Adding a timed device opens a
 * scan screen for a result, and a successful return triggers a GPS prompt; destroying the activity
 * closes the service and finishes all tracked activities.
 */
package com.example.feng.ktcurtainscontroller.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.PermissionTool
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneDeviceActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneFragment
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyFragment
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyScanActivity

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast

class MainActivity : BaseActivity() {
    //type 0 -- 定时操作 1 -- 情景操作
    private var timelyControl = 0
    /**
     * Request code for the scan screen; onActivityResult acts only when that screen returns with
     * this code and RESULT_OK.
     */
    val SCAN_REQUEST = 412
    private val sceneControl = 1
    /**
     * Updated on each tab switch but read only in initView, where it still holds timelyControl, so
     * the timed tab always shows first.
     */
    private var currentFragmentPosition = timelyControl
    /**
     * Lazy, so each fragment is built on first use and the same instance is reused on every later
     * replace; the Bluetooth callback in init also touches timelyFragment and creates it at that
     * point if it does not exist yet.
     */
    private val sceneFragment by lazy { SceneFragment() }
    private val timelyFragment by lazy { TimelyFragment() }
    override fun getSetLayoutId() = R.layout.activity_main

    private val fragmentManager by lazy { supportFragmentManager }
    override fun init() {
        super.init()

        // The lambda passed here refreshes the timed fragment's saved data when the service calls
        // it.
        BluetoothService.start(this) {
            timelyFragment.refreshSaveData()
        }
    }

    override fun initView() {
        super.initView()
        findViewById<RelativeLayout>(R.id.rlLeftButton).visibility = View.GONE
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.mipmap.icon_add_default)
        setFragmentReplace(currentFragmentPosition)
        findViewById<LinearLayout>(R.id.llTimelyControl).setOnClickListener {
            setFragmentReplace(timelyControl)
        }
        findViewById<LinearLayout>(R.id.llSceneControl).setOnClickListener {
            setFragmentReplace(sceneControl)

        }
    }

    override fun sonActivityOnResume() {
        super.sonActivityOnResume()
        // Runs on every resume with the application context rather than the activity.
        SqlTools.updataDevice(applicationContext)
    }

    /**
     * For type 1 it puts sceneFragment into flMainContent, sets the title to sceneControl, makes
     * the add icon call sceneAddDevice and paints the scene tab as selected. Any value other than
     * 0 or 1 commits an empty transaction and leaves the title, icon listener and colours
     * unchanged.
     */
    private fun setFragmentReplace(type: Int) {
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

        if (type == timelyControl) {
            currentFragmentPosition = timelyControl
            fragmentTransaction.replace(R.id.flMainContent, timelyFragment)
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.timelyControl)

            // The add icon's listener is replaced on every switch, so it always acts for the tab
            // shown last.
            findViewById<ImageView>(R.id.ivRight).setOnClickListener {
                timelyAddDevice()
            }
        } else if (type == sceneControl) {
            currentFragmentPosition = sceneControl
            fragmentTransaction.replace(R.id.flMainContent, sceneFragment)
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.sceneControl)
            findViewById<ImageView>(R.id.ivRight).setOnClickListener {
                sceneAddDevice()
            }
        }
        fragmentTransaction.commit()

        setSelectButtonColor(type)
    }

    fun timelyAddDevice() {

        startActivityForResult<TimelyScanActivity>(SCAN_REQUEST, "lastActivity" to getString(R.string.timelyControl))
    }

    fun sceneAddDevice() {
        //只能添加6个
        if (SceneDAOFactory.getSceneDAOInstance(this).findAll().size >= 6) {
            this.toast(getString(R.string.sceneErr2))
            return
        }
        this.startActivity<SceneDeviceActivity>("activityMode" to SceneFragment.ADD_SCENE_MODE,
                "lastActivity" to getString(R.string.sceneControl)
        )
    }

    /**
     * Each branch sets both tabs: the chosen one gets the orange icon and selectColor, the other
     * gets the gray icon and notSelectColor, so no earlier state is left behind.
     */
    private fun setSelectButtonColor(type: Int) {
        if (type == timelyControl) {
            //显示选择后的图片
            findViewById<ImageView>(R.id.ivTimelyControl).setImageResource(R.drawable.icon_control_timely_orange)
            findViewById<TextView>(R.id.tvTimelyControl).textColor = ContextCompat.getColor(this, R.color.selectColor)
            //显示未选择的图片
            findViewById<ImageView>(R.id.ivSceneControl).setImageResource(R.drawable.icon_control_scene_gray)
            findViewById<TextView>(R.id.tvSceneControl).textColor = ContextCompat.getColor(this, R.color.notSelectColor)
        } else if (type == sceneControl) {

            //显示选择后的图片
            findViewById<ImageView>(R.id.ivSceneControl).setImageResource(R.drawable.icon_control_scene_orange)
            findViewById<TextView>(R.id.tvSceneControl).textColor = ContextCompat.getColor(this, R.color.selectColor)
            //显示未选择的图片
            findViewById<ImageView>(R.id.ivTimelyControl).setImageResource(R.drawable.icon_control_timely_gray)
            findViewById<TextView>(R.id.tvTimelyControl).textColor = ContextCompat.getColor(this, R.color.notSelectColor)
        }
    }

    override fun onActivityDestroy() {
        super.onActivityDestroy()

        // The safe call skips closing when no service instance exists; every activity tracked by
        // AppManager is then finished.
        BluetoothService.instance?.closeServiceSelf()
        AppManager.getAppManager().finishAllActivity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans and other request codes do nothing; only a successful return from the
        // scan screen leads to the GPS prompt.
        if (requestCode == SCAN_REQUEST && resultCode == Activity.RESULT_OK) {
            PermissionTool.showGPSContacts(this)
        }
    }


}
