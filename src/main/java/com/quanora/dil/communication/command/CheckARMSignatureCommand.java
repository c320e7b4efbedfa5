package com.quanora.dil.communication.command;

import java.nio.ByteBuffer;

/**
 * The payload is the page address (two or three bytes, high byte first) followed by the CRC bytes.
 */
public class CheckARMSignatureCommand extends HoboTalkCommand {

    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.CHECK_ARM_SIGNATURE;
    
    private byte pageNumberHi;
    private byte pageNumberLo;
    private byte pageNumberMid;
    private byte[] byteAddress;
    private byte[] programCRC;

    
    /**
     * Construct a check code signature command for ARM code, paged addressing.
     * @param pageNumberHi high byte of the page number
     * @param pageNumberLo low byte of the page number 
     * @param crcData the byte array that contains the CRC data
     */
    public CheckARMSignatureCommand(int pageNumberHi, int pageNumberLo, byte[] crcData) {
        super(commandDef);
        byteAddress = new byte[2];
        // Only the low 8 bits are kept, so a page number of 0x1234 is sent as 0x34.
        this.pageNumberHi = (byte) (pageNumberHi & 0xFF);
        this.pageNumberLo = (byte) (pageNumberLo & 0xFF);
        byteAddress[0] = this.pageNumberHi;
        byteAddress[1] = this.pageNumberLo;
        this.programCRC = crcData;
    }
    
    /**
     * Construct a check code signature command for ARM code, full addressing.
     * @param pageNumberHi high byte of the page number
     * @param pageNumberLo low byte of the page number 
     * @param pageNumberMid middle byte of the page number
     * @param crcData the byte array that contains the CRC data
     */
    public CheckARMSignatureCommand(byte pageNumberHi, byte pageNumberMid, byte pageNumberLo, byte[] crcData) {
        super(commandDef);
        // Arguments arrive as high, middle, low, and the address keeps that order on the wire.
        byteAddress = new byte[3];
        this.pageNumberHi = pageNumberHi;
        this.pageNumberLo = pageNumberLo;
        this.pageNumberMid = pageNumberMid;
        byteAddress[0] = this.pageNumberHi;
        byteAddress[1] = this.pageNumberMid;
        byteAddress[2] = this.pageNumberLo;
        this.programCRC = crcData;
    }
    
    @Override
    public byte[] getCommandPayload() {
        // The buffer is sized exactly to the address plus the CRC, so array() returns the full
        // payload with no padding. crcData must be non-null here.
        ByteBuffer buffer = ByteBuffer.allocate(this.byteAddress.length + this.programCRC.length);
        buffer.put(this.byteAddress);
        buffer.put(this.programCRC);
        
        return buffer.array();
    }

    @Override
    public byte getExpectedResponse() {
        // The expected response id comes from the shared CHECK_ARM_SIGNATURE definition.
        return commandDef.getResponseId();
    }
}
