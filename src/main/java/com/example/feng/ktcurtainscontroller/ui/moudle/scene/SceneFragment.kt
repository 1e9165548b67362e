/*
 * Shows the stored scenes as a selectable list and can run, edit or delete them. initView builds
 * the adapter with two callbacks: the first marks a row as selected, and the second opens an
 * edit/delete dialog. The start button sends each saved position in the selected scene to the
 * matching connected Bluetooth device. onResume reloads the scenes from the database and switches
 * between the list and an empty placeholder. The host activity is captured in onAttach, and the
 * database, dialog and add-device calls all depend on it.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.scene

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evnovio.kutil.ToastUtil
import com.evnovio.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SceneRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseFragment
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory
import com.example.feng.ktcurtainscontroller.ui.MainActivity

class SceneFragment : BaseFragment() {
    companion object {
        /**
         * Passed as the "activityMode" extra so that SceneDeviceActivity opens an existing scene
         * for editing.
         */
        const val CHANGE_SCENE_MODE = 8
        const val ADD_SCENE_MODE = 9
    }

    /**
     * Assigned in onAttach, so it is set before initView and the database calls use it.
     */
    var activity: MainActivity? = null
    var sceneAdapter: SceneRecyclerAdapter? = null

    override fun initView(view: View) {
        super.initView(view)
        sceneAdapter = SceneRecyclerAdapter({ position, _ ->
            sceneAdapter?.selector = position
            sceneAdapter?.notifyDataSetChanged()
        }) { position, it ->
            DialogTools.showOneSelectDialog(activity!!, listOf(getString(R.string.edit), getString(R.string.delete)), getString(R.string.sceneControl), { text, _ ->
                if (text == getString(R.string.edit)) {
                    // The edit screen receives the scene object and the title text currently shown
                    // in the host activity.
                    val intent = Intent(activity, SceneDeviceActivity::class.java)
                    intent.putExtra("activityMode", CHANGE_SCENE_MODE)
                    intent.putExtra("sceneData", it)
                    intent.putExtra("lastActivity", activity!!.findViewById<TextView>(R.id.tvTitle).text.toString())
                    startActivity(intent)
                } else if (text == getString(R.string.delete)) {
                    // The scene is deleted from the database by name first, and the list only
                    // changes if that delete succeeds, so the screen and the store stay in step.
                    if (SceneDAOFactory.getSceneDAOInstance(activity!!).delete(it.name)) {
                        sceneAdapter?.dataList?.removeAt(position)
                        // The selection is cleared because the indices shift after a removal. For
                        // example, if row 2 were selected and row 0 were deleted, index 2 would
                        // then point at a different scene.
                        sceneAdapter?.selector = -1
                        sceneAdapter?.notifyDataSetChanged()
                        // Deleting the last scene switches the screen to the empty placeholder.
                        notifyView()
                    }
                }
            }, R.color.colorPrimaryDark)
        }
        requireView().findViewById<RecyclerView>(R.id.rvSceneList).adapter = sceneAdapter
        // Loads the scenes when the view is created; onResume reloads them again on each return.
        notifyChangeRecycler()
        requireView().findViewById<LinearLayout>(R.id.llEmptyIcon).setOnClickListener {
            activity?.sceneAddDevice()
        }
        // Send each stored position of the selected scene to its connected device
        requireView().findViewById<TextView>(R.id.tvStartScene).setOnClickListener {
            if (sceneAdapter == null) {
                return@setOnClickListener
            }
            if (sceneAdapter?.selector == -1) {
                ToastUtil.show(getString(R.string.sceneErr1))
                return@setOnClickListener
            }
            for (sceneOperationBean: SceneOperationBean in sceneAdapter!!.dataList[sceneAdapter!!.selector].sceneOperationBeans) {
                // Operations with no device or no MAC address are skipped.
                if (sceneOperationBean.bleDevice == null || sceneOperationBean.bleDevice!!.bleMac == null) {
                    continue
                }
                // Finds the live device by MAC address in BleUtils.correspondBleList; a device
                // that is not found is skipped without notice.
                val bleDeviceBean = Bletools.findBleDevice(sceneOperationBean.bleDevice!!.bleMac!!, BleUtils.correspondBleList)
                if (bleDeviceBean?.bleDevice != null) {
                    AgreementCommand.sendControlPercentCommand(bleDeviceBean.bleDevice, sceneOperationBean.deviceMovePosition)
                }
            }
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity as MainActivity
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_scene
    }

    override fun onResume() {
        super.onResume()
        notifyChangeRecycler()
        notifyView()
    }

    fun notifyChangeRecycler() {
        // Clearing and refilling the adapter's own list keeps the same list object, so the adapter
        // does not need a new one.
        sceneAdapter?.dataList?.clear()
        sceneAdapter?.dataList?.addAll(SceneDAOFactory.getSceneDAOInstance(activity!!).findAll())
        sceneAdapter?.notifyDataSetChanged()
    }

    fun notifyView() {
        // If the adapter is null, the check compares null with 0, which is false, so the list
        // branch runs. With zero scenes, the list and start button are hidden and the empty icon,
        // which opens add-device, is shown.
        if (sceneAdapter?.dataList?.size == 0) {
            requireView().findViewById<RecyclerView>(R.id.rvSceneList).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvStartScene).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llEmptyIcon).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvSceneList).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvStartScene).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llEmptyIcon).visibility = View.GONE
        }
    }
}
