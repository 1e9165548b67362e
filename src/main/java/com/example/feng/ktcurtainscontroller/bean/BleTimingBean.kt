/*
 * One timer entry that can be parcelled. writeToParcel and the Parcel constructor must keep the
 * same field order: state byte, position as a nullable value, the seven-day list, hour, minute.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 单个定时：开关、窗帘位置、周日到周六是否重复、时、分
 */
data class BleTimingBean(
        var timingState: Boolean = true,
        var timingDevicePosition: Int? = 0,
        var dayOfWeekList: ArrayList<Boolean> = arrayListOf(false, false, false, false, false, false, false),
        var hour: Int = 0,
        var minute: Int = 0
) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readValue(Int::class.java.classLoader) as Int?,
            parcel.readArrayList(Boolean::class.java.classLoader) as ArrayList<Boolean>,
            parcel.readInt(),
            parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (timingState) 1 else 0)
        parcel.writeValue(timingDevicePosition)
        parcel.writeList(dayOfWeekList)
        parcel.writeInt(hour)
        parcel.writeInt(minute)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BleTimingBean> {
        override fun createFromParcel(parcel: Parcel): BleTimingBean {
            return BleTimingBean(parcel)
        }

        override fun newArray(size: Int): Array<BleTimingBean?> {
            return arrayOfNulls(size)
        }
    }
}
