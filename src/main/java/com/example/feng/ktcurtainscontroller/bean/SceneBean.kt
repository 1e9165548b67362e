/*
 * Holds a scene as an optional name plus a list of per-device operations, and implements
 * Parcelable by writing the name first and the list second. The Parcel constructor reads the two
 * fields back in that same order.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 场景实体类
 *
 * 名称和为每个设备设置的状态
 */
data class SceneBean(
        var name: String?,
        var sceneOperationBeans: ArrayList<SceneOperationBean>
) : Parcelable {
    /**
     * The cast is unchecked: the list comes back holding whatever writeList stored, which
     * writeToParcel fills with SceneOperationBean items. readString may return null, which the
     * nullable name accepts.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readArrayList(SceneOperationBean::class.java.classLoader) as ArrayList<SceneOperationBean>) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeList(sceneOperationBeans)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SceneBean> {
        override fun createFromParcel(parcel: Parcel): SceneBean {
            return SceneBean(parcel)
        }

        override fun newArray(size: Int): Array<SceneBean?> {
            return arrayOfNulls(size)
        }
    }
}
