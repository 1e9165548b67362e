// Stand-in for FastBle's BleManager: scans for, connects to and talks with Bluetooth LE
// peripherals. The peripherals are the stand-ins in range (standin.Air); Bluetooth on/off and
// BluetoothDevice come from android.bluetooth. Every callback is delivered later on the main
// looper, as a real stack does.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.Air;
import standin.Central;
import standin.Peripheral;

public class BleManager {
    private static final int PACKET_SIZE = 20;
    /** Status of a link lost without a disconnect request (connection timeout). */
    private static final int STATUS_LINK_LOST = 8;
    private static final long CONNECT_TIME_OUT_MS = 10_000;

    private static BleManager instance;

    public static synchronized BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    /** The running scan; null when idle. */
    private Scan scan;
    /** Open links, one per MAC (upper case). */
    private final Map<String, Link> links = new HashMap<>();
    /** Names heard in advertisements, as the system remembers them. */
    private final Map<String, String> heardNames = new HashMap<>();

    private BleManager() {
        Air.setListener(new Air.Listener() {
            @Override
            public void onAdvertising(Peripheral peripheral) {
                heard(peripheral);
            }

            @Override
            public void onOutOfRange(Peripheral peripheral) {
                Link link = links.get(key(peripheral.getMac()));
                if (link != null) dropLink(link, false);
            }
        });
    }

    public void init(Application application) {
        context = application;
    }

