/*
 * Mutable holder for three alarm-enable flags: battery low, memory low and sensor failure. Each
 * flag has its own getter and setter, none with validation.
 */
package com.quanora.dil.communication.payload;

public class SystemAlarmSettings {

    /**
     * The three arguments are all booleans in the order battery, memory, sensor failure; swapping
     * two still compiles, so callers must keep this order.
     */
    public SystemAlarmSettings(boolean battLow, boolean memLow, boolean sensorFail) {
        batteryLowEnabled = battLow;
        memoryLowEnabled = memLow;
        sensorFailureEnabled = sensorFail;
    }

    public boolean isBatteryLowEnabled() {
        return batteryLowEnabled;
    }

    public void setBatteryLowEnabled(boolean batteryLowEnabled) {
        this.batteryLowEnabled = batteryLowEnabled;
    }

    public boolean isMemoryLowEnabled() {
        return memoryLowEnabled;
    }

    public void setMemoryLowEnabled(boolean memoryLowEnabled) {
        this.memoryLowEnabled = memoryLowEnabled;
    }

    public boolean isSensorFailureEnabled() {
        return sensorFailureEnabled;
    }

    public void setSensorFailureEnabled(boolean sensorFailureEnabled) {
        this.sensorFailureEnabled = sensorFailureEnabled;
    }

    private boolean batteryLowEnabled;
    private boolean memoryLowEnabled;
    private boolean sensorFailureEnabled;

}
