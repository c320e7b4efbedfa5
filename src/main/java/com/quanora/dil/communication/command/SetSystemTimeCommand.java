package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.nio.ByteBuffer;

/**
 * A command to set the internal time of the device
 *
 */
public class SetSystemTimeCommand extends HoboTalkCommand {
    private final static HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SET_SYSTEM_TIME;
    private long systemTime;
    private long localOffset;
    private HoboTalkCommandDefinition repsonseDef;
    private byte[] payload;

    /**
     * Standard constructor.
     * 
     * @param systemTime    the UTC time
     * @param localOffset   the device local time offset relative to UTC
     */
    public SetSystemTimeCommand(long systemTime, long localOffset) {
        super(commandDef);
        // The payload is built once in the constructor, and getCommandPayload returns that same
        // array on every call.
        this.systemTime = systemTime;
        this.localOffset = localOffset;

        // binary payload
        this.payload = this.createPayloadBuffer();
        this.repsonseDef = commandDef;
    }

    /**
     * GPB constructor.
     * 
     * @param systemTime    the UTC time
     * @param localOffset   the device local time offset relative to UTC
     * @param commandDef    the command definition to use
     */
    public SetSystemTimeCommand(long systemTime, long localOffset, HoboTalkCommandDefinition commandDef) {
        // Here commandDef is the parameter, which shadows the static field, so both the super call
        // and the expected response use the definition passed in.
        super(commandDef);
        this.systemTime = systemTime;
        this.localOffset = localOffset;

        // use the GPB instead of the Binary
        this.payload = this.createPayloadGPB();
        this.repsonseDef = commandDef;
    }

    @Override
    public byte[] getCommandPayload() {
        // the buffer built here is not used, the payload prepared by the constructor is returned
        ByteBuffer buffer = ByteBuffer.allocate(8);
        BufferUtil.putUnsignedInt(buffer, systemTime);
        BufferUtil.putUnsignedInt(buffer, localOffset);
        return this.payload;
    }

    private byte[] createPayloadGPB() {
        HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();
        CommandPb.SetTimeCmd.Builder setTimeCommand = CommandPb.SetTimeCmd.newBuilder();
        CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();

        // The casts keep only the low 32 bits of each value.
        setTimeCommand.setLocalTimeOffset((int) this.localOffset);
        setTimeCommand.setUtcTime((int) this.systemTime);

        GPBCommand.setType(CommandPb.Command.CommandType.SET_TIME)
                .setExtension(CommandPb.SetTimeCmd.setTime, setTimeCommand.build());
        messageBlock.addCommand(GPBCommand);

        return messageBlock.build().toByteArray();
    }

    private byte[] createPayloadBuffer() {
        // Eight bytes: the UTC time, then the local offset, each as an unsigned int.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        BufferUtil.putUnsignedInt(buffer, systemTime);
        BufferUtil.putUnsignedInt(buffer, localOffset);
        return buffer.array();
    }

    @Override
    public byte getExpectedResponse() {
        return this.repsonseDef.getResponseId();
    }
}
