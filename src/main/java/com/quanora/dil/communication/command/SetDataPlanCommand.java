package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

/**
 * Class to represent the set data plan command mapped to a HoboTalk Command
 */
public class SetDataPlanCommand extends HoboTalkCommand{

    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SET_PLAN;

    private short planNumber;

    /**
     * The plan number is the whole payload.
     */
    public SetDataPlanCommand(short planNumber) {
        super(commandDef);
        this.planNumber = planNumber;
    }

    @Override
    public byte[] getCommandPayload() {
        //2 byte payload - plan number
        ByteBuffer b = ByteBuffer.allocate(2);
        // The short is passed to an int parameter, so a negative plan number reaches BufferUtil
        // sign-extended.
        BufferUtil.putUnsignedShort(b, this.planNumber);
        return b.array();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
