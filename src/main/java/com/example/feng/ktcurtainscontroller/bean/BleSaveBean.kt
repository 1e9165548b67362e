/*
 * Saved device record that can pass through a Parcel. The secondary constructor reads the fields
 * in exactly the order writeToParcel writes them: name, MAC, password, then state as one byte.
 * Both must change together.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 已保存的设备：名称、MAC、密码与是否已连接（bleState 不存入数据库）
 */
data class BleSaveBean(
        var bleName: String?,
        var bleMac: String?,
        var blePassword: Int,
        @Transient var bleState: Boolean = false
) : Parcelable {
    /**
     * Any nonzero byte reads back as true.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readByte() != 0.toByte())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bleName)
        parcel.writeString(bleMac)
        parcel.writeInt(blePassword)
        parcel.writeByte(if (bleState) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BleSaveBean> {
        override fun createFromParcel(parcel: Parcel): BleSaveBean {
            return BleSaveBean(parcel)
        }

        override fun newArray(size: Int): Array<BleSaveBean?> {
            return arrayOfNulls(size)
        }
    }
}
