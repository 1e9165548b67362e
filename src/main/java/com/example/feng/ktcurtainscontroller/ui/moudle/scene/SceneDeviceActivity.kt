/*
 * Keeps a scene's list of device operations in the adapter, fills it from the launching intent
 * when editing, and writes it through the scene DAO on save. Adding a device goes out to
 * SceneAddDeviceListActivity and editing one entry goes out to SceneDeviceControlActivity. Both
 * come back through onActivityResult, which tells them apart by the request codes below and then
 * appends an entry or overwrites one entry's position. Each change to the list is followed by
 * refreshSceneDevice, which marks connected devices, redraws the list and swaps it with the empty
 * icon. The screen registers with EventBus on create and unregisters on destroy, so password
 * events only arrive in between.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.scene

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.evnovio.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SceneDeviceRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult

/**
 * Edits the device list of one scene. CHANGE_SCENE_MODE edits an existing scene and ADD_SCENE_MODE creates a new one.
 */
class SceneDeviceActivity : BaseActivity() {
    override fun getSetLayoutId(): Int = R.layout.activity_scene_device

    /**
     * Both constants also serve as request codes for startActivityForResult, so onActivityResult
     * tells an added device from an edited one by them alone.
     */
    companion object {
        /**添加场景：设备*/
        const val NEW_DEVICE_MODE = 0

        /**修改场景：设备*/
        const val CHANGED_DEVICE_MODE = 1
    }

    /**
     * Built lazily on first use. A tap on an entry passes its index and data to addDevicePosition.
     * The second callback opens a dialog titled with the toolbar text whose only option removes
     * that index.
     */
    val sceneDeviceAdapter: SceneDeviceRecyclerAdapter by lazy {
        SceneDeviceRecyclerAdapter({ index, data ->
            addDevicePosition(index, data)
        }) { i, _ ->
            DialogTools.showOneSelectDialog(this, listOf(getString(R.string.delete)), findViewById<TextView>(R.id.tvTitle).text.toString(), { text, _ ->
                if (text == getString(R.string.delete))
                    deleteDevice(i)
            }, R.color.colorPrimaryDark)
        }
    }
    /**
     * Read once from the intent. When no scene was sent it is null, so initView adds no entries
     * and saveScene passes a null old name to the update.
     */
    private val sceneBean: SceneBean? by lazy {
        intent.getParcelableExtra<SceneBean>("sceneData")
    }

    // 8：修改已有场景，9：新建场景
    private val activityMode: Int by lazy {
        // Falls back to ADD_SCENE_MODE when the extra is missing, so a bare launch starts a new,
        // empty scene.
        intent.getIntExtra("activityMode", SceneFragment.ADD_SCENE_MODE)
    }


