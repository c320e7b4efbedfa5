package com.quanora.dil.communication.codec;

import com.quanora.dil.communication.KeepAliveTimer;
import com.quanora.dil.communication.Protocol;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.command.HoboTalkCommand;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Encodes a HoboTalkCommand into one HoboTalk frame. For UDP, and for any session flagged
 * GPB_DATA_SESSION, a one-byte correlation id goes in front of the frame. The correlation byte is
 * added after the CRC, so the CRC covers only the HoboTalk packet.
 */
public class HoboTalkMessageEncoder extends ProtocolEncoderAdapter {

    private static Logger log = Logger.getLogger(HoboTalkMessageEncoder.class);
    private Protocol protocol;
    public static final byte DEFAULT_DEVICE_SESSION_ID = (byte) 0xff;

    public HoboTalkMessageEncoder(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Any message that is not a HoboTalkCommand is logged and rejected with
     * IllegalArgumentException before anything is written.
     */
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        if (!(message instanceof HoboTalkCommand)) {
            String errMsg = "Unsupported message type, message must be type HoboTalkCommand, received:" + message.getClass().getName();
            log.error(errMsg);
            throw new IllegalArgumentException(errMsg);
        }
        //Command
        HoboTalkCommand command = (HoboTalkCommand) message;
        byte sourceId = getSourceId(session);
        //Wrap in Hobo Talk packet
        IoBuffer buffer = wrapCommandInHoboTalkPacket(command, sourceId);

        log.debug("Encoding, message is GPB: " + session.getAttribute("GPB_DATA_SESSION"));
        //Wrap in UDP header if required
        if (getProtocol().equals(Protocol.UDP) || isGPBSession(session)) {
            buffer = wrapUDP(buffer, session, command.getDestinationId());
        }
        log.debug("Sending encoded message:" + "\nHEX_DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(buffer.array(), 12));
        // wrapUDP leaves the position at the end of what it wrote. flip sets the limit there and
        // rewinds to 0 so that the whole frame is written.
        buffer.flip();
        out.write(buffer);

        //Restart the keep-alive so unnecessary keep-alives are not sent.
        if (this.getProtocol().equals(Protocol.UDP)) {
            //Restart the keep-alive timer
            KeepAliveTimer keepAliveTimer = (KeepAliveTimer) session.getAttribute("KEEP_ALIVE_TIMER");
            // A UDP session must carry a KeepAliveTimer under KEEP_ALIVE_TIMER, because every UDP
            // send restarts it. A GPB session over TCP gets the correlation byte but no timer
            // restart.
            keepAliveTimer.restart();
        }
    }

    private byte getSourceId(IoSession session) {
        if (session.containsAttribute("DEVICE_SESSION_ID")) {
            // The attribute must hold a Byte. Any other type fails this cast.
            return (Byte) session.getAttribute("DEVICE_SESSION_ID");
        } else {
            //Without a device-assigned session id, TCP falls back to the default id (0xFF);
            //UDP requires a valid session id assigned by the device
            if (this.protocol.equals(Protocol.TCP)) {
                return DEFAULT_DEVICE_SESSION_ID;
            } else {
                String errm = "UDP requires a valid session id assigned from the device prior to sending a response to a device\n"
                        + "This session key is the destinationId from the knock knock when the sesison is opened.";
                log.error(errm);
                throw new RuntimeException(errm);
            }
        }
    }

    /**
     * Layout: BOF1, BOF2, source, destination, length high, length low, header checksum, command
     * id, payload, then 2 CRC bytes. The length counts the command id plus the payload. A 3-byte
     * payload gives length 4 and a 13-byte array. A null payload gives length 1 and a 10-byte
     * array, which is the parser's minimum.
     */
    private IoBuffer wrapCommandInHoboTalkPacket(HoboTalkCommand command, byte sourceId) {
        byte[] commandPayload = command.getCommandPayload();
        log.debug("Command payload" + "\nHEX_DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(commandPayload, 12));
        int commandIdLength = 1;
        int payloadLength = commandIdLength;
        if (commandPayload != null) {
            payloadLength += commandPayload.length;
        }
        //Header+payload+CRC(2 bytes)
        byte[] hoboTalkPacket = new byte[(1 + 1 + 1 + 1 + 2 + 1 + payloadLength + 2)];
        //Preamble pattern (1 byte)
        hoboTalkPacket[0] = HoboTalkMessageConstants.BOF1;
        //Packet Type (1 byte)
        hoboTalkPacket[1] = HoboTalkMessageConstants.BOF2;
        //Source Address (1 byte)
        hoboTalkPacket[2] = sourceId;
        //Destination Address (1 byte)
        hoboTalkPacket[3] = command.getDestinationId();
        //Payload Length (2 bytes)
        hoboTalkPacket[4] = (byte) ((payloadLength >> 8) & 0xFF);
        // The length is big-endian, so 260 is sent as 0x01, 0x04. Byte 6 below keeps only the low
        // 8 bits of the sum of bytes 2 to 5. HoboTalkMessageParser recomputes that same sum.
        hoboTalkPacket[5] = (byte) (payloadLength & 0xFF);
        //Header Check Sum (1 byte)
        hoboTalkPacket[6] = (byte) (hoboTalkPacket[2] + hoboTalkPacket[3] + hoboTalkPacket[4] + hoboTalkPacket[5]);
        //Response Id (1 byte)
        hoboTalkPacket[7] = command.getCommandId();
        //Payload (pay load length -1 for response id byte)
        if (commandPayload != null) {
            // Copying starts at index 8, right after the command id, and copies exactly
            // commandPayload.length bytes.
            System.arraycopy(commandPayload, 0, hoboTalkPacket, 8, (payloadLength - commandIdLength));
        }
        ByteBuffer buffer = ByteBuffer.wrap(hoboTalkPacket);
        //Append the CRC
        HoboTalkCRC.appendCRCToBuffer(buffer);
        return IoBuffer.wrap(buffer);
    }

    /*
     * Wraps the buffer in a UDP header which consists of only a correlation_id
     */
    private IoBuffer wrapUDP(IoBuffer buffer, IoSession session, byte destinationId) {
        //Destination 0x0a uses correlation = 0, else increment correlation
        byte correlationId = 0;
        if (destinationId != 0x0a) {
            correlationId = getNextCorrelationId(session);
        }
        //Extend the buffer to hold the new byte
        IoBuffer newBuffer = IoBuffer.allocate(buffer.array().length + 1);
        //Insert the correlationId first, then the rest of the buffer
        newBuffer.put(correlationId);
        // put(array()) copies the whole backing array, not just position to limit. The result is 1
        // + packet length bytes, with the position at the end.
        newBuffer.put(buffer.array());
        return newBuffer;
    }

    /*
     * The correlationId is a monotonically increasing byte counter.
     * When the value reaches 0xFF it wraps back around to 0x01.
     */
    private byte getNextCorrelationId(IoSession session) {
        log.debug("Generating correlationId");
        int nextCorrelationId = 0;
        Integer currentCorrelationId = (Integer) session.getAttribute("CORRELATION_ID");
        // With no stored value the counter starts at -1, so the first id is 0. The sequence is 0,
        // 1, ... 255, 1, 2, so 0 is issued only once per session.
        if (currentCorrelationId == null) {
            currentCorrelationId = -1;
        }
        log.debug("current correlation id is " + currentCorrelationId);
        // 255 is sent as the byte 0xFF, since (byte) 255 is -1.
        if (currentCorrelationId == 0xFF) {
            log.debug("correlation id is wrapping from value 255 back to 1");
            nextCorrelationId = 1;
        } else {
            nextCorrelationId = currentCorrelationId + 1;
            log.debug("setting new correlation id to a value of " + nextCorrelationId);
        }
        //Store correlationId
        log.debug("saving new correlation id value of " + nextCorrelationId + " in session");
        // The counter is stored as an Integer, and the cast on read relies on that type.
        session.setAttribute("CORRELATION_ID", nextCorrelationId);
        //Next correlation Id
        log.debug("Next correlationId is " + nextCorrelationId);
        //Cast to byte
        return (byte) nextCorrelationId;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /*
     * Return true if the session is a GPB data session
     */
    private boolean isGPBSession(IoSession session) {
        Object sessionAttr = session.getAttribute("GPB_DATA_SESSION");
        // A missing attribute means not GPB. A present value must be a Boolean.
        return sessionAttr == null ? false : (Boolean) sessionAttr;
    }
}
