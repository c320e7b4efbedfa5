/*
 * Holds the fields of one frame with a getter and setter for each and no checks. Values are stored
 * exactly as given, and both arrays keep the caller's reference rather than a copy. The two CRC
 * bytes can be set but have no getter.
 */
package com.quanora.dil.communication.codec;

/**
 * A HoboTalk frame as parsed by HoboTalkMessageParser
 */
public class HoboTalkMessage {

    private byte sourceAddress;
    private byte destinationAddress;
    /**
     * Unlike the byte-wide header fields, the length is an int; nothing here checks it against the
     * length of payloadBytes.
     */
    private int payloadLength;
    private byte headerChecksum;
    private byte responseId;
    private byte[] payloadBytes;
    private byte crcLowByte;
    private byte crcHighByte;
    private byte[] rawMessage;

    public byte getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(byte sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public byte getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(byte destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    public byte getHeaderChecksum() {
        return headerChecksum;
    }

    public void setHeaderChecksum(byte headerChecksum) {
        this.headerChecksum = headerChecksum;
    }

    public byte getResponseId() {
        return responseId;
    }

    public void setResponseId(byte responseId) {
        this.responseId = responseId;
    }

    public byte[] getPayloadBytes() {
        return payloadBytes;
    }

    /**
     * The array is kept, not copied, so later changes the caller makes show through
     * getPayloadBytes.
     */
    public void setPayloadBytes(byte[] payloadBytes) {
        this.payloadBytes = payloadBytes;
    }

    public void setCrcLowByte(byte crcLowByte) {
        this.crcLowByte = crcLowByte;
    }

    public void setCrcHighByte(byte crcHighByte) {
        this.crcHighByte = crcHighByte;
    }

    public byte[] getRawMessage() {
        return rawMessage;
    }

    public void setRawMessage(byte[] rawMessage) {
        this.rawMessage = rawMessage;
    }

}