    override fun initToolbar() {
        findViewById<ImageView>(R.id.ivRight).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.mipmap.icon_add_default)
        findViewById<ImageView>(R.id.ivRight).setOnClickListener {
            // Passing the list size and null appends. The null entry selects the add-device path,
            // which does not use the index.
            addDevicePosition(sceneDeviceAdapter.dataList.size, null)
        }
    }

    override fun initView() {
        super.initView()
        findViewById<RecyclerView>(R.id.rvSceneDevice).adapter = sceneDeviceAdapter
        // Only edit mode copies the stored name and operations in; in add mode the list starts
        // empty and the name view keeps its layout text.
        if (activityMode == SceneFragment.CHANGE_SCENE_MODE) {
            findViewById<TextView>(R.id.tvSceneName).text = sceneBean?.name
            // Clearing first keeps a repeated initView call from duplicating the entries.
            sceneDeviceAdapter.dataList.clear()
            sceneBean?.sceneOperationBeans?.let {
                sceneDeviceAdapter.dataList.addAll(it)
            }
        }
        // Runs in both modes, so an empty new scene opens on the empty icon.
        refreshSceneDevice()

        findViewById<LinearLayout>(R.id.llEmptyIcon).setOnClickListener {
            addDevicePosition(0, null)
        }
        findViewById<TextView>(R.id.tvSaveScene).setOnClickListener { saveScene() }
        findViewById<LinearLayout>(R.id.llSceneName).setOnClickListener {
            // The dialog is seeded with the current name, and its result only replaces the shown
            // text; nothing is stored until saveScene.
            DialogTools.showEditDialog(this, getString(R.string.sceneName), findViewById<TextView>(R.id.tvSceneName).text.toString(), InputType.TYPE_CLASS_TEXT, 18, { t ->
                findViewById<TextView>(R.id.tvSceneName).text = t.text.toString()
            })
        }
    }

    internal fun addDevicePosition(index: Int, sceneOperationBean: SceneOperationBean?) {
        if (sceneOperationBean == null) {
            // A null entry means a new device is being added, under NEW_DEVICE_MODE. The current
            // list goes along inside a SceneBean with an empty name.
            startActivityForResult<SceneAddDeviceListActivity>(NEW_DEVICE_MODE,
                    "lastActivity" to title,
                    "sceneData" to SceneBean("", sceneDeviceAdapter.dataList)
            )
        } else {
            val pairs = arrayOf("devicePercentPosition" to sceneOperationBean.deviceMovePosition,
                    "bleDeviceMac" to sceneOperationBean.bleDevice?.bleMac,
                    "deviceIndex" to index,
                    "lastActivity" to title)
            // An existing entry goes out under CHANGED_DEVICE_MODE. Its deviceIndex comes back in the
            // result, so the new position is written to the same entry.
            startActivityForResult<SceneDeviceControlActivity>(CHANGED_DEVICE_MODE, *pairs)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                NEW_DEVICE_MODE -> {
                    val sceneOperationBean = data?.getParcelableExtra<SceneOperationBean>("sceneOperationBean")
                    sceneOperationBean?.let {
                        sceneDeviceAdapter.dataList.add(it)
                    }
                    refreshSceneDevice()
                }
                CHANGED_DEVICE_MODE -> {
                    // Without data the index is null and the takeIf below also yields null, so a
                    // missing intent and the -1 default both end the handler without touching the
                    // list.
                    val index = data?.getIntExtra("deviceIndex", -1)
                    index.takeIf { it != -1 } ?: return
                    // The index is the one handed out in addDevicePosition, so it names the same
                    // entry as long as the list has not changed in between.
                    val sceneOperationBean = sceneDeviceAdapter.dataList[index!!]
                    // Only the position changes and the entry keeps its device; an absent extra
                    // gives 0.
                    sceneOperationBean.deviceMovePosition = data.getIntExtra("devicePercentPosition", 0)
                    refreshSceneDevice()
                }
            }
        }
    }

    /**场景保存*/
    private fun saveScene() {
        val sceneBean = SceneBean(findViewById<TextView>(R.id.tvSceneName).text.toString(), sceneDeviceAdapter.dataList)
        // The name is read from the view, so a blank name or the notName placeholder text both
        // stop the save with a toast.
        if (sceneBean.name?.isBlank() == true || sceneBean.name == getString(R.string.notName)) {
            val error1 = getString(R.string.scene_error1)
            Toast.makeText(this@SceneDeviceActivity, error1, Toast.LENGTH_SHORT).show()
            return
        }
        // A scene with no device entries is refused as well.
        if (sceneBean.sceneOperationBeans.size == 0) {
            val error2 = getString(R.string.scene_error2)
            Toast.makeText(this@SceneDeviceActivity, error2, Toast.LENGTH_SHORT).show()
            return
        }
        when (activityMode) {
            SceneFragment.ADD_SCENE_MODE -> SceneDAOFactory.getSceneDAOInstance(this)
                    .insert(sceneBean)
            // The update gets the name the scene was opened with, taken from the intent, while the
            // edited name travels inside the new bean.
            SceneFragment.CHANGE_SCENE_MODE -> {
                SceneDAOFactory.getSceneDAOInstance(this)
                        .updateBySName(sceneBean, this@SceneDeviceActivity.sceneBean?.name)
            }
        }
        // Reached only after both checks pass; an activityMode other than the two known values
        // gets here without any write.
        finish()
    }


    /**
     * Each entry whose device MAC matches a device in BleUtils.correspondBleList gets bleState set
     * to true, and entries with no match keep their current flag. After the redraw, the list size
     * decides whether the list or the empty icon is shown.
     */
    private fun refreshSceneDevice() {
        for (sceneOperationBean in sceneDeviceAdapter.dataList) {
            for (pairDeviceBean in BleUtils.correspondBleList) {
                if (pairDeviceBean.bleDevice.mac == sceneOperationBean.bleDevice?.bleMac)
                    sceneOperationBean.bleDevice?.run { bleState = true }
            }
        }
        sceneDeviceAdapter.notifyDataSetChanged()
        if (sceneDeviceAdapter.dataList.size == 0) {
            findViewById<RecyclerView>(R.id.rvSceneDevice).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llEmptyIcon).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.rvSceneDevice).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llEmptyIcon).visibility = View.GONE
        }
    }

    /**
     * 删除选定设备
     * @param position 下标
     */
    fun deleteDevice(position: Int) {
        sceneDeviceAdapter.dataList.removeAt(position)
        // Also shows the empty icon (the add button) once the last entry is gone.
        refreshSceneDevice()
    }


    override fun sonActivityOnCreate() {
        super.sonActivityOnCreate()
        // This registration pairs with the unregister in sonActivityOnDestroy, and onEvent is only
        // called while registered.
        EventBus.getDefault().register(this)
    }

    override fun sonActivityOnDestroy() {
        super.sonActivityOnDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(passwordEvent: PasswordEvent) {
        // States 1 and 5 rerun the refresh so the connected marks follow the BLE list; all other
        // states are ignored.
        when (passwordEvent.passwordState) {
            1, 5 -> {
                refreshSceneDevice()
            }
        }
    }
}
