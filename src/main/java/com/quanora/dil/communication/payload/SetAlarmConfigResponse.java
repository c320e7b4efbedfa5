/*
 * Decodes a raw payload into a protobuf MessageBlock as soon as it is constructed. It then exposes
 * the alarm configurations and the first command response from that block. A parse failure is
 * logged with a hex dump of the bytes and rethrown as PayloadParseException, so any instance that
 * exists holds a parsed block.
 */
package com.quanora.dil.communication.payload;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.payload.proto.AlarmPb;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.List;

import org.apache.log4j.Logger;

public class SetAlarmConfigResponse {

    private HOBOPb.MessageBlock messageBlock;
    private Logger logWriter = Logger.getLogger(SetAlarmConfigResponse.class);

    public SetAlarmConfigResponse(byte[] rawBytes) {
        extractMessageBlockFromPayLoadBytes(rawBytes);
    }

    private void extractMessageBlockFromPayLoadBytes(byte[] rawBytes) {
        try {
            // Extensions that are not registered here are kept as unknown fields, not as typed
            // extension values.
            ExtensionRegistry registry = MessagePayload.initPbExtensions();
            messageBlock = HOBOPb.MessageBlock.parseFrom(rawBytes, registry);
        } catch (InvalidProtocolBufferException ipbe) {
            logWriter.error("Error parsing Proto message from byte array: " + ipbe.getMessage());
            String hexString = ParserUtility.getFormattedHexStringForBytes(rawBytes, 20);
            logWriter.error(hexString);
            // Wraps the protobuf exception as the cause so the original parse detail is not lost.
            throw new PayloadParseException("Error parsing Proto message from byte array: " + ipbe.getMessage(), ipbe);
        }
    }

    public HOBOPb.MessageBlock getMessageBlock() {
        return messageBlock;
    }

    public List<AlarmPb.AlarmConfig> getAlarmConfigList() {
        // Returns an empty list, not null, when the block carries no alarm configurations.
        return messageBlock.getAlarmConfigList();
    }

    /**
     * Returns null when there is no command response; when there are several, only the first is
     * returned.
     */
    public CommandPb.CommandResponse getCommandResponse() {
        return (messageBlock.getCmdResponseCount() > 0)
               ? messageBlock.getCmdResponse(0) : null;
    }

}
