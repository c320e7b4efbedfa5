/*
 * Builds an OSER block write payload: a three-byte start address from Converter, a two-byte data
 * length written by BufferUtil.putUnsignedShort, then the data bytes. The constructor refuses more
 * than 512 data bytes, and the payload is rebuilt on each getCommandPayload call.
 */
package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.util.Converter;

import java.nio.ByteBuffer;

public class OserBlockWriteCommand extends HoboTalkCommand{

    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.OSER_BLOCK_WRITE;

    //Start address is specified in the payload as 3 bytes
    private byte[] startAddress;

    private byte[] blockData;

    public OserBlockWriteCommand(int startAddress, byte[] blockData) {
        super(commandDef);

        //Check for max length of 512 bytes
        if(blockData.length > 512){
            // An empty array passes this check and gives a zero length field.
            throw new IllegalArgumentException("Max data block length is 512 bytes");
        }
        this.startAddress = Converter.convertIntToThreeByteArray(startAddress);
        // The caller's array is kept, not copied, so later changes to it show up in the payload.
        this.blockData = blockData;
    }
    @Override
    public byte[] getCommandPayload() {

        // Address plus 2 length bytes plus data, e.g. 3 + 2 + 512 = 517 at the cap.
        ByteBuffer payloadBuilder = ByteBuffer.allocate(this.startAddress.length + 2 + blockData.length);
        payloadBuilder.put(this.getStartAddress());
        BufferUtil.putUnsignedShort(payloadBuilder, this.getBlockData().length);
        payloadBuilder.put(this.getBlockData());

        return payloadBuilder.array();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }

    public byte[] getStartAddress() {
        return startAddress;
    }

    public byte[] getBlockData() {
        return blockData;
    }
}
