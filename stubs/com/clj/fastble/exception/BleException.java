// Stand-in for FastBle's BleException: why a Bluetooth LE operation failed (code + description).
package com.clj.fastble.exception;

/**
 * Concrete here; FastBle's BleException is abstract, with one subclass per failure kind.
 */
public class BleException {
    public static final int ERROR_CODE_NOT_CONNECTED = 100;
    public static final int ERROR_CODE_NOT_FOUND = 101;
    public static final int ERROR_CODE_BLUETOOTH_OFF = 102;
    public static final int ERROR_CODE_OTHER = 103;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
