/*
 * Starts from the header DefaultHeaderLoader supplies and checks its fixed values. It then checks
 * a byte-exact round trip after the user-area tags are changed, and text whose characters take
 * several bytes in the description, location and notes tags. Damaged bytes must be refused with an
 * IllegalArgumentException that names the failed check.
 */
package com.quanora.dil.communication.payload.header;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class HeaderTest {

	@Test
	public void defaultHeaderParsesAndGoesBackToItsBytes() throws Exception {
		Header header = DefaultHeaderLoader.getDefaultHeader();
		// The default header is 415 bytes long, with the user and sensor areas both starting at
		// 413 and the data at 415.
		assertEquals(415, header.getBytes().length);
		assertEquals("0", header.getSerialNumber());
		assertEquals("U30", header.getProductName().trim());
		assertEquals(413, header.getUserAreaStartAddress());
		assertEquals(415, header.getDataStartByteAddress());
		assertEquals(413, header.getSensorStartByteAddress());
		assertEquals(60, header.getLaunchParameters().getLoggingInterval());
		assertEquals(BatteryType.ALKALINE, header.getLaunchParameters().getBatteryType());
	}

	@Test
	public void userAreaTagsRoundTrip() throws Exception {
		Header header = DefaultHeaderLoader.getDefaultHeader();
		header.getLaunchParameters().setLoggingInterval(600);
		header.setUserNotes(new UserNotes("pump house"));
		header.setLaunchedBy(new LaunchedBy("HOBOlink"));
		header.setSensors(new SensorCollection(new byte[] {0x27, 6, 0x01, 4, 0, 0, 0x10, 0x01}));
		// recalculateAddresses is called after the tags change and before getBytes, so the start
		// addresses read back below match the new layout.
		header.recalculateAddresses();
		byte[] bytes = header.getBytes();

		Header parsed = new Header(bytes);
		assertTrue(parsed.isHeaderLoadingComplete());
		// Parsing and then serialising must reproduce exactly the bytes parsed.
		assertArrayEquals(bytes, parsed.getBytes());
		assertEquals(600, parsed.getLaunchParameters().getLoggingInterval());
		assertEquals("pump house", parsed.getUserNotes().getNotes().trim());
		assertEquals("HOBOlink", parsed.getLaunchedBy().getLaunchedBy());
		assertArrayEquals(new byte[] {0x27, 6, 0x01, 4, 0, 0, 0x10, 0x01}, parsed.getSensorCollection().getBytes());
		assertEquals(bytes.length, parsed.getDataStartByteAddress());
		// Sensor start lies 8 sensor bytes plus 2 more before the end, the same 2-byte gap the
		// default header has between 413 and 415.
		assertEquals(bytes.length - 2 - 8, parsed.getSensorStartByteAddress());
	}

	@Test
	public void textWithCharactersOfSeveralBytesFitsItsTags() throws Exception {
		LaunchParameters launchParameters = DefaultHeaderLoader.getDefaultHeader().getLaunchParameters();
		// Forty copies of é come back as twenty followed by \0. The description is cut to fit its
		// tag, and only whole characters are kept.
		launchParameters.setDescription("\u00e9".repeat(40));
		assertEquals("\u00e9".repeat(20) + "\0", launchParameters.getDescription());

		byte[] locations = new Locations(Arrays.asList(new Location(7, 1, "Br\u00fccke"))).getBytes();
		assertEquals("Br\u00fccke", new Locations(locations).getLocationList().get(0).getLocation());

		byte[] notes = new UserNotes("Br\u00fccke").getBytes();
		assertEquals("Br\u00fccke", new UserNotes(notes).getNotes());
	}

	@Test
	public void headerWithWrongParamStartOrSpacerIsRefused() throws Exception {
		byte[] bytes = DefaultHeaderLoader.getDefaultHeader().getBytes();
		byte[] wrongParamStart = bytes.clone();
		// Bytes 240 and 289 are where the parser checks TAG_PARA_START and a spacer, as the
		// expected messages show. A copy cut to 400 bytes falls under the 413-byte minimum.
		wrongParamStart[240] = 0x10;
		assertRefused(wrongParamStart, "TAG_PARA_START");
		byte[] wrongSpacer = bytes.clone();
		wrongSpacer[289] = 1;
		assertRefused(wrongSpacer, "spacer");
		assertRefused(Arrays.copyOf(bytes, 400), "At least 413");
	}

	private static void assertRefused(byte[] bytes, String reason) {
		try {
			new Header(bytes);
			fail("header accepted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}
}
