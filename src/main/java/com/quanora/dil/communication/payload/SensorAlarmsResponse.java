/*
 * Mutable pair of a basic command result and an alarm number. The constructor sets both, and each
 * has a getter and setter with no checks, so the result may be null.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.command.result.BasicCommandResult;

public class SensorAlarmsResponse {

    private BasicCommandResult result;
    private int alarmNumber;

    public SensorAlarmsResponse(BasicCommandResult result, int alarmNumber) {
        this.result = result;
        this.alarmNumber = alarmNumber;
    }

    public BasicCommandResult getResult() {
        return result;
    }

    public void setResult(BasicCommandResult result) {
        this.result = result;
    }

    public int getAlarmNumber() {
        return alarmNumber;
    }

    public void setAlarmNumber(int alarmNumber) {
        this.alarmNumber = alarmNumber;
    }

}
