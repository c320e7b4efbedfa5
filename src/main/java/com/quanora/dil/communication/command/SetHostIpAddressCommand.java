package com.quanora.dil.communication.command;

import java.nio.ByteBuffer;

/**
 * A command to set the host IP address on the device
 */
public class SetHostIpAddressCommand extends HoboTalkCommand {
    private final static HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SET_HOST_IP_ADDR;
    private String ipAddress;

    /**
     * Standard constructor
     * 
     * @param ipAddress    the IP address to send to the device
     */
    public SetHostIpAddressCommand(String ipAddress) {
        super(commandDef);
        this.ipAddress = ipAddress;
    }

    @Override
    public byte[] getCommandPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(ipAddress.length());
        buffer.put(ipAddress.getBytes());
        return buffer.array();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
