/*
 * Lists the saved BLE devices and routes taps on them. A connected device opens
 * TimelyControlActivity, and an unconnected one gets a dialog to connect through
 * GuidePagerActivity or to delete it. refreshSaveData rebuilds the list from
 * SqlTools.saveBleDeviceList, marks devices whose MAC is found in BleUtils.correspondBleList, and
 * switches between the list and the empty view. It runs on every resume and on PasswordEvent
 * states 1 or 5, which EventBus delivers on the main thread while the view exists. mainActivity
 * must be set in onAttach before any of this runs.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.ToastUtil
import com.evnovio.kutil.bean.DialogItemBean
import com.evnovio.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.TimelySaveBleDeviceReclerViewAdapter
import com.example.feng.ktcurtainscontroller.base.BaseFragment
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.MainActivity

import kotlinx.android.synthetic.main.fragment_timely.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TimelyFragment : BaseFragment(){

    /**
     * The adapter is created lazily, on first use in initView. Its click lambda gets the tapped
     * device bean, and bleState picks which of the two branches runs.
     */
    val saveBleDeviceReclerViewAdapter by lazy {
        TimelySaveBleDeviceReclerViewAdapter{
            if(it.bleState){
                val intent = Intent(mainActivity, TimelyControlActivity::class.java)
                // The current title text is passed on as "lastActivity". The !! throws if
                // mainActivity is null when a row is tapped.
                intent.putExtra("lastActivity", mainActivity!!.findViewById<TextView>(R.id.tvTitle).text.toString())
                intent.putExtra("bleDeviceMac", it.bleMac)
                startActivity(intent)
            }else if(!it.bleState){
                val list = arrayOf(
                    DialogItemBean(getString(R.string.connect)){
                        if(it.bleState)return@DialogItemBean

                        val intent = Intent(mainActivity, GuidePagerActivity::class.java)
                        intent.putExtra("bleDeviceMac", it.bleMac)
                        intent.putExtra("lastActivity", mainActivity!!.findViewById<TextView>(R.id.tvTitle).text.toString())
                        startActivity(intent)
                    },
                    DialogItemBean(getString(R.string.delete)){
                        if(it.bleState)return@DialogItemBean
                        val dao = BleDAOFactory.getBleBeanDAOInstance(mainActivity!!)
                        if(dao.delete(it.bleMac)){
                            refreshSaveData()
                        }
                    }
                )
                // The dialog is kept so that onEvent can dismiss it once password state 1 or 5
                // arrives.
                dialog = DialogTools.showListOneClickDialog(mainActivity!!, arrayListOf(*list), R.color.colorPrimaryDark)
            }
        }
    }
    override fun getLayoutId(): Int = R.layout.fragment_timely
    /**
     * This holds the most recently shown dialog, or null if none has been shown yet.
     */
    var dialog: Dialog? = null
    var mainActivity: MainActivity? = null

    override fun initView(view: View) {
        super.initView(view)
        rvSaveDeviceList.adapter = saveBleDeviceReclerViewAdapter
        llEmptyIcon.setOnClickListener {
            this.mainActivity?.timelyAddDevice()
        }
        // Registering here pairs with unregistering in onDestroyView. EventBus throws if the same
        // subscriber registers twice without unregistering in between.
        EventBus.getDefault().register(this)

    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // This throws if the host activity is not a MainActivity.
        mainActivity = activity as MainActivity
    }

    fun refreshSaveData(){
        // Called before attach, this does nothing.
        if(mainActivity == null)return
        BluetoothService.start(mainActivity!!.applicationContext) {
            SqlTools.updataDevice(mainActivity!!)
        }
        val saveDeviceList =
            SqlTools.saveBleDeviceList
        // This only ever sets bleState to true, on a MAC match with a device in
        // BleUtils.correspondBleList.
        for (bleBean in saveDeviceList){
            // Every saved device is compared with every connected one. For example, 3 saved and 2
            // connected make 6 MAC comparisons.
            for (bleDevice in BleUtils.correspondBleList){
                if(bleDevice.bleDevice.mac == bleBean.bleMac){
                    bleBean.bleState = true
                }
            }
        }
        // Clearing and then adding replaces the adapter's contents rather than appending to them.
        saveBleDeviceReclerViewAdapter.dataList.clear()
        saveBleDeviceReclerViewAdapter.dataList.addAll(saveDeviceList)
        saveBleDeviceReclerViewAdapter.notifyDataSetChanged()
        // With zero saved devices, only llEmptyIcon shows, and tapping it calls timelyAddDevice.
        if (saveBleDeviceReclerViewAdapter.dataList.size == 0) {
            llEmptyIcon.visibility = View.VISIBLE
            rvSaveDeviceList.visibility = View.GONE
        } else {
            llEmptyIcon.visibility = View.GONE
            rvSaveDeviceList.visibility = View.VISIBLE
        }
    }
    override fun onResume() {
        super.onResume()
        // Refreshing on each resume picks up devices added, deleted or connected while another
        // screen was in front.
        refreshSaveData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(passwordEvent: PasswordEvent){
        when(passwordEvent.passwordState){
            // States 1 and 5 both refresh and close the dialog. Values other than 1, 3 and 5 are
            // ignored.
            1, 5->{
                refreshSaveData()
                dialog?.dismiss()
            }
            3->{
                // only the activity currently in front shows the wrong-password toast
                if(!mainActivity?.localClassName.equals(
                        AppManager.getAppManager().currentActivity().localClassName,
                        false)){
                    return
                }
                ToastUtil.show(passwordEvent.bleDevice.name + ":" + getString(R.string.passwordErr))
            }
        }
    }
}
