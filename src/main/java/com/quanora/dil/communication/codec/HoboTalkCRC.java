package com.quanora.dil.communication.codec;

import java.nio.ByteBuffer;

/**
 * The CRC that ends every HoboTalk frame: CRC-16/CCITT-FALSE (polynomial 0x1021, initial value
 * 0xFFFF, no reflection, no final XOR) over every byte of the frame before the CRC, from BOF1 on.
 * It is written low byte first.
 */
public class HoboTalkCRC {

	private static int crc(byte[] bytes, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			// Each byte enters the top of the 16-bit register, most significant bit first, since
			// CCITT-FALSE uses no reflection.
			crc ^= (bytes[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				// Bits above 16 pile up here but never reach the low 16. The mask on return
				// removes them.
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/**
	 * Puts the CRC of the buffer's frame into its last two bytes, which the frame leaves for it;
	 * the buffer's position is then at its end.
	 * @param buffer a buffer that wraps the whole frame
	 */
	public static void appendCRCToBuffer(ByteBuffer buffer) {
		// Needs a heap buffer whose frame starts at array index 0. The CRC covers bytes 0 to limit
		// - 3.
		int crc = crc(buffer.array(), buffer.limit() - 2);
		buffer.position(buffer.limit() - 2);
		buffer.put((byte) (crc & 0xFF));
		buffer.put((byte) (crc >> 8));
	}

	/**
	 * @param frame a whole frame, CRC included
	 * @return whether the frame's last two bytes are the CRC of the bytes before them
	 */
	public static boolean checkCRC(byte[] frame) {
		// An input shorter than the CRC itself fails the check.
		if (frame == null || frame.length < 2) {
			return false;
		}
		int crc = crc(frame, frame.length - 2);
		return (frame[frame.length - 2] & 0xFF) == (crc & 0xFF)
				&& (frame[frame.length - 1] & 0xFF) == (crc >> 8);
	}
}
