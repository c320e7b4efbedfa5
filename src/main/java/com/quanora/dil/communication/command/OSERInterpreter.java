package com.quanora.dil.communication.command;

import com.quanora.dil.communication.codec.HoboTalkMessageConstants;
import com.quanora.dil.communication.codec.parser.ParserUtility;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Wraps OSER commands for the HoboTalk payload and checks the device's OSER replies.
 * <p>
 * The OSER packet of a command is: one byte, the length n of the command; the n command bytes
 * (the OSER command letter first); one checksum byte, the sum of the command bytes modulo 256.
 * <p>
 * The device's reply is: one status byte, {@link HoboTalkMessageConstants#OSER_CMG_PASS} (0x02) or
 * {@link HoboTalkMessageConstants#OSER_CMD_FAIL} (0x03); the command letter it answers; then the
 * reply's data, if any.
 */
public class OSERInterpreter {

	private Logger log = Logger.getLogger(OSERInterpreter.class);
	/**
	 * Reset by every verifyResponse call, so one instance serves one command at a time.
	 */
	private byte[] response;

	/**
	 * @param command the OSER command bytes, the command letter first
	 * @return the OSER packet that carries the command
	 */
	public byte[] formatCommand(byte[] command) {
		byte[] packet = new byte[command.length + 2];
		// Only the low 8 bits of the length are kept.
		packet[0] = (byte) command.length;
		System.arraycopy(command, 0, packet, 1, command.length);
		int checksum = 0;
		for (byte b : command) {
			checksum += b & 0xFF;
		}
		// E.g. command {0x41, 0xC8} sums to 265, and the checksum byte is 265 mod 256 = 9.
		packet[packet.length - 1] = (byte) checksum;
		return packet;
	}

	/**
	 * Checks an OSER reply; on success its data is kept for {@link #getResponse()}.
	 * @param commandSent the command letter that was sent
	 * @param payload the reply's bytes
	 * @return true when the reply passes and answers the command sent
	 */
	public boolean verifyResponse(byte commandSent, byte[] payload) {
		// Cleared first so that a failing reply never leaves the previous reply's data behind.
		response = null;
		if (payload == null || payload.length < 2) {
			log.error("OSER reply too short for command " + (char) commandSent);
			return false;
		}
		// Any status other than pass is rejected, including the fail status 0x03.
		if (payload[0] != HoboTalkMessageConstants.OSER_CMG_PASS) {
			log.error("OSER command " + (char) commandSent + " failed, status " + ParserUtility.getHexFromByte(payload[0]));
			return false;
		}
		if (payload[1] != commandSent) {
			log.error("OSER reply is for command " + (char) payload[1] + ", not " + (char) commandSent);
			return false;
		}
		// Skips the status byte and the command letter. A reply of exactly 2 bytes gives an empty
		// array, not null.
		response = Arrays.copyOfRange(payload, 2, payload.length);
		return true;
	}

	/**
	 * @return the data of the last reply that passed {@link #verifyResponse(byte, byte[])}
	 */
	public byte[] getResponse() {
		return response;
	}

	public void setDeviceLogWriter(Logger log) {
		this.log = log;
	}
}
