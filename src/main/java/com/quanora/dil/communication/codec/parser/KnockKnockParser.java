/*
 * Decodes a knock knock payload into a KnockKnock by reading the buffer strictly in order. The
 * order is status, then flags with any chained expansion bytes, then serial number. After that
 * comes an optional data block: version/hash, timestamps, RSSI, alarm block, two data file
 * pointers, wrap count, length and logger bytes. The flag bits decide which optional parts are
 * present, so the flags must be parsed before anything after the serial number. The buffer and the
 * result are kept in fields that every helper reads and writes. The helpers log each failure and
 * wrap it in a RuntimeException, and parse logs it again and rethrows it as a
 * PayloadParseException.
 */
package com.quanora.dil.communication.codec.parser;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.payload.PowerResetReason;
import com.quanora.dil.communication.payload.message.KnockKnock;
import com.quanora.dil.communication.payload.util.FilePointerConverter;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class KnockKnockParser {

    private ByteBuffer buffer;
    private KnockKnock data;
    private static Logger log = Logger.getLogger(KnockKnockParser.class);

    public KnockKnock parse(byte sourceId, byte responseId, ByteBuffer buffer) throws PayloadParseException {
        try {
            log.debug("Parsing knock knock");
            this.buffer = buffer;
            checkBufferNotEmpty();

            // The KnockKnock keeps the whole backing array of the payload alongside the decoded
            // fields.
            data = new KnockKnock(sourceId, responseId, buffer.array());
            parseResponseStatus();
            parseFlags();
            parseSerialNumber();

            log.debug("Device serial number:" + data.getSerialNumber());

            //If no data is included just return the knock knock with a length of 0
            if (!isDataIncludedInKnockKnock()) {
                log.info("Data is not included in the knock knock.");
                data.setDataLength(0);
            } else {

                // The next reads must stay in this order: one byte, two unsigned 32-bit values,
                // then an unsigned byte for RSSI.
                data.setArmFwVersionAndCommPlanHash(buffer.get());
                data.setConfigTimestamp(BufferUtil.getUnsignedInt(buffer));
                data.setLoggerSecondsSince2000(BufferUtil.getUnsignedInt(buffer));
                data.setRssi((int) BufferUtil.getUnsignedByte(buffer));
                parseAlarmData();
                //Start of data file pointers
                //Old and new data file pointers
                byte[] dfpArray = new byte[4];
                // The same 4-byte array is reused for both pointers. That works because each
                // pointer is converted before the array is refilled.
                buffer.get(dfpArray);
                long oldDfp = FilePointerConverter.convertDeviceDfpToBitAddress(dfpArray);
                buffer.get(dfpArray);
                long newDfp = FilePointerConverter.convertDeviceDfpToBitAddress(dfpArray);
                //Set the dfp values
                data.setOldDataFilePointer(oldDfp);
                data.setNewDataFilePointer(newDfp);
                //End of data file pointers
                data.setWrapCount((int) BufferUtil.getUnsignedByte(buffer));
                //parse data length
                int bufferPosition = buffer.position();  //only use for logging

                //For debugging
                byte[] lengthBytes = new byte[2];
                // The two length bytes are copied from the backing array only for the debug log,
                // and the buffer position is not moved, so the getUnsignedShort below still reads
                // them.
                System.arraycopy(buffer.array(), bufferPosition, lengthBytes, 0, 2);
                String bytes = ParserUtility.getFormattedHexStringForBytes(lengthBytes, 16);

                log.debug("Data length buffer position: " + bufferPosition + ", bytes: " + bytes);

                data.setDataLength(BufferUtil.getUnsignedShort(buffer));
                log.debug("Data length in knock knock: " + data.getDataLength());
                //parse logger data repeat byte count times
                parseLoggerData();
            }
            log.debug("Finished parsing knock knock");
            return data;
        }
        catch (Exception e) {
            // Helper failures arrive here already logged and wrapped, so they are logged a second
            // time under the knock knock prefix.
            log.error("Error parsing knock knock: " + this.getErrorMessage(e), e);
            throw new PayloadParseException("Error parsing knock knock: " + this.getErrorMessage(e), e);
        }

    }

    /**
     * The general error flag comes only from expansion byte id 0, so it stays unset unless the
     * flags byte chains to such a byte.
     */
    private boolean isDataIncludedInKnockKnock() {
        //no data if transfer is suspended, turned off or there is a general error
        if (data.isDataTransferSuspended() || data.isDataTurnedOffDueToExceessiveConnectionFailures() || data.isGeneralError()) {
            return false;
        } else {
            return true;
        }
    }

    private void parseResponseStatus() {

        // Any nonzero status aborts the parse before flags or the serial number are read.
        byte status = buffer.get();

        //If this is an error, throw it away
        if (status != 0x00) {
            log.error("Error: response status in knock knock != 0");
            throw new RuntimeException("Error: response status in knock knock != 0");
        }
    }

    //should be unsigned int
    private void parseSerialNumber() {
        try {
            // The unsigned 32-bit value is stored as its decimal text; for example, 12345 becomes
            // "12345".
            long sn = BufferUtil.getUnsignedInt(buffer);
            data.setSerialNumber(Long.toString(sn));

        } catch (Exception e) {
            log.error("Error parsing serial number: " + getErrorMessage(e), e);
            throw new RuntimeException("Error parsing serial number: " + getErrorMessage(e), e);
        }
    }

    private void checkBufferNotEmpty() {
        if (buffer == null || buffer.limit() == 0) {
            log.error("Payload is empty");
            throw new RuntimeException("Payload is empty");
        }
    }

    private void parseFlags() {
        try {
            // Example flags byte 0x55 (bits 0, 2, 4, 6): the default relay is on and the current
            // relay is off. Bits 2-3 give 01, which is LOGGING. The alarm has triggered, the
            // excessive-failure flag is off, transfer is suspended, and no expansion byte follows.
            short flags = BufferUtil.getUnsignedByte(buffer);
            BigInteger bi = BigInteger.valueOf(flags);

            //First byte
            //bit 0
            boolean defaultRelayStateFlag = bi.testBit(0);
            data.setDefaultRelayStateIsOn(defaultRelayStateFlag);
            //bit 1
            boolean currentRelayStateFlag = bi.testBit(1);
            data.setCurrentRelayStateIsOn(currentRelayStateFlag);
            //bit 2 and 3
            int value = flags >>> 2;       //put bits in lowest place
            int mask = 0x03;      //bitmask all but last 2 bit
            int launchStateValue = (value & mask);

            // The mask leaves only the values 0 to 3 and each has a case, so a launch state is
            // always set.
            switch (launchStateValue) {
                case 0:
                    data.setLaunchState(KnockKnock.LaunchState.NOT_LAUNCHED);
                    break;
                case 1:
                    data.setLaunchState(KnockKnock.LaunchState.LOGGING);
                    break;
                case 2:
                    data.setLaunchState(KnockKnock.LaunchState.WAITING_TRIGGER_START);
                    break;
                case 3:
                    data.setLaunchState(KnockKnock.LaunchState.WAITING_INTERVAL_START);
                    break;
            }

            //bit 4 only
            boolean alarmHasTriggeredFlag = bi.testBit(4);
            data.setHasAlarmTriggered(alarmHasTriggeredFlag);

            //bit 5 Data Turned Off Due To Exceessing Connection Failures
            boolean dataTurnedOffDueToExceessingConnectionFailuresFlag = bi.testBit(5);
            data.setDataTurnedOffDueToExceessiveConnectionFailures(dataTurnedOffDueToExceessingConnectionFailuresFlag);

            //bit 6 Data Transfer Suspended
            boolean dataTransferSuspendedFlag = bi.testBit(6);
            data.setDataTransferSuspended(dataTransferSuspendedFlag);

            //bit 7
            if (bi.testBit(7)) {
                //Grab the second byte and parse it as an expansion byte
                this.parseExpansionBytes(BufferUtil.getUnsignedByte(buffer));
            }

        } catch (Exception e) {
            log.error("Error parsing flags: " + getErrorMessage(e), e);
            throw new RuntimeException("Error parsing flags: " + getErrorMessage(e), e);
        }
    }

    //Pass in one expansion byte at a time, continue recursively until bit 7 reports that there are no more expansion bytes
    private void parseExpansionBytes(short expansionFlags) {
        BigInteger flags = BigInteger.valueOf(expansionFlags);

        // Example expansion byte 0xA1 (bits 7, 5, 0): bits 5-6 give id 1, the low nibble 1 gives
        // ARM_POWER_UP, and bit 7 chains another byte.
        int expansionByteId = getExpansionByteId(expansionFlags);
        switch (expansionByteId) {
            case 0:
                this.parseExpansionFlagsId0(flags);
                break;
            case 1:
                this.parseExpansionFlagsId1(flags);
                break;
            case 2:
                this.parseExpansionFlagsId2(flags);
                break;
            case 3:
                this.parseExpansionFlagsId3(flags);
                break;
        }

        //If bit 7 is set then fetch the next expansion byte
        if (flags.testBit(7)) {
            //Recursively parse expansion bytes
            this.parseExpansionBytes(BufferUtil.getUnsignedByte(buffer));
        }

    }

    private void parseExpansionFlagsId0(BigInteger flags) {
        //bit 0
        boolean generalError = flags.testBit(0);
        this.data.setGeneralError(generalError);
        //bit 1
        boolean dfpWrapOverlap = flags.testBit(1);
        data.setNewDataFilePointerWrappedAroundOldDataFilePointer(dfpWrapOverlap);
        //bit 2
        boolean bogusDfp = flags.testBit(2);
        data.setBogusDataFilePointer(bogusDfp);
        //bit 3
        boolean dfpOutOfRange = flags.testBit(3);
        data.setDataFilePointerOutOfRange(dfpOutOfRange);
    }

    private void parseExpansionFlagsId1(BigInteger flags) {
        //bits 0 to 3 (power reset reason)
        //bit mask pattern to strip off the top four bits
        int mask = 0x0f;
        // Only the low four bits are used. Values 0 to 7 map to a reason, with 2 and 7 both
        // NOT_DEFINED, and 8 to 15 throw, which fails the whole flags parse.
        int powerResetReason = flags.shortValue() & mask;
        switch (powerResetReason) {
            case 0x00:
                data.setPowerResetReason(PowerResetReason.Reason.NO_RESET_OCCURRED);
                break;
            case 0x01:
                data.setPowerResetReason(PowerResetReason.Reason.ARM_POWER_UP);
                break;
            case 0x02:
                data.setPowerResetReason(PowerResetReason.Reason.NOT_DEFINED);
                break;
            case 0x03:
                data.setPowerResetReason(PowerResetReason.Reason.WATCHDOG);
                break;
            case 0x04:
                data.setPowerResetReason(PowerResetReason.Reason.SOFTWARE);
                break;
            case 0x05:
                data.setPowerResetReason(PowerResetReason.Reason.USER);
                break;
            case 0x06:
                data.setPowerResetReason(PowerResetReason.Reason.BROWN_OUT);
                break;
            case 0x07:
                data.setPowerResetReason(PowerResetReason.Reason.NOT_DEFINED);
                break;
            default:
                throw new RuntimeException("Invalid power reset reason id:" + powerResetReason);
        }
    }

    private void parseExpansionFlagsId2(BigInteger flags) {
        //No bit flags yet used
    }

    private void parseExpansionFlagsId3(BigInteger flags) {
        //No bit flags yet used
    }

    /**
     * bits 5 and 6 determine if this is a 2nd, 3rd, etc expansion byte
     *
     * @param flags the expansion byte
     * @return the expansion byte id
     */
    private int getExpansionByteId(short flags) {
        // Bits 5 and 6 can only form 0 to 3, and each of these has a case in parseExpansionBytes.
        int mask = 0x03;
        //put bit 5 and 6 in low bits and strip off the other bits with a mask
        int value = flags >>> 5;
        int id = (value & mask);
        return id;
    }

    private void parseLoggerData() {
        try {
            // A zero length leaves logger data unset and consumes no bytes.
            if (data.getDataLength() <= 0) {
                return;
            }
            if (data.isDataTurnedOffDueToExceessiveConnectionFailures()) {
                throw new RuntimeException("Data cannot be greater than 0 when isDataTurnedOffDueToExceessingConnectionFailures()==true");
            }
            // A declared length larger than what is left fails instead of reading short. Bytes
            // left after the logger data are not read.
            if (data.getDataLength() > buffer.remaining()) {
                throw new RuntimeException("HoboTalkMessage says the data length should be: "
                        + data.getDataLength()
                        + " but there are only " + buffer.remaining() + " bytes left in the buffer.");
            }
            byte[] loggerData = new byte[data.getDataLength()];
            buffer.get(loggerData);
            data.setLoggerData(loggerData);
        } catch (Exception e) {
            log.error("Error parsing logger data for SN- " + data.getSerialNumber() + ": " + getErrorMessage(e), e);
            throw new RuntimeException("Error parsing logger data for SN- " + data.getSerialNumber() + ": " + getErrorMessage(e), e);
        }
    }

    private void parseAlarmData() {
        try {
            // The alarm block is read only when flag bit 4 is set. It takes 2 + 33 + 32 + 32 = 99
            // bytes, placed between RSSI and the data file pointers.
            if (data.isAlarmTriggered()) {
                if (data.isDataTurnedOffDueToExceessiveConnectionFailures()) {
                    throw new RuntimeException("Alarm data cannot be greater than 0 when isDataTurnedOffDueToExceessingConnectionFailures()==true");
                }
                data.setAlarmReportId(BufferUtil.getUnsignedShort(this.buffer));

                //alarmInfo is 33 bytes long
                byte[] alarmInfo = new byte[33];
                buffer.get(alarmInfo);
                data.setAlarmInfo(alarmInfo);

                //alarmState is 32 bytes long
                byte[] alarmState = new byte[32];
                buffer.get(alarmState);
                data.setAlarmState(alarmState);
                //alarmValues is 32 bytes long
                byte[] alarmValues = new byte[32];
                buffer.get(alarmValues);
                data.setAlarmValues(alarmValues);
            }
        } catch (Exception e) {
            log.error("Error parsing alarm data for SN- " + data.getSerialNumber() + ": " + getErrorMessage(e), e);
            throw new RuntimeException("Error parsing alarm data for SN- " + data.getSerialNumber() + ": " + getErrorMessage(e), e);
        }
    }

    /**
     * Exceptions without a message, such as a buffer underflow, are reported by their class name
     * instead.
     */
    private String getErrorMessage(Exception e) {
        String message = null;
        if (e.getMessage() != null) {
            message = e.getMessage();
        } else {
            message = e.getClass().getName();
        }
        return message;
    }
}
