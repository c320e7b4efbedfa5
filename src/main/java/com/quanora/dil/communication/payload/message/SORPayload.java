/*
 * Wraps a session open response. The constructor parses the raw bytes into a protobuf message
 * block, then picks out the session-open response and the command response that carries an op
 * status, and later getters read these. Most SessionOpenResponse getters delegate to the stored
 * session-open response, the list and count getters read the message block, and the interface
 * setters do nothing. Parsing happens once, so later setters replace the stored objects without
 * parsing again.
 */
package com.quanora.dil.communication.payload.message;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.dil.communication.CommModuleType;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.payload.ReceivedSignalStrengthIndication;
import com.quanora.payload.proto.AlarmPb;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.DataPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Session Open Response Payload
 *
 *
 */
public class SORPayload extends MessagePayload implements SessionOpenResponse {
    /**
     * Raw bytes kept for parsing; getPayloadBytes does not return them but serializes the parsed
     * message block again.
     */
    private byte[] payloadBytes;

    private CommandPb.SessionOpenResp sessionOpenResp;
    private CommandPb.CommandResponse commandResp;

    public SORPayload(byte sourceId, byte responseId, byte[] payloadBytes) {
        super(sourceId, responseId, payloadBytes);
        // The bytes must be stored before parsing, since the parse reads this field.
        this.payloadBytes = payloadBytes;
        extractSessionOpenResponseFromPayLoadBytes();
    }

    /**
     * Instance field initializers run before the rest of the constructor body, so this logger is
     * ready when the constructor's parse logs an error, even though it is declared below the
     * constructor.
     */
    private Logger logWriter = Logger.getLogger(ProtoPayload.class);
    private HOBOPb.MessageBlock messageBlock;

    private void extractSessionOpenResponseFromPayLoadBytes() {
        try {
            // The registry from initPbExtensions is passed to parseFrom so that registered
            // extensions in the bytes are recognized.
            ExtensionRegistry registry = initPbExtensions();
            this.messageBlock = HOBOPb.MessageBlock.parseFrom(this.payloadBytes, registry);
        } catch (InvalidProtocolBufferException ipbe) {
            logWriter.error("Error parsing Proto message from byte array: " + ipbe.getMessage());
            String hexString = ParserUtility.getFormattedHexStringForBytes(this.payloadBytes, 20);
            logWriter.error(hexString);
            // Bad bytes make construction fail: the error and a hex dump of the bytes are logged,
            // then a PayloadParseException wraps the protobuf error.
            throw new PayloadParseException("Error parsing Proto message from byte array: " + ipbe.getMessage(), ipbe);
        }
        if (messageBlock != null) {
            // Every command response is scanned; if several carry a session-open response or an op
            // status, the last one of each kind is kept, and either field stays null when none has
            // it.
            for (CommandPb.CommandResponse commandResponse : messageBlock.getCmdResponseList()) {
                if (commandResponse.hasSessionOpenResp()) {
                    sessionOpenResp = commandResponse.getSessionOpenResp();
                }
                if (commandResponse.hasOpStatus()) {
                    commandResp = commandResponse;
                }
            }
        }
    }

    public CommandPb.SessionOpenResp getSessionOpenResponse() {
        return sessionOpenResp;
    }

    public CommandPb.CommandResponse getCommandResponse() {
        return commandResp;
    }

    @Override
    public String getSerialNumber() {
        // This getter and the other session-open getters dereference sessionOpenResp, so they
        // throw NullPointerException when the parsed block had no session-open response.
        return sessionOpenResp.getSerialNumber();
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        // not implemented cannot set serial number
    }

    @Override
    public Long getConfigTimestamp() {
        return (long) sessionOpenResp.getCurrentTime();
    }

    @Override
    public void setConfigTimestamp(Long configTimestamp) {
        // not implemented cannot set config timestamp
    }

    @Override
    public ReceivedSignalStrengthIndication getRssi() {
        // The module type is always GSM here, whatever the device reported.
        return new ReceivedSignalStrengthIndication(CommModuleType.GSM, Integer.valueOf(sessionOpenResp.getRssi()));
    }

    @Override
    public void setRssi(Integer rssi) {
        // not implemented cannot set RSSI
    }

    @Override
    public boolean isPowerReset() {
        // Any power reset reason other than NO_RESET counts as a reset.
        return !sessionOpenResp.getPowerResetReason().equals(CommandPb.PowerResetReason.NO_RESET);
    }

    @Override
    public byte getResponseId() {
        return super.getResponseId();
    }

    @Override
    public byte getSourceId() {
        return super.getSourceId();
    }

    @Override
    public byte[] getPayloadBytes() {
        // Reflects the current message block, including one set through setMessageBlock.
        return this.messageBlock.toByteArray();
    }

    public List<DataPb.SensorData> getSensorDataList() {
        return this.messageBlock.getSensorDataList();
    }

    /**
     * Get the size of the sensor data
     *
     * @return the number of sensor data records in the message block
     */
    public int getSensorDataCount() {
        return this.messageBlock.getSensorDataCount();
    }

    /**
     * Get the list of ProtoBuffer config records
     *
     * @return A list of all the messages configuration
     */
    public List<ConfigPb.ConfigRecord> getConfigList() {
        return this.messageBlock.getConfigList();
    }

    /**
     * Get the count of all config records
     *
     * @return The number of all configuration records in the message block.
     */
    public int getConfigListCount() {
        return this.messageBlock.getConfigCount();
    }

    public int getAlarmConfigListCount() {
        return this.messageBlock.getAlarmConfigCount();
    }

    public List<AlarmPb.AlarmConfig> getAlarmConfig() {
        return this.messageBlock.getAlarmConfigList();
    }

    @Override
    public Integer getWrapCount() {
        return sessionOpenResp.getWrapCount();
    }

    @Override
    public Long getNewDataFilePointer() {
        return (long) sessionOpenResp.getCurrentDfp();
    }

    @Override
    public Long getOldDataFilePointer() {
        return (long) sessionOpenResp.getLastDfp();
    }

    @Override
    public boolean isDataTransferSuspended() {
        return sessionOpenResp.getSuspendMode();
    }

    /**
     *
     * @return messageBlock
     */
    public HOBOPb.MessageBlock getMessageBlock() {
        return messageBlock;
    }

    /**
     * @return Long DFP from session open response.
     */
    public Long getSORDataFilePointer() {
        return  (long)sessionOpenResp.getSessionOpenDfp();
    }

    public void setPayloadBytes(byte[] payloadBytes) {
        // Only replaces the stored bytes; nothing is parsed again, so the message block and the
        // session-open response keep their earlier values.
        this.payloadBytes = payloadBytes;
    }

    public void setSessionOpenResp(CommandPb.SessionOpenResp sessionOpenResp) {
        this.sessionOpenResp = sessionOpenResp;
    }

    public void setMessageBlock(HOBOPb.MessageBlock messageBlock) {
        // Replacing the block changes what the list, count and payload getters return, but leaves
        // sessionOpenResp and commandResp from the constructor's parse.
        this.messageBlock = messageBlock;
    }
}
