/*
 * Turns one raw frame into a HoboTalkMessage. It first rejects a null or short buffer and checks
 * the CRC over the whole backing array, then reads the header fields in wire order and takes
 * everything before the final two bytes as payload. The header checksum is compared last, once the
 * message fields are filled in. The buffer and the message under construction live in fields
 * shared by the private steps, so one instance must not parse two buffers at the same time. Every
 * failure leaves as a HoboTalkMessageParseException.
 */
package com.quanora.dil.communication.codec.parser;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.codec.HoboTalkCRC;
import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.codec.parser.exception.HoboTalkMessageParseException;

import java.nio.ByteBuffer;

public class HoboTalkMessageParser {

    private HoboTalkMessage htm;
    private ByteBuffer buffer;

    public HoboTalkMessageParser() {
    }

    /**
     * Parses a byte buffer into a HoboTalkMessage
     *
     * @param buffer the raw message bytes
     * @return the parsed message
     */
    public HoboTalkMessage parse(ByteBuffer buffer) {
        try {
            this.buffer = buffer;
            validateBufferLength();
            validateCRC();
            htm = new HoboTalkMessage();
            htm.setRawMessage(buffer.array());
            // Reading starts at the buffer's current position, and a single getShort consumes both
            // preamble bytes.
            buffer.getShort();              //skip pre-amble bytes
            htm.setSourceAddress(buffer.get());
            htm.setDestinationAddress(buffer.get());
            htm.setPayloadLength(BufferUtil.getUnsignedShort(buffer));
            htm.setHeaderChecksum(buffer.get());
            htm.setResponseId(buffer.get());

            // The payload size comes from the bytes left before the two CRC bytes, not from the
            // payload-length field. For example, a 12-byte frame has 4 bytes left after the 8
            // header bytes, so the payload is 2 bytes; a 10-byte frame yields an empty payload.
            int payloadSize = buffer.remaining() - 2;
            byte[] payload = new byte[payloadSize];
            buffer.get(payload);
            htm.setPayloadBytes(payload);

            htm.setCrcLowByte(buffer.get());
            htm.setCrcHighByte(buffer.get());
            validateHeaderCheckSum();
            return htm;
        } catch (Exception e) {
            // Failures from the validators are already HoboTalkMessageParseExceptions, and they
            // are wrapped again here with the prefixed message.
            throw new HoboTalkMessageParseException("Error parsing Hobo Talk Message: " + e.getMessage(), e);
        }

    }

    private void validateCRC() {
        boolean crcOk = HoboTalkCRC.checkCRC(buffer.array());
        if (!crcOk) {
            throw new HoboTalkMessageParseException("CRC check failed");
        }
    }

    private void validateHeaderCheckSum() {
        boolean checksumOk = false;
        //checksum low and high bytes of payload length
        byte[] payloadLenBytes = new byte[2];
        // The length is split back into its two bytes so the check can repeat the sender's
        // byte-wrapped sum; the order of the addends does not matter. For example, source 0x01,
        // destination 0x02 and length 0x0103 give 1+2+1+3 = 0x07.
        payloadLenBytes[0] = (byte) (htm.getPayloadLength() & 0xFF);
        payloadLenBytes[1] = (byte) ((htm.getPayloadLength() >> 8) & 0xFF);

        byte expectedChecksum = (byte) (htm.getSourceAddress()
                + htm.getDestinationAddress()
                + payloadLenBytes[0]
                + payloadLenBytes[1]);

        checksumOk = (htm.getHeaderChecksum() == expectedChecksum);
        //Throw an exception if checksum was not valid
        if (!checksumOk) {
            throw new HoboTalkMessageParseException("Header checksum failed. Expected: " + ParserUtility.getHexFromByte(expectedChecksum)
                    + " actual: " + ParserUtility.getHexFromByte(htm.getHeaderChecksum()));
        }

    }

    //validate there are enough bytes for a valid hobotalk message
    private void validateBufferLength() {
        if (buffer == null) {
            throw new HoboTalkMessageParseException("Buffer is empty");
        }
        // Ten bytes is the smallest frame: 8 header bytes (preamble 2, addresses 2, length 2,
        // checksum 1, response id 1) plus 2 CRC bytes, with an empty payload.
        if (buffer.limit() < 10) {
            throw new HoboTalkMessageParseException("Byte count should be a minimum of " + 10 + " bytes received:" + buffer.limit());
        }
    }
}
