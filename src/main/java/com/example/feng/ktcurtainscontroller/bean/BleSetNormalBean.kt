/*
 * Keeps the settings and state of one Bluetooth curtain device and a registry of devices looked up
 * by MAC address. The bean is Parcelable, so its Parcel constructor and writeToParcel must handle
 * the same fields in the same order. The companion's lookup helpers work on
 * BleUtils.correspondBleList. findBleSerNormalBean reads a device's bean from that list, and
 * updataBleSerNormalBean stores the bean back and posts a BleCorrespondEvent.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.BleCorrespondEvent
import org.greenrobot.eventbus.EventBus

/**
 * Most numeric fields default to -1 and the flags to false. A bean built from only a BleDevice
 * therefore holds just these defaults and an empty timingList, as when findBleSerNormalBean finds
 * no entry for a MAC address.
 */
data class BleSetNormalBean(
        var bleDevice: BleDevice, //一些正常的保存保存参数

        var bleDeviceTempName: String = bleDevice.name, //外部可设置名称

        var direction: Int = -1,//设备窗帘运动方向
        var operationSwitch: Int = -1,//设备窗帘运行开关
        var topLimitIsOk: Boolean = false, //上极限设置状态
        var bottomLimitIsOk: Boolean = false,//下极限设置状态
        var deviceSpeed: Int = -1, //设备窗帘运动速度
        var devicePercentPosition: Int = -1,//设备百分位置信息
        var deviceLength: Int = -1, //设备窗帘长度
        var deviceDiameter: Int = -1,//设置设备直径
        var deviceType: Int = -11, //设置设备窗帘类型
        var deviceElectric: Int = 0, //设备电量

        var isHaveLightDevice: Boolean = false, //是否有照明灯光
        var summerSeasonState: Boolean = false, //夏季设置状态
        var summerLightSeasonState: Byte = 0x00, //夏季灯光状态
        var summerLightLevel: Byte = 0x11,//夏季灯光档位数
        var summerLightStartHour: Int = -1,//夏季灯光开始时间(小时)
        var summerLightStartMinute: Int = -1,//夏季灯光开始时间(分钟)
        var summerLightEndHour: Int = -1,//夏季灯光结束时间(小时)
        var summerLightEndMinute: Int = -1,//夏季灯光结束时间(分钟)
        var winterSeasonState: Boolean = false,//冬季设置状态
        var winterLightSeasonState: Byte = 0x00, //冬季灯光状态
        var winterLightLevel: Byte = 0x11,//冬季灯光档位数
        var winterLightStartHour: Int = -1,//冬季灯光开始时间(小时)
        var winterLightStartMinute: Int = -1,//冬季灯光开始时间(分钟)
        var winterLightEndHour: Int = -1,//冬季灯光结束时间(小时)
        var winterLightEndMinute: Int = -1,//冬季灯光结束时间(分钟)

        var timingList: ArrayList<BleTimingBean> = arrayListOf()//各个定时信息列表
) : Parcelable {
    // Reads the values back in exactly the order writeToParcel writes them, casting each boxed
    // readValue result to its field type. A field added to the class must take the same position
    // here and in writeToParcel, or every value after it is read into the wrong field. The !!
    // throws if the parceled device came back null.
    constructor(parcel: Parcel) : this(parcel.readParcelable(BleDevice::class.java.classLoader)!!,
            parcel.readValue(Int::class.java.classLoader) as String,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Boolean::class.java.classLoader) as Boolean,
            parcel.readValue(Boolean::class.java.classLoader) as Boolean,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Boolean::class.java.classLoader) as Boolean,
            parcel.readValue(Boolean::class.java.classLoader) as Boolean,
            parcel.readValue(Boolean::class.java.classLoader) as Byte,
            parcel.readValue(Int::class.java.classLoader) as Byte,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Boolean::class.java.classLoader) as Boolean,
            parcel.readValue(Boolean::class.java.classLoader) as Byte,
            parcel.readValue(Int::class.java.classLoader) as Byte,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readValue(Int::class.java.classLoader) as Int,
            parcel.readArrayList(BleTimingBean::class.java.classLoader) as ArrayList<BleTimingBean>) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bleDevice, flags)
        parcel.writeValue(bleDeviceTempName)
        parcel.writeValue(direction)
        parcel.writeValue(operationSwitch)
        parcel.writeValue(topLimitIsOk)
        parcel.writeValue(bottomLimitIsOk)
        parcel.writeValue(deviceSpeed)
        parcel.writeValue(devicePercentPosition)
        parcel.writeValue(deviceLength)
        parcel.writeValue(deviceDiameter)
        parcel.writeValue(deviceType)
        parcel.writeValue(deviceElectric)
        parcel.writeValue(isHaveLightDevice)
        parcel.writeValue(summerSeasonState)
        parcel.writeValue(summerLightSeasonState)
        parcel.writeValue(summerLightLevel)
        parcel.writeValue(summerLightStartHour)
        parcel.writeValue(summerLightStartMinute)
        parcel.writeValue(summerLightEndHour)
        parcel.writeValue(summerLightEndMinute)
        parcel.writeValue(winterSeasonState)
        parcel.writeValue(winterLightSeasonState)
        parcel.writeValue(winterLightLevel)
        parcel.writeValue(winterLightStartHour)
        parcel.writeValue(winterLightStartMinute)
        parcel.writeValue(winterLightEndHour)
        parcel.writeValue(winterLightEndMinute)
        // timingList is written last, matching the readArrayList call that ends the Parcel
        // constructor.
        parcel.writeList(timingList)
    }

    // Returns 0 because no field needs the file-descriptor flag of the Parcelable contract.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that Android uses to
    // rebuild the bean from a Parcel. The same object also holds the registry helpers.
    companion object CREATOR : Parcelable.Creator<BleSetNormalBean> {
        override fun createFromParcel(parcel: Parcel): BleSetNormalBean {
            return BleSetNormalBean(parcel)
        }

        override fun newArray(size: Int): Array<BleSetNormalBean?> {
            return arrayOfNulls(size)
        }

        /**
         * 查找对应的 BleSetNormalBean
         */
        fun findBleSerNormalBean(bleDevice: BleDevice): BleSetNormalBean {
            // Matches on the device's MAC address, not on the BleDevice object.
            val findBleDeviceBean = findBleDeviceBean(bleDevice.mac, BleUtils.correspondBleList)
            // The fallback bean is not added to the list. Changes made to it persist only once it
            // is passed to updataBleSerNormalBean.
            return findBleDeviceBean?.bleSetNormalBean ?: BleSetNormalBean(bleDevice)
        }

        /**
         * 更新 BleSetNormalBean
         */
        fun updataBleSerNormalBean(newBleSetNormalBean: BleSetNormalBean) {
            // The list is updated before the event is posted, so subscribers that read
            // BleUtils.correspondBleList already see the new bean.
            addOrUpdataBleDeviceBean(BleUtils.correspondBleList, newBleSetNormalBean)
            //出发更新事件
            EventBus.getDefault().post(BleCorrespondEvent(newBleSetNormalBean))

        }


        fun addOrUpdataBleDeviceBean(deviceList: ArrayList<BleDeviceBean>, bleSetNormalBean: BleSetNormalBean) {
            // Set when an entry with the same MAC is found, so the loop can tell a replacement
            // from an append.
            var isHaveSetData = false
            for (device: BleDeviceBean in deviceList) {
                if (device.bleDevice.mac == bleSetNormalBean.bleDevice.mac) {
                    isHaveSetData = true
                    // Replaces only the settings bean and keeps the rest of the existing
                    // BleDeviceBean. For example, with entries for MACs A and B, a bean for B
                    // replaces B's settings and the list still has two entries.
                    device.bleSetNormalBean = bleSetNormalBean
                    break
                }
            }
            if (!isHaveSetData) {
                // With no matching MAC, a new entry is appended with 0 and null as its remaining
                // constructor arguments. A bean for MAC C added to [A, B] gives [A, B, C].
                deviceList.add(BleDeviceBean(bleSetNormalBean.bleDevice, bleSetNormalBean, 0, null))
            }
        }

        fun removeBleDeviceBean(deviceMac: String, deviceList: ArrayList<BleDeviceBean>) {
            for (device: BleDeviceBean in deviceList) {
                if (device.bleDevice.mac == deviceMac) {
                    // The break right after remove stops the for loop before its iterator runs
                    // again over the changed list, which would otherwise throw
                    // ConcurrentModificationException. Only the first entry with this MAC is
                    // removed.
                    deviceList.remove(device)
                    break
                }
            }
        }


        /**
         * Returns the first entry whose MAC matches, or null when there is no match or the list is
         * empty.
         */
        fun findBleDeviceBean(deviceMac: String, deviceList: ArrayList<BleDeviceBean>): BleDeviceBean? {
            for (device: BleDeviceBean in deviceList) {
                if (device.bleDevice.mac == deviceMac) {
                    return device;
                }
            }
            return null
        }
    }

}
