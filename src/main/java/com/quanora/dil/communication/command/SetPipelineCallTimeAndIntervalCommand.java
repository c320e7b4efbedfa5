package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

/**
 * A command to set the time and the intervl for host calling.
 */
public class SetPipelineCallTimeAndIntervalCommand extends HoboTalkCommand {
    private final static HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SET_HOST_CALL_TIME;
    private long callTime;
    private long intervalTime;

    /**
     * Standard constructor.
     * 
     * @param pipelineCallTime    the time the host will be called
     * @param callingIntervalTime the time interval for calling the host
     */
    public SetPipelineCallTimeAndIntervalCommand(long pipelineCallTime, long callingIntervalTime) {
        super(commandDef);

        callTime = pipelineCallTime;
        intervalTime = callingIntervalTime;
    }

    @Override
    public byte[] getCommandPayload() {
        // Eight bytes: the call time followed by the interval, each written as an unsigned int, so
        // both values are expected to fit in 32 bits.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        BufferUtil.putUnsignedInt(buffer, callTime);
        BufferUtil.putUnsignedInt(buffer, intervalTime);
        return buffer.array();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
