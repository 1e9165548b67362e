// Stand-in for FastBle's BleScanRuleConfig: which peripherals a scan reports, how long it runs,
// and the autoConnect flag used when connecting.
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {
    private UUID[] serviceUuids;
    private String deviceMac;
    private boolean autoConnect;
    private int scanTimeOut = 10000;

    /** Null or empty: any service. */
    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    /** Null or empty: any MAC. */
    public String getDeviceMac() {
        return deviceMac;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /** Milliseconds; 0 or less means the scan runs until it is cancelled. */
    public int getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(int timeOutMillis) {
            config.scanTimeOut = timeOutMillis;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
