package com.quanora.dil.communication.command;

import java.nio.ByteBuffer;

/**
 * Unlike CheckARMSignatureCommand, the payload here always carries a three-byte address.
 */
public class CheckARMSignatureCommandNew extends HoboTalkCommand {

    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.CHECK_ARM_SIGNATURE;
    
    private byte pageNumberHi;
    private byte pageNumberLo;
    private byte pageNumberMid;
    private byte[] programCRC;
    
    /**
     * Construct a check code signature command for ARM code, paged addressing.
     * @param pageNumberHi high byte of the page number
     * @param pageNumberLo low byte of the page number 
     * @param crcData the byte array that contains the CRC data
     */
    public CheckARMSignatureCommandNew(int pageNumberHi, int pageNumberLo, byte[] crcData) {
        // pageNumberMid stays 0, so this form sends high, 0, low.
        super(commandDef);
        this.pageNumberHi = (byte) (pageNumberHi & 0xFF);
        this.pageNumberLo = (byte) (pageNumberLo & 0xFF);
        this.programCRC = crcData;
    }
    
    /**
     * Construct a check code signature command for ARM code, full addressing.
     * @param pageNumberHi high byte of the page number
     * @param pageNumberMid middle byte of the page number
     * @param pageNumberLo low byte of the page number 
     * @param crcData the byte array that contains the CRC data
     */
    public CheckARMSignatureCommandNew(int pageNumberHi, int pageNumberMid, int pageNumberLo, byte[] crcData) {
        super(commandDef);
        this.pageNumberHi = (byte) (pageNumberHi & 0xFF);
        this.pageNumberLo = (byte) (pageNumberLo & 0xFF);
        this.pageNumberMid = (byte) (pageNumberMid & 0xFF);
        this.programCRC = crcData;
    }
    
    @Override
    public byte[] getCommandPayload() {
        // The payload is three address bytes plus the CRC, so a 4-byte CRC gives a 7-byte payload.
        ByteBuffer buffer = ByteBuffer.allocate(this.programCRC.length + 3);
        // Wire order is high, middle, low, whatever the constructor argument order.
        buffer.put(this.pageNumberHi);
        buffer.put(this.pageNumberMid);
        buffer.put(this.pageNumberLo);
        buffer.put(this.programCRC);
        
        return buffer.array();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
