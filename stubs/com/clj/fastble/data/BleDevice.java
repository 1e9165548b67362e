// Stand-in for FastBle's BleDevice: a peripheral as found by a scan or named by a connect, with
// the name from its advertisement (BluetoothDevice.getName() needs a permission and is null
// under Robolectric) and the RSSI it was heard with.
package com.clj.fastble.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;

    public BleDevice(BluetoothDevice device, String name, int rssi) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }

    /** Null when no advertisement of the peripheral has been seen. */
    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "BleDevice{" + name + ", " + getMac() + ", rssi=" + rssi + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMac());
        dest.writeString(name);
        dest.writeInt(rssi);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(in.readString());
            return new BleDevice(device, in.readString(), in.readInt());
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
