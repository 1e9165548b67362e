/*
 * Shows a curtain device's progress as one of ten images and lets a drag on the touch area change
 * that progress. The host activity, cast to BaseControlActivity on attach, passes motion events to
 * onTouchEventListener, which is registered in init and unregistered in onDestroy. Drag distance
 * becomes progress steps. notifyDeviceUi clamps progress to 0..100 and picks the image for the
 * current deviceType. When the finger lifts, onTouchEndListener receives the final progress.
 * Devices of Contact.chuizhi_TYPE follow horizontal drags, and all other types follow vertical
 * drags.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.weight.fragment

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.evnovio.kutil.view.ViewTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseControlActivity
import com.example.feng.ktcurtainscontroller.base.BaseFragment
import com.example.feng.ktcurtainscontroller.interface_.MyOnTouchListener
import com.example.feng.ktcurtainscontroller.remote.Contact

/**
 * 描述:     设备控制界面
 */
class ControlFragment : BaseFragment() {

    /**
     * Set in onAttach, where the cast fails unless the host is a BaseControlActivity.
     */
    var controlActivity: BaseControlActivity? = null

    /**
     * Stays within 0..100 after any notifyDeviceUi call; drag steps are added to it, and
     * onTouchEndListener reports it.
     */
    var currentProgress = 0

    /**
     * Finger position at ACTION_DOWN; the move threshold and the inside-flTouchControl test use
     * this point, not the current finger position.
     */
    var startTouchX = 0f
    var startTouchY = 0f
    /**
     * Last position a move consumed; both at 0 means no move since the last finger up.
     */
    var endTouchX = 0f
    var endTouchY = 0f

    /**
     * 百叶窗进度图片
     */
    val imgBaiyeArray = arrayOf(R.mipmap.device_baiye0, R.mipmap.device_baiye1,
            R.mipmap.device_baiye2, R.mipmap.device_baiye3, R.mipmap.device_baiye4,
            R.mipmap.device_baiye5, R.mipmap.device_baiye6, R.mipmap.device_baiye7,
            R.mipmap.device_baiye8, R.mipmap.device_baiye9)
    /**
     * 垂直帘进度图片
     */
    val imgChuizhiResArray = arrayOf(R.mipmap.device_chuizhi0, R.mipmap.device_chuizhi1,
            R.mipmap.device_chuizhi2, R.mipmap.device_chuizhi3, R.mipmap.device_chuizhi4,
            R.mipmap.device_chuizhi5, R.mipmap.device_chuizhi6, R.mipmap.device_chuizhi7,
            R.mipmap.device_chuizhi8, R.mipmap.device_chuizhi9)
    /**
     * 窗纱进度图片
     */
    val imgFengchaoResArray = arrayOf(R.mipmap.device_fengchao0, R.mipmap.device_fengchao1,
            R.mipmap.device_fengchao2, R.mipmap.device_fengchao3, R.mipmap.device_fengchao4,
            R.mipmap.device_fengchao5, R.mipmap.device_fengchao6, R.mipmap.device_fengchao7,
            R.mipmap.device_fengchao8, R.mipmap.device_fengchao9)
    /**
     * 香格里拉进度图片
     */
    val imgXiangelilaResArray = arrayOf(R.mipmap.device_xianggelila0, R.mipmap.device_xianggelila1,
            R.mipmap.device_xianggelila2, R.mipmap.device_xianggelila3, R.mipmap.device_xianggelila4,
            R.mipmap.device_xianggelila5, R.mipmap.device_xianggelila6, R.mipmap.device_xianggelila7,
            R.mipmap.device_xianggelila8, R.mipmap.device_xianggelila9)
    /**
     * 卷帘进度图片
     */
    val imgJuanlianResArray = arrayOf(R.mipmap.device_juanlian0, R.mipmap.device_juanlian1,
            R.mipmap.device_juanlian2, R.mipmap.device_juanlian3, R.mipmap.device_juanlian4,
            R.mipmap.device_juanlian5, R.mipmap.device_juanlian6, R.mipmap.device_juanlian7,
            R.mipmap.device_juanlian8, R.mipmap.device_juanlian9)
    /**
     * 柔纱进度图片
     */
    val imgRoushaResArray = arrayOf(R.mipmap.device_rousha0, R.mipmap.device_rousha1,
            R.mipmap.device_rousha2, R.mipmap.device_rousha3, R.mipmap.device_rousha4,
            R.mipmap.device_rousha5, R.mipmap.device_rousha6, R.mipmap.device_rousha7,
            R.mipmap.device_rousha8, R.mipmap.device_rousha9)

