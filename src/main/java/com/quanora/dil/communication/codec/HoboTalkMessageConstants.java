/*
 * Fixed byte values and offsets for HoboTalk frames: the two start-of-frame markers, the command
 * and response ids, and the header layout from which frame sizes are derived.
 */
package com.quanora.dil.communication.codec;

public interface HoboTalkMessageConstants {

    /**
     * Every frame begins with BOF1 then BOF2, and the decoder scans for this pair to find where a
     * frame starts.
     */
    static final byte BOF1                              = (byte) 0xC0;
    static final byte BOF2                              = (byte) 0xFD;
    
    /**
     * As with the other command/response pairs below, the response id is the command id plus one.
     */
    static final byte KNOCK_KNOCK_COMMAND_ID            = (byte) 0x41;
    static final byte KNOCK_KNOCK_RESPONSE_ID           = (byte) 0x42;

    static final byte OSER_CMG_PASS                     = (byte) 0x02;
    static final byte OSER_CMD_FAIL                     = (byte) 0x03;

    /**
     * Next Gen Constants.
     */
    // message types
    static final byte NEXT_GEN_KNOCK_KNOCK_COMMAND_ID  = (byte) 0x4B;
    static final byte NEXT_GEN_KNOCK_KNOCK_RESPONSE_ID = (byte) 0x4C;

    
    static final byte MANUFACTURING_COMMAND_ID              = (byte) 0x33;
    static final byte MANUFACTURING_DATA_RESPONSE_ID        = (byte) 0x34;

    // positions within a HoboTalkMessage
    static final int BOF1_POS                           = 0;
    /**
     * Each position is the previous one plus that field's width, giving offsets 0, 1, 2 and 3,
     * then the two-byte payload length at 4, so the header checksum lands at 6.
     */
    static final int BOF2_POS                           = BOF1_POS + 1;
    static final int SOURCE_ADDRESS_POS                 = BOF2_POS + 1;
    static final int DESTINATION_ADDRESS_POS            = SOURCE_ADDRESS_POS + 1;
    static final int PAYLOAD_LENGTH_POS                 = DESTINATION_ADDRESS_POS + 1;
    static final int HEADER_CHECKSUM_POS                = PAYLOAD_LENGTH_POS + 2;

    static final int BOF1_BYTE_LENGTH                   = 1;
    static final int BOF2_BYTE_LENGTH                   = 1;
    static final int SOURCE_ADDRESS_BYTE_LENGTH         = 1;
    static final int DESTINATION_ADDRESS_BYTE_LENGTH    = 1;
    static final int PAYLOAD_BYTE_LENGTH                = 2;
    static final int HEADER_CHECKSUM_BYTE_LENGTH        = 1;
    static final int CRC_BYTE_LENGTH                    = 2;

    /**
     * Sums to 9 bytes: 6 header bytes before the checksum, 1 checksum byte and 2 CRC bytes. Adding
     * the value of the payload length field gives the full frame length.
     */
    static final int HOBOTALK_MESSAGE_OVERHEAD          = BOF1_BYTE_LENGTH +
                                                          BOF2_BYTE_LENGTH +
                                                          SOURCE_ADDRESS_BYTE_LENGTH +
                                                          DESTINATION_ADDRESS_BYTE_LENGTH +
                                                          PAYLOAD_BYTE_LENGTH +
                                                          HEADER_CHECKSUM_BYTE_LENGTH +
                                                          CRC_BYTE_LENGTH;

    static final int MINIMUM_PAYLOAD_BYTE_LENGTH         = 1;
    /**
     * The shortest frame is therefore 10 bytes, which is the 9-byte overhead plus one payload
     * byte.
     */
    static final int MINUMUM_HOBOTALK_MESSAGE_LENGTH     = HOBOTALK_MESSAGE_OVERHEAD + MINIMUM_PAYLOAD_BYTE_LENGTH;
}
