/*
 * Checks the HoboTalk frame codec. encode runs HoboTalkMessageEncoder on a ProtocolCodecSession
 * and returns the queued bytes, and the tests feed such frames to HoboTalkMessageParser or
 * HoboTalkMessageDecoder. Cases covered are parsing back, refusal on a CRC or header checksum
 * error, a TCP frame arriving in two reads, UDP correlation ids, and bytes before a frame in a GPB
 * data session. OSER packets and their pass and fail replies are covered too.
 */
package com.quanora.dil.communication.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.dil.communication.Protocol;
import com.quanora.dil.communication.codec.parser.HoboTalkMessageParser;
import com.quanora.dil.communication.codec.parser.exception.HoboTalkMessageParseException;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.command.OSERInterpreter;
import com.quanora.dil.communication.command.OserCommand;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.ProtoPayload;
import com.quanora.dil.communication.services.CommandUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class HoboTalkCodecTest {

	/** a frame as the encoder writes it, from the given source (the session id attribute) */
	public static byte[] encode(Protocol protocol, byte source, HoboTalkCommand command) throws Exception {
		// The encoder writes to the session's encoder output queue; the first queued IoBuffer
		// holds the frame and is read from its position to its limit.
		ProtocolCodecSession session = new ProtocolCodecSession();
		session.setAttribute("DEVICE_SESSION_ID", source);
		new HoboTalkMessageEncoder(protocol).encode(session, command, session.getEncoderOutput());
		IoBuffer buffer = (IoBuffer) session.getEncoderOutputQueue().poll();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	/**
	 * An anonymous subclass overrides destination, command id and payload, so any values can be
	 * framed regardless of the GET_SYSID definition passed in.
	 */
	private static HoboTalkCommand command(byte destination, byte commandId, byte[] payload) {
		return new HoboTalkCommand(HoboTalkCommandDefinition.GET_SYSID) {
			public byte getDestinationId() { return destination; }
			public byte getCommandId() { return commandId; }
			public byte[] getCommandPayload() { return payload; }
		};
	}

	@Test
	public void encodedFrameParsesBackAndDamagedFramesAreRefused() throws Exception {
		// Source 0x21 comes from the DEVICE_SESSION_ID attribute that encode sets, not from the
		// command.
		byte[] frame = encode(Protocol.TCP, (byte) 0x21, command((byte) 5, (byte) 9, new byte[] {1, 2, 3}));
		HoboTalkMessage message = new HoboTalkMessageParser().parse(ByteBuffer.wrap(frame));
		assertEquals(0x21, message.getSourceAddress());
		assertEquals(5, message.getDestinationAddress());
		assertEquals(9, message.getResponseId());
		// Three payload bytes report a length of 4, so the parsed length counts one byte more than
		// getPayloadBytes returns.
		assertEquals(4, message.getPayloadLength());
		assertArrayEquals(new byte[] {1, 2, 3}, message.getPayloadBytes());

		byte[] badCrc = frame.clone();
		// Flipping bit 0x40 of byte 9 must be caught and reported as a CRC failure.
		badCrc[9] ^= 0x40;
		assertRefused(badCrc, "CRC");

		byte[] badChecksum = frame.clone();
		// Byte 6 is changed and the CRC is then recomputed over the damaged frame. The CRC
		// therefore passes, and only the header checksum is left to refuse it.
		badChecksum[6]++;
		HoboTalkCRC.appendCRCToBuffer(ByteBuffer.wrap(badChecksum));
		assertRefused(badChecksum, "Header checksum");
	}

	/**
	 * The exception message must name the expected check, so a frame refused for another reason
	 * still fails the test.
	 */
	private static void assertRefused(byte[] frame, String reason) {
		try {
			new HoboTalkMessageParser().parse(ByteBuffer.wrap(frame));
			fail("frame accepted");
		} catch (HoboTalkMessageParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}

	@Test
	public void decoderWaitsForTheRestOfAFragmentedTcpFrame() throws Exception {
		byte[] frame = encode(Protocol.TCP, (byte) 2, command((byte) 0x21, (byte) 2, new byte[] {2, 'K', 0, 0, 0, 7}));
		ProtocolCodecSession session = new ProtocolCodecSession();
		HoboTalkMessageDecoder decoder = new HoboTalkMessageDecoder(Protocol.TCP);
		decoder.setTransportMetadataFragmentation(false);
		IoBuffer buffer = IoBuffer.allocate(64).setAutoExpand(true);
		// Only the first five bytes are given, and the decoder must emit nothing for them.
		buffer.put(frame, 0, 5).flip();
		decoder.decode(session, buffer, session.getDecoderOutput());
		assertTrue(session.getDecoderOutputQueue().isEmpty());
		// compact moves any bytes the decoder left unread to the front. The rest of the frame is
		// then appended and the buffer flipped, so the second decode sees the whole frame.
		buffer.compact().put(frame, 5, frame.length - 5).flip();
		decoder.decode(session, buffer, session.getDecoderOutput());
		MessagePayload payload = (MessagePayload) session.getDecoderOutputQueue().poll();
		assertEquals(2, payload.getResponseId());
		assertArrayEquals(new byte[] {2, 'K', 0, 0, 0, 7}, payload.getPayloadBytes());
	}

	@Test
	public void udpMessageWithWrongCorrelationIdIsDiscarded() throws Exception {
		// A correlation id byte of 4 is put by hand in front of the encoded frame, while the
		// session expects 5.
		byte[] frame = encode(Protocol.TCP, (byte) 0, command((byte) 0x21, (byte) 2, new byte[] {0}));
		ProtocolCodecSession session = new ProtocolCodecSession();
		session.setAttribute("CORRELATION_ID", 5);
		HoboTalkMessageDecoder decoder = new HoboTalkMessageDecoder(Protocol.UDP);
		byte[] wrong = new byte[frame.length + 1];
		wrong[0] = 4;
		System.arraycopy(frame, 0, wrong, 1, frame.length);
		decoder.decode(session, IoBuffer.wrap(wrong), session.getDecoderOutput());
		// A mismatched id yields a String naming the received id in the output queue, in place of
		// a payload.
		Object discarded = session.getDecoderOutputQueue().poll();
		assertTrue(discarded.toString(), discarded instanceof String && discarded.toString().contains("correlation id 4"));

		byte[] right = wrong.clone();
		// The same bytes with the id changed to 5 decode to a MessagePayload.
		right[0] = 5;
		decoder.decode(session, IoBuffer.wrap(right), session.getDecoderOutput());
		assertTrue(session.getDecoderOutputQueue().poll() instanceof MessagePayload);
	}

	/**
	 * The timeout stops the test if the decoder never finishes while scanning past the leading
	 * bytes.
	 */
	@Test(timeout = 10000)
	public void nextGenTcpDecoderSkipsBytesBeforeAFrameAndGivesProtoPayloads() throws Exception {
		byte[] frame = encode(Protocol.TCP, (byte) 0, command((byte) 0x21, (byte) 4, new byte[] {8, 1}));
		ProtocolCodecSession session = new ProtocolCodecSession();
		session.setAttribute("GPB_DATA_SESSION", true);
		// Four bytes (7, 7, 7 and 0) precede the frame. The decoder first emits a String for them,
		// then the frame as a ProtoPayload because GPB_DATA_SESSION is true.
		byte[] bytes = new byte[frame.length + 4];
		bytes[0] = 7;
		bytes[1] = 7;
		bytes[2] = 7;
		System.arraycopy(frame, 0, bytes, 4, frame.length);
		new HoboTalkMessageDecoder(Protocol.TCP).decode(session, IoBuffer.wrap(bytes), session.getDecoderOutput());
		assertTrue(session.getDecoderOutputQueue().poll() instanceof String);
		Object payload = session.getDecoderOutputQueue().poll();
		assertTrue(String.valueOf(payload), payload instanceof ProtoPayload);
		assertArrayEquals(new byte[] {8, 1}, ((ProtoPayload) payload).getPayloadBytes());
	}

	@Test
	public void oserPacketAndPassAndFailRepliesAreToldApart() {
		OserCommand command = new OserCommand(HoboTalkCommandDefinition.OSER_CMD, new byte[] {'E', 0, 1, 0, 4});
		// The packet is the data length 5, the five data bytes, then their sum 'E'+0+1+0+4 =
		// 'E'+5.
		assertArrayEquals(new byte[] {5, 'E', 0, 1, 0, 4, (byte) ('E' + 5)}, command.getCommandPayload());

		OSERInterpreter interpreter = new OSERInterpreter();
		// A reply of 2 followed by the expected command byte passes and leaves the bytes after
		// those two as the response. A leading 3 or a different command byte fails.
		assertTrue(interpreter.verifyResponse((byte) 'E', new byte[] {2, 'E', 9, 8}));
		assertArrayEquals(new byte[] {9, 8}, interpreter.getResponse());
		assertFalse(interpreter.verifyResponse((byte) 'E', new byte[] {3, 'E'}));
		assertFalse(interpreter.verifyResponse((byte) 'E', new byte[] {2, 'K', 1}));

		MessagePayload reply = new MessagePayload((byte) 2, (byte) 2, new byte[] {2, 'E', 7});
		// unwrapOserResponse applies the same rule to a MessagePayload, strips the two leading
		// bytes, and throws a RuntimeException mentioning OSER on a fail reply.
		assertArrayEquals(new byte[] {7}, CommandUtil.unwrapOserResponse((byte) 'E', reply).getPayloadBytes());
		try {
			CommandUtil.unwrapOserResponse((byte) 'E', new MessagePayload((byte) 2, (byte) 2, new byte[] {3, 'E'}));
			fail("fail reply unwrapped");
		} catch (RuntimeException e) {
			assertTrue(Arrays.toString(e.getStackTrace()), e.getMessage().contains("OSER"));
		}
	}
}
