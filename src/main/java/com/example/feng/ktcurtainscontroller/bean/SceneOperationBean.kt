/*
 * Pairs a saved BLE device with the position it should move to in a scene, and parcels the two
 * fields as a nested Parcelable followed by an int.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 场景设置中单个设备的实体类
 */
data class SceneOperationBean(
        var bleDevice: BleSaveBean?,
        var deviceMovePosition: Int
) : Parcelable {
    /**
     * The read order must match writeToParcel, device first and then position, or the parcel is
     * read out of step. A null bleDevice round-trips, because writeParcelable and readParcelable
     * accept null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(BleSaveBean::class.java.classLoader),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bleDevice, flags)
        parcel.writeInt(deviceMovePosition)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SceneOperationBean> {
        override fun createFromParcel(parcel: Parcel): SceneOperationBean {
            return SceneOperationBean(parcel)
        }

        override fun newArray(size: Int): Array<SceneOperationBean?> {
            return arrayOfNulls(size)
        }
    }
}
