/*
 * Decodes HoboTalk frames from a MINA byte stream into payload objects, choosing one of three
 * paths per call: UDP datagrams, next-gen TCP frames when the session's GPB_DATA_SESSION attribute
 * is true, and plain TCP frames otherwise. The UDP and next-gen paths expect one correlation-id
 * byte before BOF1 and BOF2 and check it against the session's CORRELATION_ID attribute, while
 * plain TCP frames start directly at BOF1. Each path checks the frame start, compares the declared
 * length with the bytes present, copies out one whole frame and maps it to a payload by its
 * response id. Decoded payloads, parse exceptions, and discard or keep-alive notices as strings
 * all go to the same decoder output, and DEVICE_SESSION_ID and CORRELATION_ID are written to the
 * session as side effects.
 */
package com.quanora.dil.communication.codec;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.KeepAliveTimer;
import com.quanora.dil.communication.Protocol;
import com.quanora.dil.communication.codec.parser.HoboTalkMessageParser;
import com.quanora.dil.communication.codec.parser.KnockKnockParser;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.codec.parser.exception.HoboTalkMessageParseException;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.ProtoPayload;
import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.payload.proto.CommandPb;
import com.quanora.util.datatype.ByteUtilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * This decoder is used to parse raw bytes from the UDP or TCP buffer into
 * various types of messages/payloads (e.g. knock knock commands.)  It is
 * possible for the read buffer to contained fragmented messages, so the
 * header has to be read to know the packet's body length and determine
 * whether a complete message is in the buffer.
 */

public class HoboTalkMessageDecoder extends CumulativeProtocolDecoder {

    /**
     * Not final, because setLogWriter can replace it.
     */
    private Logger log = Logger.getLogger(HoboTalkMessageDecoder.class);

    /**
     * Fixed at construction; UDP selects the datagram path in doDecode, and any other value falls
     * through to the TCP paths.
     */
    private Protocol protocol;

    public HoboTalkMessageDecoder(Protocol protocol) {
		this.protocol = protocol;
    }

    /**
     * Returns the protocol of this message decoder (e.g. UDP or TCP)
     */
    public Protocol getProtocol() {
        return protocol;
    }

	/**
	 * CumulativeProtocolDecoder keeps the unread bytes for the next read when this returns false,
	 * and calls it again while it returns true and bytes remain. Every path that returns true must
	 * therefore have moved the buffer position. Exceptions not handled inside the paths are logged
	 * with the session prefix and rethrown.
	 */
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
			throws Exception {
		try{
			log.debug("Decoding message, buffer HEX_DUMP:\n" + 
					ParserUtility.getFormattedHexStringForBytes(in.array(), 12 ));
			logBufferInfo(in);
			boolean messageProcessingFinised = false;
			if (protocol.equals(Protocol.UDP)){
				// Every UDP datagram restarts the session's keep-alive timer if one is attached,
				// even a datagram that is later discarded.
				if (session.containsAttribute("KEEP_ALIVE_TIMER")){
					KeepAliveTimer keepAliveTimer = (KeepAliveTimer) session.getAttribute("KEEP_ALIVE_TIMER");
					keepAliveTimer.restart();
				}
				messageProcessingFinised = processUDPMessage(in, session, out);
			}else if (isGPBSession(session)){
				messageProcessingFinised = processNextGenTCPMessage(in, session, out);
			}else{
				messageProcessingFinised = processTCPMessage(in, session, out);
			}
			log.debug("decoding finished, message was complete = " + messageProcessingFinised);
			logBufferInfo(in);
			return messageProcessingFinised;
		}catch (Exception e){
			String errm = getLogMessagePrefix(session) +  "Error decoding message: " + e.getMessage();
			log.error(errm, e);
			throw e;
		}
		
	}


	/**
	 * Builds a prefix such as "Protocol: UDP Session ID: 7 SN: Unknown - ". The serial number
	 * appears only when the session holds DEVICE_SERIAL_NUMBER.
	 */
	private String getLogMessagePrefix(IoSession session){
		String msg = "Protocol: " + protocol + 
					" Session ID: " + session.getId();
		if (session.containsAttribute("DEVICE_SERIAL_NUMBER")){
			msg += " SN: " + session.getAttribute("DEVICE_SERIAL_NUMBER");
		}else{
			msg += " SN: Unknown";
		}
		msg += " - ";
		return msg;
	}

