/*
 * Wraps one ConfigRecord in a protobuf MessageBlock and serialises it under SET_CONFIGURATION,
 * command 3 with reply 4. It builds the same payload as SetConfigAtCommand; only the command
 * definition differs.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.HOBOPb;

/**
 * Set device configuration command
 */
public class SetConfigCommand extends HoboTalkCommand {

    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SET_CONFIGURATION;

    private ConfigPb.ConfigRecord configRecord;

    public SetConfigCommand(ConfigPb.ConfigRecord configRecord) {
        super(commandDef);
        this.configRecord = configRecord;
    }

    @Override
    public byte[] getCommandPayload() {

        // A fresh block on each call holds only this record.
        HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();
        messageBlock.addConfig(configRecord); 

        return messageBlock.build().toByteArray();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
