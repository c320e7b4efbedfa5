/*
 * Groups a sensor alarm's enabled flag, slot, sensor type, serial number and low and high limits.
 */
package com.quanora.dil.communication.payload;

public class SensorAlarmSettings {

    private boolean enabled;
    private short slotNumber;
    private short sensorType;
    private long serialNum;
    private short lowLimit;
    private short highLimit;

}
