package com.quanora.util.datatype;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's shared byte helpers (com.quanora.util.datatype.ByteUtilities), which no
 * registry serves: logging of byte arrays, the two members the DIL calls.
 */
public class ByteUtilities {

	/**
	 * Logs length bytes of data from offset at debug level, sixteen a line.
	 */
	public static void logByteArray(Logger log, int offset, int length, byte[] data) {
		if (log.isDebugEnabled()) {
			log.debug(logByteArrayAsHex(data, offset, length, 16, true));
		}
	}

	/**
	 * @return length bytes of data from offset as hex, a line break before every wrap bytes if addNewLines
	 */
	public static String logByteArrayAsHex(byte[] data, int offset, int length, int wrap, boolean addNewLines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length && offset + i < data.length; i++) {
			if (addNewLines && i % wrap == 0) {
				sb.append('\n');
			}
			sb.append(String.format("%02X ", data[offset + i]));
		}
		return sb.toString();
	}
}
