package com.quanora.dil.communication.codec.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanora.dil.communication.payload.PowerResetReason;
import com.quanora.dil.communication.payload.message.KnockKnock;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Flag byte, chained expansion bytes, unsigned serial number and unsigned wrap count in the
 * knock-knock.
 */
public class KnockKnockParserTest {

	@Test
	public void flagsAndExpansionBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.put((byte) 0);
		// relays on, waiting for a trigger start, data transfer suspended, an expansion byte follows
		buffer.put((byte) (0x01 | 0x02 | (2 << 2) | 0x40 | 0x80));
		// expansion byte 0: general error and bogus data file pointer, another follows
		buffer.put((byte) (0x01 | 0x04 | 0x80));
		// expansion byte 1: watchdog reset
		buffer.put((byte) ((1 << 5) | 0x03));
		// The top bit is set, so the serial number is only right if read unsigned: 4026531841, not
		// a negative number.
		buffer.putInt(0xF0000001);
		// The slice starts the parser at the leading byte and ends it at the last byte written.
		KnockKnock knockKnock = new KnockKnockParser().parse((byte) 0, (byte) 0x42, ByteBuffer.wrap(buffer.array(), 0, buffer.position()).slice());
		assertTrue(knockKnock.isDefaultRelayStateOn());
		assertTrue(knockKnock.isCurrentRelayStateOn());
		assertEquals(KnockKnock.LaunchState.WAITING_TRIGGER_START, knockKnock.getLaunchState());
		assertFalse(knockKnock.isAlarmTriggered());
		assertTrue(knockKnock.isDataTransferSuspended());
		assertTrue(knockKnock.isGeneralError());
		assertTrue(knockKnock.isBogusDataFilePointer());
		assertFalse(knockKnock.isDataFilePointerOutOfRange());
		assertEquals(PowerResetReason.Reason.WATCHDOG, knockKnock.getPowerResetReason());
		assertTrue(knockKnock.isPowerReset());
		assertEquals("4026531841", knockKnock.getSerialNumber());
		assertEquals(Integer.valueOf(0), knockKnock.getDataLength());
	}

	@Test
	public void wrapCountIsUnsigned() {
		ByteBuffer buffer = ByteBuffer.allocate(32);
		// Flag byte 0 has no 0x80 bit, so no expansion byte follows and the serial number comes
		// next.
		buffer.put((byte) 0).put((byte) 0).putInt(20012345);
		// firmware version, configuration timestamp, logger time, RSSI, old and new data file pointers
		buffer.put((byte) 0).putInt(0).putInt(0).put((byte) 20).putInt(0).putInt(0);
		// 200 must stay 200; read as a signed byte it would be -56.
		buffer.put((byte) 200).putShort((short) 0);
		KnockKnock knockKnock = new KnockKnockParser().parse((byte) 0, (byte) 0x42, ByteBuffer.wrap(buffer.array(), 0, buffer.position()).slice());
		assertEquals(Integer.valueOf(200), knockKnock.getWrapCount());
	}
}
