package com.quanora.dil.communication.command;

import java.nio.ByteBuffer;

/**
 * The payload is the page address (two or three bytes, high byte first) followed by the CRC bytes.
 */
public class CheckModuleSignatureCommand extends HoboTalkCommand {

    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.CHECK_MODULE_SIGNATURE;
    
    private byte pageNumberHi;
    private byte pageNumberLo;
    private byte pageNumberMid;
    private byte[] byteAddress;
    private byte[] programCRC;
    
    /**
     * Construct a Check Module Signature command, paged addressing.
     * @param pageNumberHi high byte of the page number
     * @param pageNumberLo low byte of the page number 
     * @param crcData the byte array that contains the CRC data
     */
    public CheckModuleSignatureCommand(int pageNumberHi, int pageNumberLo, byte[] crcData) {
        super(commandDef);
        this.byteAddress = new byte[2];
        // Only the low 8 bits are kept, so a page number of 0x1234 is sent as 0x34.
        this.pageNumberHi = (byte) (pageNumberHi & 0xFF);
        this.pageNumberLo = (byte) (pageNumberLo & 0xFF);
        this.byteAddress[0] = this.pageNumberHi;
        this.byteAddress[1] = this.pageNumberLo;
        this.programCRC = crcData;
    }
    
    /**
     * Construct a Check Module Signature command, full addressing.
     * @param pageNumberHi high byte of the page number
     * @param pageNumberLo low byte of the page number 
     * @param pageNumberMid middle byte of the page number
     * @param crcData the byte array that contains the CRC data
     */
    public CheckModuleSignatureCommand(byte pageNumberHi, byte pageNumberMid, byte pageNumberLo, byte[] crcData) {
        super(commandDef);
        // Arguments arrive as high, middle, low, and the address keeps that order on the wire.
        this.byteAddress = new byte[3];
        this.pageNumberHi = pageNumberHi;
        this.pageNumberLo = pageNumberLo;
        this.pageNumberMid = pageNumberMid;
        this.byteAddress[0] = this.pageNumberHi;
        this.byteAddress[1] = this.pageNumberMid;
        this.byteAddress[2] = this.pageNumberLo;
        this.programCRC = crcData;
    }
    
    @Override
    public byte[] getCommandPayload() {
        // The buffer is sized exactly to the address plus the CRC, so array() is the whole
        // payload. programCRC must be non-null.
        ByteBuffer buffer = ByteBuffer.allocate(byteAddress.length + programCRC.length);
        buffer.put(byteAddress);
        buffer.put(programCRC);
        
        return buffer.array();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