    /**
     * Checks only for an adapter, whereas FastBle also requires Bluetooth LE support on the
     * device.
     */
    public boolean isSupportBle() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scan == null ? BleScanState.STATE_IDLE : BleScanState.STATE_SCANNING;
    }

    // ---- scan ----

    /** Reports each matching advertising peripheral once, until the rule's time-out or cancelScan. */
    public void scan(BleScanCallback callback) {
        if (scan != null || !isBlueEnable()) {
            main.post(() -> callback.onScanStarted(false));
            return;
        }
        Scan started = new Scan(callback);
        scan = started;
        main.post(() -> callback.onScanStarted(true));
        for (Peripheral peripheral : Air.inRange()) {
            if (peripheral.isAdvertising()) heard(peripheral);
        }
        if (scanRule.getScanTimeOut() > 0) main.postDelayed(started.timeOut, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        finishScan();
    }

    private void finishScan() {
        Scan finished = scan;
        if (finished == null) return;
        scan = null;
        main.removeCallbacks(finished.timeOut);
        List<BleDevice> found = new ArrayList<>(finished.found);
        main.post(() -> finished.callback.onScanFinished(found));
    }

    private void heard(Peripheral peripheral) {
        Scan running = scan;
        if (running == null || !matchesRule(peripheral) || running.hasFound(peripheral.getMac())) return;
        heardNames.put(key(peripheral.getMac()), peripheral.getName());
        BleDevice device = new BleDevice(remoteDevice(peripheral.getMac()), peripheral.getName(), peripheral.getRssi());
        running.found.add(device);
        main.post(() -> running.callback.onScanning(device));
    }

    private boolean matchesRule(Peripheral peripheral) {
        UUID[] uuids = scanRule.getServiceUuids();
        if (uuids != null && uuids.length > 0) {
            boolean advertised = false;
            for (UUID uuid : uuids) {
                if (uuid.toString().equalsIgnoreCase(peripheral.getServiceUuid())) advertised = true;
            }
            if (!advertised) return false;
        }
        String mac = scanRule.getDeviceMac();
        return mac == null || mac.isEmpty() || mac.equalsIgnoreCase(peripheral.getMac());
    }

    // ---- connection ----

    /** One link per MAC: connecting to a MAC that already has a link reports that link. */
    public void connect(String mac, BleGattCallback callback) {
        main.post(callback::onStartConnect);
        main.post(() -> attach(mac, callback, true));
    }

    /** A peripheral out of reach fails the connect only after CONNECT_TIME_OUT_MS, as a radio link does. */
    private void attach(String mac, BleGattCallback callback, boolean firstTry) {
        BluetoothDevice bluetoothDevice = remoteDevice(mac);
        Link existing = links.get(key(mac));
        if (existing != null) {
            existing.callback = callback;
            callback.onConnectSuccess(existing.device, existing.gatt, BluetoothGatt.GATT_SUCCESS);
            return;
        }
        BleDevice unreached = new BleDevice(bluetoothDevice, heardNames.get(key(mac)), 0);
        Peripheral peripheral = Air.find(mac);
        if (!isBlueEnable()) {
            callback.onConnectFail(unreached, new BleException(BleException.ERROR_CODE_BLUETOOTH_OFF, "Bluetooth is off"));
            return;
        }
        if (firstTry && (peripheral == null || !peripheral.isAdvertising())) {
            main.postDelayed(() -> attach(mac, callback, false), CONNECT_TIME_OUT_MS);
            return;
        }
        if (peripheral == null || !peripheral.isAdvertising()) {
            callback.onConnectFail(unreached, new BleException(BleException.ERROR_CODE_NOT_FOUND, "device not reachable"));
            return;
        }
        BluetoothGatt gatt;
        try {
            gatt = bluetoothDevice.connectGatt(context, scanRule.isAutoConnect(), new BluetoothGattCallback() {});
        } catch (SecurityException e) {
            callback.onConnectFail(unreached, new BleException(BleException.ERROR_CODE_OTHER, e.toString()));
            return;
        }
        BleDevice device = new BleDevice(bluetoothDevice, peripheral.getName(), peripheral.getRssi());
        Link link = new Link(device, gatt, peripheral, callback);
        links.put(key(mac), link);
        peripheral.connected(link);
        // Reports success straight after connectGatt with an empty GATT callback, whereas FastBle
        // calls onConnectSuccess only after service discovery has succeeded.
        callback.onConnectSuccess(device, gatt, BluetoothGatt.GATT_SUCCESS);
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        main.post(() -> {
            Link link = linkOf(bleDevice);
            if (link == null) callback.onRssiFailure(notConnected());
            else callback.onRssiSuccess(link.peripheral.getRssi());
        });
    }

    /** Sends data in packets of at most 20 bytes, reporting each one (current is 1-based). */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Link link = linkOf(bleDevice);
        BleException problem = null;
        if (link == null) problem = notConnected();
        else if (!link.peripheral.hasCharacteristic(serviceUuid, writeUuid)) problem = noSuchCharacteristic();
        else if (data == null || data.length == 0) problem = new BleException(BleException.ERROR_CODE_OTHER, "no data");
        if (problem != null) {
            BleException failure = problem;
            main.post(() -> callback.onWriteFailure(failure));
            return;
        }
        int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        boolean[] failed = {false};
        for (int i = 0; i < total; i++) {
            byte[] packet = Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
            int current = i + 1;
            main.post(() -> {
                if (failed[0]) return;
                if (!link.isOpen()) {
                    failed[0] = true;
                    callback.onWriteFailure(notConnected());
                    return;
                }
                link.peripheral.written(writeUuid, packet);
                callback.onWriteSuccess(current, total, packet);
            });
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Link link = linkOf(bleDevice);
        if (link == null || !link.peripheral.hasCharacteristic(serviceUuid, notifyUuid)) {
            BleException failure = link == null ? notConnected() : noSuchCharacteristic();
            main.post(() -> callback.onNotifyFailure(failure));
            return;
        }
        link.notifyCallbacks.put(notifyUuid.toLowerCase(Locale.ROOT), callback);
        main.post(callback::onNotifySuccess);
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = linkOf(bleDevice);
        if (link != null) dropLink(link, true);
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) dropLink(link, true);
    }

    /** Closes every link and stops any scan without reporting its end. */
    public void destroy() {
        disconnectAllDevice();
        if (scan != null) main.removeCallbacks(scan.timeOut);
        scan = null;
    }

    /** The holder of the open links; callers only test it for null. */
    public Object getMultipleBluetoothController() {
        // Returns the link map, whereas FastBle returns a MultipleBluetoothController.
        return links;
    }

    private void dropLink(Link link, boolean active) {
        links.remove(key(link.device.getMac()));
        link.peripheral.disconnected();
        BleGattCallback callback = link.callback;
        int status = active ? BluetoothGatt.GATT_SUCCESS : STATUS_LINK_LOST;
        main.post(() -> callback.onDisConnected(active, link.device, link.gatt, status));
    }

    private Link linkOf(BleDevice bleDevice) {
        return bleDevice == null ? null : links.get(key(bleDevice.getMac()));
    }

    private static BluetoothDevice remoteDevice(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    private static String key(String mac) {
        return mac.toUpperCase(Locale.ROOT);
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_NOT_CONNECTED, "device not connected");
    }

    private static BleException noSuchCharacteristic() {
        return new BleException(BleException.ERROR_CODE_NOT_FOUND, "no such service or characteristic");
    }

    private final class Scan {
        final BleScanCallback callback;
        final List<BleDevice> found = new ArrayList<>();
        final Runnable timeOut = BleManager.this::finishScan;

        Scan(BleScanCallback callback) {
            this.callback = callback;
        }

        boolean hasFound(String mac) {
            for (BleDevice device : found) {
                if (device.getMac().equalsIgnoreCase(mac)) return true;
            }
            return false;
        }
    }

    /** One open link; the peripheral sends its notifications through it. */
    private final class Link implements Central {
        final BleDevice device;
        final BluetoothGatt gatt;
        final Peripheral peripheral;
        BleGattCallback callback;
        final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();

        Link(BleDevice device, BluetoothGatt gatt, Peripheral peripheral, BleGattCallback callback) {
            this.device = device;
            this.gatt = gatt;
            this.peripheral = peripheral;
            this.callback = callback;
        }

        boolean isOpen() {
            return links.get(key(device.getMac())) == this;
        }

        @Override
        public void sendNotification(String characteristicUuid, byte[] packet) {
            byte[] value = packet.clone();
            main.post(() -> {
                BleNotifyCallback subscriber = notifyCallbacks.get(characteristicUuid.toLowerCase(Locale.ROOT));
                if (isOpen() && subscriber != null) subscriber.onCharacteristicChanged(value);
            });
        }
    }
}
