package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.util.Converter;

import java.nio.ByteBuffer;

/**
 * Class to represent the Multi-Block Read command payload
 
                      Command Payload (start address and block count)
                      
Field name              Start Addr          Block Count  
Field Length (bytes)    3                   2            

                      Command Payload (start and end address)

Field name              Start Addr          End Addr
Field Length (bytes)    4                   4
 
*/
public class MultiBlockReadCommand extends HoboTalkCommand{

    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.OSER_MULTI_READ;

    //Start address is specified in the payload as 3 or 4 bytes
    private byte[] startAddress;

    private byte[] endAddress;

    private byte[] commandPayload;

    private int numberOfBlocks;
    
    /**
     * Defaults to OSER_MULTI_READ's response id (10). The start-and-end constructor overrides it.
     */
    private byte commandResponse = (byte)10;
    
    public static final byte BLOCK_RESPONSE_BYTE = (byte)9;
    
    public static final byte BLOCK_RESPONSE_BYTE_GPB = (byte)3; 

    /**
     * Builds the 5-byte form: a 3-byte start address followed by a 2-byte block count.
     */
    public MultiBlockReadCommand(int startAddress, int numberOfBlocks){
        super(commandDef);
        this.startAddress = Converter.convertIntToThreeByteArray(startAddress);
        this.numberOfBlocks = numberOfBlocks;
        setCommandPayloadStartOnly();
    }

    /**
     * Builds the 8-byte form: 4-byte start and end addresses. numberOfBlocks is stored but not
     * written into this payload. The commandDef parameter shadows the static field, so the caller
     * picks the definition.
     */
    public MultiBlockReadCommand(HoboTalkCommandDefinition commandDef, int startAddress, int endAddress, int numberOfBlocks){
        super(commandDef);
        this.startAddress = Converter.convertIntToFourByteArray(startAddress);
        this.endAddress = Converter.convertIntToFourByteArray(endAddress);
        this.commandResponse = 4;
        this.numberOfBlocks = numberOfBlocks;
        setCommandPayloadStartAndEnd();
    }

    @Override
    public byte[] getCommandPayload() {
        return this.commandPayload;
    }

    @Override
    public byte getExpectedResponse(){
       return this.commandResponse;
    }
    
    public byte[] getStartAddress() {
		return startAddress;
	}

	public int getNumberOfBlocks() {
		return numberOfBlocks;
	}

	public byte[] getEndAddress() {
		return endAddress;
	}

	/**
	 * Start address then end address, 4 + 4 bytes, which fills the buffer exactly.
	 */
	private void setCommandPayloadStartAndEnd() {
	    ByteBuffer b = ByteBuffer.allocate(8);
	    b.put(this.getStartAddress());
	    b.put(this.getEndAddress());
	    commandPayload = b.array();
	   }
	
	private void setCommandPayloadStartOnly() {
	    // 3 address bytes leave 2 bytes for the block count.
	    ByteBuffer b = ByteBuffer.allocate(5);
	    b.put(this.getStartAddress());
	    BufferUtil.putUnsignedShort(b, this.getNumberOfBlocks());
	    commandPayload = b.array();
	}
	
}
