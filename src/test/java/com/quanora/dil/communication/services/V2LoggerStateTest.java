/*
 * Checks the V2 logger state reads (status, data file pointer, wrap count) and that stopSystem
 * moves the status from launched to stopped. A second test checks the conversion between
 * bit-address file pointers and the device's four-byte form.
 */
package com.quanora.dil.communication.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.payload.util.FilePointerConverter;
import com.quanora.stub.device.StandInDevice;

import org.junit.Test;

/** V2 logger state. */
public class V2LoggerStateTest extends DeviceTestBase {

	@Test
	public void statusFilePointerWrapCountAndStop() throws Exception {
		StandInDevice device = callIn(true, false);
		DeviceServiceOSER service = openV2();
		// File pointers are bit addresses: byte 0x012345 times 8, plus bit offset 3.
		device.newDataFilePointer = 0x012345 * 8 + 3;
		// Memory bytes 54 and 55 hold the wrap count big-endian, so 1 and 2 read as 0x0102.
		device.memory[54] = 1;
		device.memory[55] = 2;
		assertEquals(DeviceService.DEVICE_STATUS_LAUNCHED, service.getStatus());
		assertEquals(0x012345 * 8 + 3, service.getFilepointerFromLogger());
		assertEquals(0x0102, service.getWrapCount());
		assertEquals(BasicCommandResult.SUCCESS, service.stopSystem());
		assertEquals(DeviceService.DEVICE_STATUS_STOPPED, service.getStatus());
	}

	@Test
	public void filePointerConversionOnPageAndByteBoundaries() {
		// In the four-byte form, the first three bytes hold the byte address big-endian and the
		// fourth holds the bit offset: 256 * 8 is byte 0x000100, bit 0.
		assertArrayEquals(new byte[] {0, 1, 0, 0}, FilePointerConverter.convertFilePointerToByteArray(256 * 8));
		assertArrayEquals(new byte[] {0, 0, (byte) 0xFF, 7}, FilePointerConverter.convertFilePointerToByteArray(255 * 8 + 7));
		// The largest 24-bit byte address with bit 7 overflows int once multiplied by 8, so the
		// value is built as a long.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 7}, FilePointerConverter.convertFilePointerToByteArray(0xFFFFFFL * 8 + 7));
		assertEquals(256 * 8, FilePointerConverter.convertDeviceDfpToBitAddress(new byte[] {0, 1, 0, 0}));
		assertEquals(255 * 8 + 7, FilePointerConverter.convertDeviceDfpToBitAddress(new byte[] {0, 0, (byte) 0xFF, 7}));
		assertEquals(0xFFFFFFL * 8 + 7, FilePointerConverter.convertDeviceDfpToBitAddress(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 7}));
	}
}