	/**
	 * Plain TCP frames carry no correlation id. On a bad start, discardInvalidBytes consumes at
	 * least one byte, because the first byte is already known not to start a frame, so returning
	 * true still advances the buffer. A fragment returns false with the position untouched, so the
	 * frame is retried when more bytes arrive.
	 */
	private boolean processTCPMessage(IoBuffer in, IoSession session,
			ProtocolDecoderOutput out) {
		try{
			log.debug("Processing TCP message");
	        if (!bufferStartsWithBof(in)){
	        	log.warn("Bytes received in buffer do not start with BOF1 and BOF2, discarding invalid bytes.");
	        	discardInvalidBytes(in, out, "Not a valid HOBOTalk message. It does not start with BOF1 and BOF2");
	            return true;
	        }
			if (messageIsFragmented(in, session)){
				log.debug("Message is fragmented, need to wait for rest of message");
				return false;
			}
			HoboTalkMessage message = getHoboTalkMessageFromBuffer(in);
			// Passing false means this path never yields a ProtoPayload, only the knock-knock
			// results or a MessagePayload.
			MessagePayload payload = getPayloadFromMessage(message, false);
			log.debug("Writing message to message handler");
			out.write(payload);
			return true;
		}catch (HoboTalkMessageParseException hoboTalkError){
			// The frame bytes were already consumed before parsing failed, so writing the
			// exception and returning true moves past that frame.
			log.error(getLogMessagePrefix(session) + hoboTalkError.getMessage() + " MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(in.array(), 12));
			out.write(hoboTalkError);
			return true;
		}
	}

	/**
	 * Treats each buffer as one datagram: a correlation-id byte followed by a frame. Short, badly
	 * started and fragmented datagrams are consumed whole and reported as strings. Every branch
	 * returns true, so unlike the TCP paths a fragment is dropped rather than waited for.
	 */
	private boolean processUDPMessage(IoBuffer in, IoSession session, ProtocolDecoderOutput out){
		log.debug("Processing UDP message");
		int initialBufferPosition = in.position();
		// Three bytes cover the correlation id plus BOF1 and BOF2, which also leaves
		// bufferStartsWithBof enough bytes to read.
		if (in.remaining() < 3){
			byte[] bytes = new byte[in.remaining()];
			in.get(bytes);
			String message = getLogMessagePrefix(session) +  "Not enough bytes in buffer to process UDP message. only " + 
							bytes.length + " bytes in buffer.  Discarding. " + 
							"MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(bytes, 12);
			log.error(message);
			out.write(message);
			return true;
		}
		// first get correlationID
		int correlationId = BufferUtil.getUnsignedByte(in);
		
        // The BOF check starts after the correlation id that was just read. On failure the
        // position is rewound so the dump and the discard include that id byte.
        if (!bufferStartsWithBof(in)){
        	in.position(initialBufferPosition);
			byte[] bytes = new byte[in.remaining()];
			in.get(bytes);
        	String message = getLogMessagePrefix(session) +  "Message does not start with correlationID, BOF1 and BOF2. Discarding. " + 
        	           		"MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(bytes, 12);
        	log.warn(message);
        	out.write(message);
            return true;
        }
		// Rewinding to the correlation id makes the copy below cover the whole datagram, which is
		// the layout attemptToExtractSerialNumberFromRawBytes expects, with the id as its first
		// byte.
		if (messageIsFragmented(in, session)){
        	in.position(initialBufferPosition);
			byte[] bytes = new byte[in.remaining()];
			in.get(bytes);
			String message = null;
			// Without a known serial number, the raw datagram is tried as a knock-knock response
			// so the sender can be named in the log. If extraction throws, a generic notice is
			// written instead. Both branches still discard the datagram.
			if (!session.containsAttribute("DEVICE_SERIAL_NUMBER")){

				try {
					log.info("Unknown UDP serial number. Attempting to extract SN from packet...");
					String possibleSerialNumber = attemptToExtractSerialNumberFromRawBytes(bytes);
					log.info("Possible UDP serial number: " + possibleSerialNumber);
					message = "Protocol: UDP " +
			        		" Possible SN (extracted from packet): " + possibleSerialNumber +
			                "Message is fragmented. Discarding. " + 
			                "MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(bytes, 12);
					log.warn(message);
					out.write(message);
				} catch (HoboTalkMessageParseException e) {
					message = "Protocol: UDP (could not extract SN from packet)" +
			        		" - Error: " +
			            		"- Message is fragmented. Discarding. " + 
			                    "MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(bytes, 12);
					log.warn("Could not get UDP serial number from UDP packet: " + e.getMessage());
					out.write(message);
				} 
			}else{
        		message = getLogMessagePrefix(session) +  "Message is fragmented. Discarding. " + 
                		"MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(bytes, 12);
        		log.warn(message);
        		out.write(message);
        	}
            return true;
        }
		try {
			HoboTalkMessage message = getHoboTalkMessageFromBuffer(in);
			// The payload is built before the keep-alive test, so a keep-alive frame whose payload
			// fails to parse ends up in the catch block rather than being ignored.
			MessagePayload payload = getPayloadFromMessage(message, isGPBSession(session));

			// source address 10 marks a keep alive message
			if (message.getSourceAddress() == 10){
				String infoMsg = "Received keep alive message, ignore.";
				log.debug(infoMsg);
				out.write(infoMsg);
				return true;
			}
			
			// Until CORRELATION_ID is set the expected id is 0. For example, a datagram starting
			// 0x05 is then reported and its payload dropped, though its frame has already been
			// consumed.
			int expectedCorrelationId = getExpectedCorrelationId(session);
			if (correlationId != expectedCorrelationId){
        		String errm  = getLogMessagePrefix(session) + "Received message with correlation id " + correlationId + 
        		                                        " from "+ session.getRemoteAddress().toString() +
      					                                " but expected correlation id of " + expectedCorrelationId + 
      					                                ". Message will be discarded, "
      						                            + "MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(message.getRawMessage(), 12);
        		log.warn(errm);
        		out.write(errm);
			}else{
				if (payload instanceof SORPayload){
					log.debug("Payload instanceof SORPayload");
					CommandPb.SessionOpenResp sessionOpenResponse = ((SORPayload) payload).getSessionOpenResponse();
					if (sessionOpenResponse != null){
						//we have a handled response message
						log.debug("messageBLock is: " + sessionOpenResponse.toString());
						log.debug("Logging payload bytes:");
						ByteUtilities.logByteArray(log, 0, payload.getPayloadBytes().length, payload.getPayloadBytes());		
					}
				}
				
				// On UDP sessions without a GPB_DATA_SESSION attribute, every accepted non-null
				// payload overwrites DEVICE_SESSION_ID with the frame's destination address, not
				// only knock-knock responses.
				if (payload != null && session.getAttribute("GPB_DATA_SESSION") == null){
					// the device session id is the destination address of the response
					log.debug("Knock Knock received, setting sessionId to:"  + ParserUtility.getHexFromByte(message.getDestinationAddress()));
					session.setAttribute("DEVICE_SESSION_ID", message.getDestinationAddress());
				}

				log.debug("UDP message parsed successfully, writing message to message handler");
				out.write(payload);
				
			}
			return true;
		}catch (HoboTalkMessageParseException hoboTalkError){
			log.error(getLogMessagePrefix(session) +  "Error: " + hoboTalkError.getMessage() + " MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(in.array(), 12));
			out.write(hoboTalkError);
			return true;
		}
	}

	/**
	 * Like UDP, each frame is preceded by a correlation-id byte, but the input is treated as a
	 * stream. Too few bytes or a fragment returns false with the id byte unconsumed, so the next
	 * call starts at it again.
	 */
	private boolean processNextGenTCPMessage(IoBuffer in, IoSession session,
			ProtocolDecoderOutput out) {

		log.debug("Processing Next Gen TCP message");
		int initialBufferPosition = in.position();
		// Fewer than three bytes cannot hold the id plus BOF1 and BOF2, so the decoder waits
		// instead of discarding.
		if (in.remaining() < 3){
            String message = getLogMessagePrefix(session) +  " Need to wait for rest of message";
            log.error(message);
            return false;
		}
		// first get correlationID
		int correlationId = BufferUtil.getUnsignedByte(in);
		
		try{
			log.debug("Processing TCP message");
	        if (!bufferStartsWithBof(in)){
		        log.warn("Bytes received in buffer do not start with BOF1 and BOF2, discarding invalid bytes.");
		        discardInvalidBytes(in, out, "Not a valid HOBOTalk message. Its correlation id is not followed by BOF1 and BOF2");
		        // keep the byte before BOF1, the correlation id of the next message
		        if (in.hasRemaining()){
		        	// Progress is still guaranteed: the id byte and at least one discarded byte
		        	// were read, so stepping back one leaves the position at least one past where
		        	// it began. For example, with id 0x07, junk 0x11 and then BOF1, the 0x11
		        	// becomes the next frame's correlation id.
		        	in.position(in.position() - 1);
		        }
	            return true;
	        }
			if (messageIsFragmented(in, session)){
	        	// The cumulative buffer keeps bytes from the current position onward for the next
	        	// read, so the id byte must be back in front of the position.
	        	in.position(initialBufferPosition);
				log.debug("Message is fragmented, need to wait for rest of message");
				return false;
			}
			HoboTalkMessage message = getHoboTalkMessageFromBuffer(in);
			MessagePayload payload = getPayloadFromMessage(message, isGPBSession(session));
			// Unlike UDP, this path gives no special handling to a keep-alive source address.
			int expectedCorrelationId = getExpectedCorrelationId(session);
			if (correlationId != expectedCorrelationId){
        		String errm  = getLogMessagePrefix(session) + "Received message with correlation id " + correlationId + 
        		                                        " from "+ session.getRemoteAddress().toString() +
      					                                " but expected correlation id of " + expectedCorrelationId + 
      					                                ". Message will be discarded, "
      						                            + "MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(message.getRawMessage(), 12);
        		log.warn(errm);
        		out.write(errm);
			}else{
				// On this path only SORPayload results update DEVICE_SESSION_ID; these come from
				// next-gen knock-knock responses with source address 0.
				if (payload instanceof SORPayload){
					log.debug("Payload instanceof SORPayload");
					CommandPb.SessionOpenResp sessionOpenResponse = ((SORPayload) payload).getSessionOpenResponse();
					if (sessionOpenResponse != null){
						//we have a handled response message
						log.debug("messageBLock is: " + sessionOpenResponse.toString());
						log.debug("Logging payload bytes:");
						ByteUtilities.logByteArray(log, 0, payload.getPayloadBytes().length, payload.getPayloadBytes());		
					}
					// the device session id is the destination address of the response
					log.debug("Knock Knock received, setting sessionId to:"  + ParserUtility.getHexFromByte(message.getDestinationAddress()));
					session.setAttribute("DEVICE_SESSION_ID", message.getDestinationAddress());
				}
				log.debug("Writing message to message handler");
				out.write(payload);
			}
			return true;
		}catch (HoboTalkMessageParseException hoboTalkError){
			log.error(getLogMessagePrefix(session) + hoboTalkError.getMessage() + " MESSAGE HEX DUMP:\n" + ParserUtility.getFormattedHexStringForBytes(in.array(), 12));
			out.write(hoboTalkError);
			return true;
		}
	}

	private boolean isGPBSession(IoSession session) {
		Object sessionAttr = session.getAttribute("GPB_DATA_SESSION");
		// An absent attribute means false. A present one is unboxed, so it must hold a Boolean.
		return (sessionAttr == null) ? false : (boolean) sessionAttr;
	}

	/**
     * Attempts to extract the SerialNumber from a packet. The exception
     * HoboTalkMessageParseException is thrown if no SerialNumber is extracted.
     *
     * You should use this on a knock-knock message (sent from the device).
     *
     * @param message the byte array of a message
     * @return the SerialNumber extracted
     * @throws HoboTalkMessageParseException if the SN cannot be extracted
     */
    public String attemptToExtractSerialNumberFromRawBytes(final byte[] message){

    	// Reads the datagram field by field, skipping any read whose bytes are missing, and throws
    	// as soon as BOF1, BOF2 or the response id is present but wrong. After the header come the
    	// response id, one error-code byte and a chain of status-flag bytes, then a four-byte
    	// unsigned serial number returned in decimal. The header length and checksum are read only
    	// to advance past them.
    	ByteBuffer buffer = ByteBuffer.wrap(message);

    	// trying to be tolerant of anything unexpected, just run with whatever we can use.
    	Integer correlationId = null;
    	byte bof1 = 0;
    	byte bof2 = 0;
    	byte sourceAddress = 0;
    	byte destinationAddress = 0;
    	int payloadLength = 0;
    	byte headerChecksum = 0;

    	// Stays 0 if the datagram ends before the response id, which makes the final check fail
    	// and throw.
    	byte responseId = 0;
    	int numFlagBytes = 0;
    	String serialNumber = "";

    	if (buffer.remaining() != 0) {
    		// first byte is correlation ID
    		correlationId = (int) BufferUtil.getUnsignedByte(buffer);
    	}

    	if (buffer.remaining() != 0) {
	    	bof1 = buffer.get();
	    	if (bof1 != HoboTalkMessageConstants.BOF1) {
	    		throw new HoboTalkMessageParseException("Cannot extract serial number from bytes, invalid BOF1");
	    	}
    	}

    	if (buffer.remaining() != 0) {
	    	bof2 = buffer.get();
	    	if (bof2 != HoboTalkMessageConstants.BOF2) {
	    		throw new HoboTalkMessageParseException("Cannot extract serial number from bytes, invalid BOF2");
	    	}
    	}

    	if (buffer.remaining() != 0) {
	    	sourceAddress = buffer.get();
    	}

    	if (buffer.remaining() != 0) {
	    	destinationAddress = buffer.get();
    	}

    	if (buffer.remaining() >= 2) {
	    	payloadLength = BufferUtil.getUnsignedShort(buffer);
    	}

    	if (buffer.remaining() != 0) {
	    	headerChecksum = buffer.get();
    	}

    	if (buffer.remaining() != 0) {
	    	responseId = buffer.get();
	    	if (responseId != HoboTalkMessageConstants.KNOCK_KNOCK_RESPONSE_ID) {
	    		throw new HoboTalkMessageParseException("UDP Message is not a knock knock, can not get serial number from bytes");
	    	}
    	}


    	if (buffer.remaining() != 0) {
    		// skip the error code
    		buffer.get();
    	}

    	// the high bit of a status flag byte means another flag byte follows

    	boolean moreStatusFlags = true;
    	// status flags
    	while (moreStatusFlags){
    		if (buffer.remaining() == 0){
    			moreStatusFlags = false;
    		}
    		else{
	    		byte flag = buffer.get();
	    		numFlagBytes++;
	    		// Shifting the signed byte right by seven gives -1 when the high bit is set and 0
	    		// otherwise. For example, flags 0x85 then 0x01 read two bytes and stop. Running
	    		// out of bytes also ends the chain.
	    		if (flag >> 7 == 0){
	    			moreStatusFlags = false;
	    		}
    		}
    	}

    	// Four bytes must remain after the flags; for example, 00 00 30 39 returns "12345".
    	if (responseId == HoboTalkMessageConstants.KNOCK_KNOCK_RESPONSE_ID && buffer.remaining() >= 4){
    		serialNumber = Long.toString(BufferUtil.getUnsignedInt(buffer));
    		log.info("Possible UDP serial number extracted from raw bytes: " + serialNumber);
    		return serialNumber;
    	}
		log.info("Could not extract UDP serial number from raw bytes");
    	throw new HoboTalkMessageParseException("Could not extract UDP serial number from raw bytes");
    }	

	/**
	 * The first call on a session stores 0 as CORRELATION_ID. Nothing in this decoder changes it
	 * afterwards.
	 */
	private int getExpectedCorrelationId(IoSession session) {
		int expectedCorrelationId = 0;
		if (!session.containsAttribute("CORRELATION_ID")){
			log.debug("Session does not contain correlation id, setting default value to 0");
			expectedCorrelationId = 0;
			session.setAttribute("CORRELATION_ID", (Integer) expectedCorrelationId);
		}else{
			expectedCorrelationId = (Integer) session.getAttribute("CORRELATION_ID");
			log.debug("expected correlation id is " + expectedCorrelationId);
		}
		return expectedCorrelationId;
	}

	/**
	 * Consumes bytes one by one until a BOF1/BOF2 pair, or a final lone BOF1, is at the position
	 * or the buffer is empty, then reports the consumed bytes as a string. Callers rely on the
	 * position landing on the next frame start.
	 */
	private void discardInvalidBytes(IoBuffer in, ProtocolDecoderOutput out, String reason) {		
        List<Byte> listOfDiscardedBytes = new ArrayList<Byte>();
        while (in.remaining() > 0 && !bufferStartsWithBof(in)){
        	listOfDiscardedBytes.add(in.get());
        }
        byte[] discardedBytes = new byte[listOfDiscardedBytes.size()];
        int i = 0;
        for (Byte b : listOfDiscardedBytes){
        	discardedBytes[i++] = b;
        }
        String message = "Protocol: "+ protocol + " - Discard message. " + reason + "\nMessage received: \n" +
        		ParserUtility.getFormattedHexStringForBytes(discardedBytes, 12);
        log.warn(message);
        out.write(message);
	}

	private void logBufferInfo(IoBuffer in) {
		log.debug("Buffer Info =>" +
			   "   position: " + in.position() +
	           " limit: " + in.limit() +
	           " capacity: " + in.capacity() +
	           " mark: " + in.markValue() +
	           " remaining: " + in.remaining());
	}

	
	/**
	 * Peeks without moving the position. It reads one byte unconditionally, so at least one byte
	 * must remain. When BOF1 is the last byte, the BOF2 check is skipped and true is returned, and
	 * the later length check then finds too few bytes.
	 */
	private boolean bufferStartsWithBof(IoBuffer in) {
		//mark current position.
		int initialPosition = in.position();
		byte currentHead;
		
		log.debug("In bufferStartsWithBof: "  );

		currentHead = in.get();

		if(currentHead != HoboTalkMessageConstants.BOF1) {
			in.position(initialPosition);
			return false;
		}
		if(in.hasRemaining())
		{
			currentHead = in.get();
			if(currentHead != HoboTalkMessageConstants.BOF2) {
				in.position(initialPosition);
				return false;
			}
		}
		// set buffer current position back to what it was to begin with.
		in.position(initialPosition);
		return true;
	}

	/**
	 * For example, with payload length 5 the frame needs 5 + 9 = 14 bytes, so 12 remaining bytes
	 * count as fragmented. Fewer bytes than the 9-byte overhead count as fragmented before the
	 * length field is read, which also keeps getMessageLength within the buffer.
	 */
	private boolean messageIsFragmented(IoBuffer in, IoSession session) {
        log.debug("Checking for fragmented message");
        boolean isFragmented = false;
        if (in.remaining() < HoboTalkMessageConstants.HOBOTALK_MESSAGE_OVERHEAD){
            log.debug(getLogMessagePrefix(session) +  "Fragmented message - Not enough bytes remaining in buffer for complete HoboTalk message");
            return true;
        }
        int messageLength = getMessageLength(in);

        if (messageLength <= in.remaining()){
            log.debug("Message not fragmented. HoboTalk message length: " + messageLength + " bytes remaining in buffer: " + in.remaining());
            isFragmented = false;
        }else{
            log.debug(getLogMessagePrefix(session) +  "Fragmented message - Not enough bytes remaining in buffer for complete HoboTalk message. Bytes remaining in buffer: " + in.remaining() + " HoboTalk message length: " + messageLength);
            isFragmented = true;
        }
        return isFragmented;
    }

	/**
	 * Reads the two-byte payload length after BOF1, BOF2, source and destination, then restores
	 * the position. The result counts header, payload and CRC, but not any leading correlation id.
	 */
	private int getMessageLength(IoBuffer in) {
        int initialPosition = in.position();
        // skip BOF1, BOF2, source address and destination address
        in.getInt();
        int payloadLength = BufferUtil.getUnsignedShort(in);
        int messageLength = payloadLength +  HoboTalkMessageConstants.HOBOTALK_MESSAGE_OVERHEAD;
        
        in.position(initialPosition);
        
        log.debug("Hobotalk packet says its message length is: " + messageLength + " bytes");
        return messageLength;
	}

	/**
	 * this switch logic might need to be inverted at some point.
	 */
	private MessagePayload getPayloadFromMessage(HoboTalkMessage message, boolean containsGPB) {
        // This would be a good place to examine the source address once we have
        // more types of payloads.
        byte responseId = message.getResponseId();

        /*-----------------------------------------------------------------------
         * We need to separate knock knocks out of here because when I parse them,
         * if I pass the source address 0x80 on as a byte, sometimes it expands
         * as a negative number and causes the equality to fail.
         *-----------------------------------------------------------------------
         */
        byte sourceAddress = message.getSourceAddress();
		// Knock-knock and next-gen knock-knock responses are recognised only from source address
		// 0. Any other response id or source goes to the generic payloads, with containsGPB
		// choosing ProtoPayload over MessagePayload. PayloadParseException is rewrapped so the
		// processing methods' HoboTalkMessageParseException handlers report it.
		ByteBuffer payloadBuffer = ByteBuffer.wrap(message.getPayloadBytes());
        try {
	        if (responseId == HoboTalkMessageConstants.KNOCK_KNOCK_RESPONSE_ID && sourceAddress == 0) {
	        	log.debug("KNOCK_KNOCK_RESPONSE_ID");
	        	return getKnockKnockFromPayload(message.getSourceAddress(), message.getResponseId(), payloadBuffer);
	        } else if (responseId == HoboTalkMessageConstants.NEXT_GEN_KNOCK_KNOCK_RESPONSE_ID && sourceAddress == 0) {
	        	log.debug("NEXT_GEN_KNOCK_KNOCK_RESPONSE_ID");
	        	return getSessionOpenResponseFromPayload(message.getSourceAddress(), message.getResponseId(), payloadBuffer);  
	        } else {
	        	if (containsGPB){
	        		log.debug("Payload contains GPB data");
		            return new ProtoPayload(message.getSourceAddress(), message.getResponseId(), message.getPayloadBytes());
	        	}
	        	else{
	    			log.debug("Payload does not contain GPB data");
		            return new MessagePayload(message.getSourceAddress(), message.getResponseId(), message.getPayloadBytes());
	        	}
	        }
        }catch (PayloadParseException ppe){
        	String errm = "Protocol: " + protocol + " - Error getting payload from HOBOTalk message: " + ppe.getMessage();
        	log.error(errm, ppe);
        	throw new HoboTalkMessageParseException(ppe.getMessage(), ppe);
        }
	}

	private HoboTalkMessage getHoboTalkMessageFromBuffer(IoBuffer in) {
        // This sets the start of the byte array in the message to the current position of the
        // buffer... NOT the index on the byte[] array.  This is automatically put in the
        // position just after the last byte was retrieved.
		logBufferInfo(in);
        // Consumes exactly one frame, from BOF1 through the CRC, into a new array, so the buffer
        // ends at the next frame or correlation id even if parsing then throws.
        // messageIsFragmented must have passed first, or the bulk get below fails for lack of
        // bytes.
        int messageLength = getMessageLength(in);
        byte[] bytes = new byte[messageLength];
        log.debug("HoboTalk message length is: " + messageLength + " bytes remaining in buffer: " + in.remaining());
        in.get(bytes);
        HoboTalkMessageParser parser = new HoboTalkMessageParser();
		return parser.parse(ByteBuffer.wrap(bytes));
	}
	
	private MessagePayload getKnockKnockFromPayload(byte sourceId, byte responseId, ByteBuffer payloadBuffer) {
        KnockKnockParser parser = new KnockKnockParser();
    	String bytes = ParserUtility.getFormattedHexStringForBytes(payloadBuffer.array(), 16);
    	log.debug("Initial knock knock bytes:\n" + bytes);
		// The knock-knock payload reaches KnockKnockParser from the wrapped array's start.
		return parser.parse(sourceId, responseId, payloadBuffer);
	}
	
	private MessagePayload getSessionOpenResponseFromPayload(byte sourceId, byte responseId, ByteBuffer payloadBuffer) {
    	String bytes = ParserUtility.getFormattedHexStringForBytes(payloadBuffer.array(), 16);
    	log.debug("Initial SessionOpenResponse bytes:\n" + bytes);
		// Session-open responses are not parsed here. The whole payload array goes into
		// SORPayload, and the processing methods later read getSessionOpenResponse from it.
		return new SORPayload(sourceId, responseId, payloadBuffer.array());
	}
	
	/**
	 * Replaces the logger used for all later decoding.
	 */
	public void setLogWriter(Logger log) {
		this.log = log;
	}
}
