/*
 * Battery kinds, each carrying a fixed integer code from 0 to 2.
 */
package com.quanora.dil.communication.payload.header;

public enum BatteryType {

    ALKALINE(0), LITHIUM(1), NIMH(2);

    private BatteryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    private int value;

}
