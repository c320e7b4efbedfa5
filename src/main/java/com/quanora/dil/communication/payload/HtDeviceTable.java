/*
 * Turns a device-table reply into a list of entries. The constructor skips one leading status byte
 * and turns each four-byte record into an HtDeviceTableEntry. The list is built once. The lookup
 * method scans it for the gateway entry and maps that entry's status to a CommModuleType.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.CommModuleType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HtDeviceTable {

	private List<HtDeviceTableEntry>	entries;

	public HtDeviceTable(byte[] payload) {
		populateList(payload);
	}

	private void populateList(byte[] payload) {
		final int BYTES_PER_ENTRY = 4;
		final int COMMAND_STATUS_SIZE = 1;
		// Integer division drops a trailing partial record: a 14-byte payload gives (14 - 1) / 4 =
		// 3 entries and leaves 1 byte unread.
		int numEntries = (payload.length - COMMAND_STATUS_SIZE) / BYTES_PER_ENTRY;
		ByteBuffer buf = ByteBuffer.wrap(payload);

		// skip the command status byte
		buf.get();

		entries = new ArrayList<>();

		for (int entryNum = 0; entryNum < numEntries; entryNum++) {
			// buf.get() is signed, so address and status bytes of 0x80 or above become negative
			// ints.
			int htDeviceAddress = buf.get(); // 1-byte
			int htType = BufferUtil.getUnsignedShort(buf); // unsigned 2-byte
			int status = buf.get(); // call this a byte because it is used as
									// variable length depending on type

			entries.add(new HtDeviceTableEntry(htDeviceAddress, htType, status));
		}
	}

	public List<HtDeviceTableEntry> getEntries() {
		return entries;
	}

	/**
	 * Simple representation of the device table
	 */
	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		retVal.append(getClass().getName()).append("{\n");
		if (entries.isEmpty()) {
			retVal.append("No entries in list");
		} else {
			Iterator<HtDeviceTableEntry> iter = entries.iterator();
			while (iter.hasNext()) {
				HtDeviceTableEntry entry = iter.next();
				retVal.append(entry.toString()).append("\n");
			}
		}
		retVal.append("}");

		return retVal.toString();
	}

	/**
	 * Returns the first type-5 entry whose status is 1, 2 or 3. A status of 0 keeps the scan
	 * going, and null comes back when nothing matches.
	 */
	public CommModuleType getCommGatewatModuleType() {
		final int COMM_MODULE_TYPE_ID = 5;
		CommModuleType retVal = null;

		Iterator<HtDeviceTableEntry> iter = entries.iterator();
		while (iter.hasNext()) {
			HtDeviceTableEntry entry = iter.next();
			if (entry.getHtType() == COMM_MODULE_TYPE_ID) {
				switch (entry.getStatus()) {
					case 1:
						return CommModuleType.GSM;
					case 2:
						return CommModuleType.ETHERNET;
					case 3:
						return CommModuleType.WIFI;
					default:
						break;
				}
			}
		}

		return retVal;
	}

}
