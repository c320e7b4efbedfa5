/*
 * Decodes a fixed-length manufacturing record into ManufacturingData. It checks the exact byte
 * count, skips the response id, and then reads fixed-width text fields and two unsigned numbers in
 * wire order from one shared buffer. Every text field is trimmed. Last, it checks that the
 * required fields are present and reports all of the missing ones in a single exception.
 */
package com.quanora.dil.communication.codec.parser;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.codec.parser.exception.ManufacturingDataValidationException;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.payload.ManufacturingData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ManufacturingDataParser {

    /**
     * The count matches the fields read in parse: 1 response id + 8 + 4 + 6 + 6 + 2 + 16 + 10 + 18
     * + 8 + 18 + 22 + 22 = 141.
     */
    public static final int BYTES_EXPECTED_COUNT = 141;
    private ByteBuffer buffer;
    private ManufacturingData data;

    public ManufacturingDataParser() {
    }

    /**
     * Fields have no tags, so the read order and the widths below are the only thing that places
     * each value.
     */
    public ManufacturingData parse(byte[] rawBytes) {
        validateBufferLength(rawBytes);
        buffer = ByteBuffer.wrap(rawBytes);
        data = new ManufacturingData();
        //skip the leading response id byte
        buffer.get();

        //model number
        data.setModelNumber(getStringFromBuffer(8).trim());
        //serial number
        data.setSerialNumber(Long.toString(BufferUtil.getUnsignedInt(buffer)));
        //hardware version
        data.setHwVersionNumber(getStringFromBuffer(6).trim());
        //firmware version
        data.setArmFwVersionNumber(getStringFromBuffer(6).trim());
        //calling plan
        data.setCallingPlan((short) BufferUtil.getUnsignedShort(buffer));
        //modem manufacturer
        data.setModemMfg(getStringFromBuffer(16).trim());
        //modem model
        data.setModemModel(getStringFromBuffer(10).trim());
        //modem Fw Revision
        data.setModemFwRevision(getStringFromBuffer(18).trim());
        //modem Java
        data.setModemJava(getStringFromBuffer(8).trim());
        //IMEI
        data.setImei(getStringFromBuffer(18).trim());
        //IMSI
        data.setImsi(getStringFromBuffer(22).trim());
        //Phone number
        data.setPhoneNumber(getStringFromBuffer(22).trim());
        //ensure required data is not empty
        this.validateData();
        return data;
    }

    private String trim(String value) {
        if (value == null) {
            return null;
        }else {
            return value.replaceAll("(\\r|\\n)", "");
        }
    }

    private String getStringFromBuffer(int stringLength) {
        return ParserUtility.getStringFromBuffer(buffer, stringLength);
    }

    private void validateBufferLength(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new PayloadParseException("Buffer is empty");
        }
        // Both shorter and longer records are rejected, so the fixed-width reads can never run
        // past the end or leave bytes unread.
        if (bytes.length != BYTES_EXPECTED_COUNT) {
            throw new PayloadParseException("Manufacturing data length is invalid, "
                    + "bytes expected: " + BYTES_EXPECTED_COUNT
                    + " bytes received:" + bytes.length);
        }

    }

    private void validateData() {
        StringBuilder sb;
        // Errors are collected rather than thrown one at a time, so a single exception lists every
        // missing field.
        List<String> validationErrors = new ArrayList<String>();
        if (data.getModelNumber().trim().isEmpty()) {
            validationErrors.add("Model number is required");
        }
        // The serial number is the decimal text of an unsigned 32-bit value, so the value 0 shows
        // up as "0" and is treated as missing.
        if (data.getSerialNumber().equals("0")) {
            validationErrors.add("Serial number is required");
        }
        if (data.getHwVersionNumber().trim().isEmpty()) {
            validationErrors.add("HW version number is required");
        }
        if (data.getArmFwVersion().trim().isEmpty()) {
            validationErrors.add("ARM firmware version number is required");
        }
        // A calling plan of 0 counts as missing. The other checks only apply to model, serial,
        // hardware and firmware, and the modem and phone fields may be blank.
        if (data.getCallingPlan() == 0) {
            validationErrors.add("Calling plan is required");
        }
        //throw an exception if there any errors
        if (!validationErrors.isEmpty()) {
            sb = new StringBuilder("Data validation failed with the following exceptions:\n");
            for (String s : validationErrors) {
                sb.append(s).append("\n");
            }
            // Each message ends with a newline. For example, a record with a blank model number
            // and calling plan 0 yields two lines after the heading.
            throw new ManufacturingDataValidationException(sb.toString());
        }
    }

}
