/*
 * Declares what a session open response exposes: serial number, configuration timestamp, signal
 * strength, power-reset flag, payload bytes, wrap count, old and new data file pointers, and a
 * suspend flag.
 */
package com.quanora.dil.communication.payload.message;

import com.quanora.dil.communication.payload.ReceivedSignalStrengthIndication;

public interface SessionOpenResponse {

    String getSerialNumber();

    void setSerialNumber(String serialNumber);

    Long getConfigTimestamp();

    void setConfigTimestamp(Long configTimestamp);

    ReceivedSignalStrengthIndication getRssi();

    void setRssi(Integer rssi);

    boolean isPowerReset();

    byte[] getPayloadBytes();

    Integer getWrapCount();

    Long getNewDataFilePointer();

    Long getOldDataFilePointer();

    boolean isDataTransferSuspended();

}
