/*
 * Lists Bluetooth LE devices found by scanning and lets the user pick one to set up. The list
 * starts from BleUtils.scanDeviceInfoList and is then updated by ScanEvent messages arriving
 * through EventBus. A background loop closes the screen with a toast after 15 seconds with an
 * empty list. Tapping a device opens GuidePagerActivity for a result, and a successful result
 * closes this screen as well.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.app.Activity
import android.content.Intent
import android.view.View

import com.evnovio.kutil.AppManager
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.TimelyScanDeviceRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.service.BluetoothService

import kotlinx.android.synthetic.main.activity_timely_scan.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * des :搜索新设备
 */
class TimelyScanActivity : BaseActivity() {

    /**
     * Milliseconds counted by the background loop, reset to 0 whenever the list has items, so it
     * only grows while the list is empty: 150 empty ticks of 100 ms reach 15000 and trigger the
     * timeout.
     */
    var scanTime:Int=0
    /**
     * 通过设备列表适配器
     */
    private val scanDeviceRecyclerAdapter: TimelyScanDeviceRecyclerAdapter by lazy {
        // The click lambda gets the tapped item and passes its mac and this screen's title to the
        // guide screen.
        TimelyScanDeviceRecyclerAdapter(){
            //点击跳转到新增设备引导界面
            startActivityForResult<GuidePagerActivity>(Guide_REQUEST, "bleDeviceMac" to it.mac
                    , "lastActivity" to title)
        }
    }

    /**
     * Condition of the background loop; cleared on timeout and in onDestroy so the loop ends.
     */
    var startScan: Boolean = true //是否开始扫描

    override fun init() {
        super.init()
        //注册EventBus
        EventBus.getDefault().register(this)
    }

    override fun initView() {
        super.initView()
        rvScanDevice.adapter = scanDeviceRecyclerAdapter


        rlLeftButton.setOnClickListener { finish() }
        ivRight.visibility = View.GONE

        tvTitle.text = title


        // Seeds the list with devices already found before this screen opened.
        scanDeviceRecyclerAdapter.dataList.addAll(BleUtils.scanDeviceInfoList)
        refreshProgressBar()

        //15秒后停止扫描
        doAsync {
            while (startScan) {
                Thread.sleep(100)
                scanTime+=100
                // Any device in the list restarts the count, so the timeout needs 15 seconds in a
                // row with no devices.
                if (scanDeviceRecyclerAdapter.dataList.size!=0) scanTime=0
                // Stops the worker without touching the UI once the activity is gone.
                if(isDestroyed) return@doAsync
                if (startScan)
                    if (scanTime >= 15000) {
                        startScan = false
                        scanTime=0
                        uiThread {
                            // Checked again because the activity can be destroyed between posting
                            // this block and running it.
                            if(isDestroyed) return@uiThread
                            toast(getString(R.string.scan_notDevice))
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
            }
        }
    }

    override fun getSetLayoutId(): Int = R.layout.activity_timely_scan

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A finished guide flow also closes the scan screen, passing control back past it.
        if (requestCode == Guide_REQUEST && resultCode==Activity.RESULT_OK)
           finish()
        }

    companion object {
        const val Guide_REQUEST=9
    }

    override fun onResume() {
        super.onResume()

        // Runs on each resume so Bluetooth is checked again after the user returns; skipped when
        // the service instance or its bleUtils is null.
        BluetoothService.instance?.bleUtils?.isOpenAndopenBle(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        startScan=false
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(scanEvent: ScanEvent) {
        // Ignores events unless AppManager reports this activity as current, so a screen in the
        // background does not update its list.
        if (localClassName != AppManager.getAppManager().currentActivity().localClassName)
            return
        when (scanEvent.type) {
            // START_SCAN and SERVICES_DISCOVERED both rebuild the list from BleUtils.scanDeviceInfoList.
            MyBleConnectCallbackImpl.START_SCAN ->
                 {
                    scanDeviceRecyclerAdapter.dataList.clear()
                    scanDeviceRecyclerAdapter.dataList.addAll(BleUtils.scanDeviceInfoList)

                    refreshProgressBar()
                }
            MyBleConnectCallbackImpl.SERVICES_DISCOVERED->
            {

                scanDeviceRecyclerAdapter.dataList.clear()
                scanDeviceRecyclerAdapter.dataList.addAll(BleUtils.scanDeviceInfoList)

                refreshProgressBar()

            }
            MyBleConnectCallbackImpl.SCANNING -> if (scanEvent.msg == MyBleConnectCallbackImpl.scan_one_device)
                //重新扫描到设备
            {
                    // Appends without a duplicate check; a null device here throws.
                    scanDeviceRecyclerAdapter.dataList.add(scanEvent.device!!)
                    refreshProgressBar()


            }
        }
    }

    private fun refreshProgressBar() {
        scanDeviceRecyclerAdapter.notifyDataSetChanged()
        // An empty list shows the progress layout instead of the list, and any item swaps them.
        if (scanDeviceRecyclerAdapter.dataList.size != 0) {
            llProgressBar.visibility = View.GONE
            rvScanDevice.visibility = View.VISIBLE
        } else {
            llProgressBar.visibility = View.VISIBLE
            rvScanDevice.visibility = View.GONE
        }

    }


}
