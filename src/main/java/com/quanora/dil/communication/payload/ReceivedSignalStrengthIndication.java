/*
 * Builds a signal-strength reading for a communication module and maps its raw value onto a 0 to 5
 * bar display scale. The reading comes either from a reply byte array or from a raw value the
 * caller already has. The byte-array constructor handles Ethernet first and stores only a result
 * for it, without reading the bytes. It then reads a leading result code and stops on any
 * non-SUCCESS code. Otherwise it reads the raw value in the format for that module type and
 * converts it. In both early-exit cases the raw and display values stay null, and equals and
 * hashCode compare all four fields with nulls allowed.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.CommModuleType;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.command.result.RSSICommandResult;

import java.nio.ByteBuffer;
import java.util.Objects;

public class ReceivedSignalStrengthIndication {

    /**
     * Set on every constructor path that returns normally; an unknown result code throws instead
     * of leaving this null.
     */
    private RSSICommandResult commandResult;
    /**
     * Null when the module is Ethernet or the command did not succeed.
     */
    private Integer rawSignalStrength;
    private Integer displayValue;
    private CommModuleType commModuleType;

    public ReceivedSignalStrengthIndication(CommModuleType commModuleType, byte[] rawBytes) {
        this.commModuleType = commModuleType;
        // A null module type fails here with NullPointerException; for Ethernet rawBytes is never
        // touched, so it may even be null.
        if (commModuleType.equals(CommModuleType.ETHERNET)) {
            commandResult = RSSICommandResult.RSSI_NOT_SUPPORTED_ON_ETHERNET;
            return;
        }
        int commandResultCode;
        ByteBuffer buffer = ByteBuffer.wrap(rawBytes);
        // ByteBuffer.get returns a signed byte, so 0xFF is compared against the result codes as
        // -1, not 255.
        commandResultCode = buffer.get();
        setCommandResult(commandResultCode);
        if (!commandResult.equals(RSSICommandResult.SUCCESS)) {
            return;
        }
        // Fills rawSignalStrength as a side effect; it must run before the conversion below, which
        // unboxes that field.
        getRawSignalStrengthFromBuffer(commModuleType, buffer);
        displayValue = convertRawSignalStrengthToDisplayValue(commModuleType, rawSignalStrength);
    }

    /**
     * For a value already known, the result is assumed to be SUCCESS. A null rssi with GSM or WIFI
     * throws NullPointerException when the comparisons unbox it.
     */
    public ReceivedSignalStrengthIndication(CommModuleType commModuleType, Integer rssi) {
        this.commModuleType = commModuleType;
        this.rawSignalStrength = rssi;
        this.commandResult = RSSICommandResult.SUCCESS;
        displayValue = convertRawSignalStrengthToDisplayValue(commModuleType, rawSignalStrength);
    }

    /**
     * Get raw RSSI value from buffer
     * <p>
     * @param commModuleType
     * @param buffer
     */
    private void getRawSignalStrengthFromBuffer(CommModuleType commModuleType, ByteBuffer buffer)
            throws RuntimeException {
        // For any other module type the raw value stays null, and the later conversion leaves the
        // display value at 0.
        switch (commModuleType) {
            case GSM:
                // GSM sends the raw value as one signed byte right after the result code.
                rawSignalStrength = (int) buffer.get();
                break;
            case WIFI:
                // WIFI sends the rest of the buffer as text, e.g. "-45 dBm" becomes "-45 dbm",
                // then "-45", then -45. Text without the leading space before dBm makes parseInt
                // throw NumberFormatException.
                String rssiString = ParserUtility.getStringFromBuffer(buffer, buffer.remaining());

                //get rid of the "dBM" units off the end of the string, if present
                rssiString = rssiString.toLowerCase().replaceAll(" dbm", "");
                rawSignalStrength = Integer.parseInt(rssiString);
                break;
        }
    }

    private void setCommandResult(int resultCode) {
        boolean found = false;
        // Linear scan over the enum constants; the first constant whose code matches wins.
        for (RSSICommandResult c : RSSICommandResult.values()) {
            if (resultCode == c.getCode()) {
                commandResult = c;
                found = true;
                break;
            }
        }
        if (!found) {
            throw new RuntimeException(
                    "Unknown command result code for GET_RSSI command: " + resultCode);
        }
    }

    /**
     * Also true for Ethernet, whose result is the not-supported value.
     */
    public boolean isCommandError() {
        return !commandResult.equals(RSSICommandResult.SUCCESS);
    }

    /**
     * Convert raw RSSI to a value suitable for displaying using a 5 bar display.
     * <p>
     * @param commModuleType Communication module type used to determine conversion rules
     * @param rawSignalStrength raw RSSI value
     * @return display value from 0 to 5
     */
    public Integer convertRawSignalStrengthToDisplayValue(CommModuleType commModuleType,
                                                          Integer rawSignalStrength) {

        // Stays 0 for module types with no case below, such as Ethernet.
        Integer displayValue = 0;

        switch (commModuleType) {
            case GSM:
                // GSM thresholds are checked from the top down, e.g. raw 20 fails 31 and 24,
                // passes 18, and gives 3 bars; below 6 gives 0.
                if (rawSignalStrength >= 31) {
                    displayValue = 5;
                } else if (rawSignalStrength >= 24) {
                    displayValue = 4;
                } else if (rawSignalStrength >= 18) {
                    displayValue = 3;
                } else if (rawSignalStrength >= 12) {
                    displayValue = 2;
                } else if (rawSignalStrength >= 6) {
                    displayValue = 1;
                } else {
                    displayValue = 0;
                }
                break;
            case WIFI:
                // WIFI values are negative, so a higher value means a stronger signal, e.g. -50
                // fails -35, -41 and -47, passes -53, and gives 2 bars; below -59 gives 0.
                if (rawSignalStrength >= -35) {
                    displayValue = 5;
                } else if (rawSignalStrength >= -41) {
                    displayValue = 4;
                } else if (rawSignalStrength >= -47) {
                    displayValue = 3;
                } else if (rawSignalStrength >= -53) {
                    displayValue = 2;
                } else if (rawSignalStrength >= -59) {
                    displayValue = 1;
                } else {
                    displayValue = 0;
                }
                break;
        }

        return displayValue;
    }

    public Integer getDisplayValue() {
        return displayValue;
    }

    public RSSICommandResult getCommandResult() {
        return commandResult;
    }

    public Integer getRawSignalStrength() {
        return rawSignalStrength;
    }

    public CommModuleType getCommModuleType() {
        return commModuleType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName()).append("{\n");
        sb.append("  Command Result: ").append(commandResult).append("\n");
        sb.append("  Module Type: ").append(getCommModuleType()).append("\n");
        sb.append("  Raw RSSI Value: ").append(rawSignalStrength).append("\n");
        sb.append("  RSSI display value: ").append(getDisplayValue()).append("\n");
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        // Uses instanceof, so an instance of a subclass can compare equal to this one.
        if (that instanceof ReceivedSignalStrengthIndication) {
            ReceivedSignalStrengthIndication thatRssi = (ReceivedSignalStrengthIndication) that;
            return Objects.equals(commandResult, thatRssi.commandResult)
                    && Objects.equals(rawSignalStrength, thatRssi.rawSignalStrength)
                    && Objects.equals(displayValue, thatRssi.displayValue)
                    && Objects.equals(commModuleType, thatRssi.commModuleType);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals, in a fixed order, so equal objects get equal
        // hashes.
        int hash = 5;
        hash = 47 * hash + (this.commandResult != null ? this.commandResult.hashCode() : 0);
        hash = 47 * hash + (this.rawSignalStrength != null ? this.rawSignalStrength.hashCode() : 0);
        hash = 47 * hash + (this.displayValue != null ? this.displayValue.hashCode() : 0);
        hash = 47 * hash + (this.commModuleType != null ? this.commModuleType.hashCode() : 0);
        return hash;
    }
}