    /**
     * Called at most once per gesture, on finger up, and only if the gesture changed progress.
     */
    var onTouchEndListener: (progress:Int) -> Unit = {}//手指触摸结束监听

    /**
     * Compared against the Contact type constants to choose both the image array and the drag
     * axis.
     */
    var deviceType: Int = 1

    /**
     * Found in initView; a gesture that starts outside it never changes progress.
     */
    var flTouchControl: FrameLayout? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        controlActivity = activity as BaseControlActivity
    }

    override fun init() {
        super.init()
        // Needs controlActivity, so onAttach must already have run; onDestroy removes the same
        // listener object.
        controlActivity?.registerMyOnTouchListener(onTouchEventListener)
    }

    override fun initView(view: View) {
        super.initView(view)
        flTouchControl = view.findViewById<FrameLayout>(R.id.flTouchControl)
    }

    override fun onDestroy() {
        super.onDestroy()
        controlActivity?.unregisterMyOnTouchListener(onTouchEventListener)
    }

    /**
     * Set once a drag passes the threshold; later moves then return true, and ACTION_UP fires
     * onTouchEndListener once and clears it.
     */
    var isMove = false
    /**
     * 通知设备界面更新
     * @param newPosition
     */
    fun notifyDeviceUi(newPosition: Int) {
        currentProgress = newPosition
        // Used as is when deviceType matches none of the cases below.
        var ivtTempArray = imgBaiyeArray
        when (deviceType) {
        //判断用哪种图片数组
            Contact.baiye_TYPE -> ivtTempArray = imgBaiyeArray
            Contact.chuizhi_TYPE -> ivtTempArray = imgChuizhiResArray
            Contact.fengchao_TYPE -> ivtTempArray = imgFengchaoResArray
            Contact.xianggelila_TYPE -> ivtTempArray = imgXiangelilaResArray
            Contact.juanlian_TYPE -> ivtTempArray = imgJuanlianResArray
            Contact.rousha_TYPE -> ivtTempArray = imgRoushaResArray
        }
        if (currentProgress <= 0) currentProgress = 0
        if (currentProgress >= 100) currentProgress = 100

        // Each image covers ten points: 37 gives index 3, and 100 gives 10, which the next line
        // folds into 9, so 90 through 100 share the last image.
        var position: Int = currentProgress / 10
        position = if (position == 10) 9 else position
        // Needs the fragment's view to exist, so call this only while the view is alive.
        val ivTouchControl = view!!.findViewById<ImageView>(R.id.ivTouchControl)
        ivTouchControl.setImageResource(ivtTempArray[position])
    }

    /**
     * 用于触摸事件最终回调
     */
    val onTouchEventListener = object : MyOnTouchListener {
        override fun onTouch(ev: MotionEvent?): Boolean {
            if (deviceType == Contact.chuizhi_TYPE){
                when (ev?.action){
                    MotionEvent.ACTION_DOWN -> {
                        startTouchX = ev.x
                        startTouchY = ev.y
                        return false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Resuming from endTouchX keeps leftover pixels; on the first move after a
                        // reset the move starts from its own x, so it yields a zero step.
                        var lastTouchX = if (endTouchY == 0f && endTouchX == 0f) ev.x else endTouchX
                        endTouchX = ev.x
                        endTouchY = ev.y

                        // Five pixels of horizontal drag change progress by one. For example, 25
                        // px to the right adds 5 and 25 px to the left subtracts 5. Pixels short of
                        // a whole step stay in endTouchX, so a slow drag adds up over the moves.
                        var progress = ((endTouchX - lastTouchX) / 5).toInt()//获取渐变值
                        endTouchX = lastTouchX + progress * 5

                        // The test uses the previous consumed x, not the current one, and steps
                        // computed while it fails are dropped. Example: down at 100, then moves at
                        // 103, 108, 113. 103 sets the base, 108 gives +1 but 103 is only 3 px from
                        // 100, and 113 applies +1.
                        if (Math.abs(startTouchX - lastTouchX) >= 5 && ViewTools.isTouchPointInView(flTouchControl, startTouchX, startTouchY)) {
                            // 大于5像素则判断为移动了，才进行数据更新
                            // 判断点击位置是否 在 flTouchControl内
                            isMove = true
                            // The branches below clamp this sum, and notifyDeviceUi clamps it
                            // again and stores it in currentProgress.
                            progress = currentProgress + progress
                            val imgPosition = progress
                            if (imgPosition <= 0) {
                                notifyDeviceUi(0)
                            } else if (imgPosition >= 100) {
                                notifyDeviceUi(100)
                            } else {
                                notifyDeviceUi(imgPosition)
                            }
                        }
                        // Once the threshold is passed, every later move in the gesture returns
                        // true.
                        return isMove//只跟到此处操作的View
                    }
                    MotionEvent.ACTION_UP ->{
                        // The reset makes the next gesture's first move start from its own point.
                        endTouchX = 0f
                        endTouchY = 0f
                        if (isMove){
                            isMove = false
                            onTouchEndListener(currentProgress)
                        }
                    }
                }
                // Down, up and other actions return false here, so only moves can claim the event.
                return false
            }
            // Reached for every type except Contact.chuizhi_TYPE; a null event matches no branch
            // and returns false.
            when (ev?.action) {
                MotionEvent.ACTION_DOWN -> {
                    startTouchX = ev.x
                    startTouchY = ev.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // Uses the same resume rule as the horizontal path, on y.
                    var lastTouchY = if (endTouchY == 0f && endTouchX == 0f) ev.y else endTouchY
                    endTouchX = ev.x
                    endTouchY = ev.y

                    // This follows the same five-pixels-per-step rule on Y. A 25 px downward drag
                    // adds 5. Pixels short of a whole step stay in endTouchY.
                    var progress = ((endTouchY - lastTouchY) / 5).toInt()
                    endTouchY = lastTouchY + progress * 5

                    // Uses the same threshold as the horizontal path, on y, and the down point
                    // must still lie inside flTouchControl.
                    if (Math.abs(startTouchY - lastTouchY) >= 5 && ViewTools.isTouchPointInView(flTouchControl, startTouchX, startTouchY)) {
                        // 大于5像素则判断为移动了，才进行数据更新
                        // 判断点击位置是否 在 flTouchControl内
                        isMove = true
                        progress = currentProgress + progress
                        val imgPosition = progress
                        if (imgPosition <= 0) {
                            notifyDeviceUi(0)
                        } else if (imgPosition >= 100) {
                            notifyDeviceUi(100)
                        } else {
                            notifyDeviceUi(imgPosition)
                        }
                    }
                    return isMove//只跟到此处操作的View
                }
                MotionEvent.ACTION_UP -> {
                    // The reset makes the next gesture's first move start from its own point.
                    endTouchY = 0f
                    endTouchX = 0f
                    if (isMove){
                        isMove = false
                        onTouchEndListener(currentProgress)
                    }
                }
            }

            return false
        }
    }

    override fun getLayoutId(): Int  = R.layout.fragment_control_device
}
