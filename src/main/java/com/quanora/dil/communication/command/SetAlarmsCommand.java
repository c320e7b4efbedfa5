/*
 * Sends an alarm configuration by adding it as the single alarm config of a protobuf MessageBlock
 * and serialising that block. The reply expected is the SET_ALARMS reply id, 24.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.AlarmPb;
import com.quanora.payload.proto.HOBOPb;

/**
 * Set alarms configuration command
 */
public class SetAlarmsCommand extends HoboTalkCommand {
	
    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SET_ALARMS;

    private AlarmPb.AlarmConfig alarmsConfig;

    public SetAlarmsCommand(AlarmPb.AlarmConfig alarmsConfig) {
        super(commandDef);
        this.alarmsConfig = alarmsConfig;
    }

    @Override
    public byte[] getCommandPayload() {
        // A new block is built on each call, so repeated calls give the same bytes while the
        // config object is unchanged.
        HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();
        messageBlock.addAlarmConfig(alarmsConfig);

        return messageBlock.build().toByteArray();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
