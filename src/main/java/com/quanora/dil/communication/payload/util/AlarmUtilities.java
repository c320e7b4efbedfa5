package com.quanora.dil.communication.payload.util;

import java.util.Vector;

/**
 * Decodes alarm bit maps and builds random alarm byte arrays for tests. The fa constants choose
 * which flag array getListOfBitsSet fills.
 */
public class AlarmUtilities {
	public static final int faSetNone = 0;
	public static final int faChangedFlags = 1;
	public static final int faStateFlags = 2;

	/*
	 * This method is responsible for returning a list of alarm numbers that
	 * relate to the alarm flags set in alarmBitMap. If flagArrayUpdate is set
	 * to faChangedFlags, then boolean array alarmHasChanged will be set to
	 * indicate the alarm flags that are set; if it is set to faStateFlags,
	 * alarmIsSet is set to indicate the alarm flags that are set.
	 */
	public static int[] getListOfBitsSet(byte alarmBitMap[], int flagArrayUpdate,
			boolean alarmHasChanged[], boolean alarmIsSet[]) {
		// Only bytes 0..31 are read, which gives 256 alarms. A shorter map returns null rather
		// than an empty array, and any extra bytes are ignored.
		if (alarmBitMap.length < 32)
			return null;

		short bitMask = 0x01;
		int tempBit = 0;
		Vector<Integer> alarmList = new Vector<Integer>();
		int alarmIndex = 0;
		int iterIndex = 0;

		// Bytes are walked from last to first and bits from low to high. So alarm 0 is bit 0 of
		// byte 31, alarm 8 is bit 0 of byte 30, and alarm 255 is bit 7 of byte 0.
		for (iterIndex = 31; iterIndex >= 0; iterIndex--) {
			// bitMask is a short, so shifting past 0x80 reaches 0x100 and ends the loop after
			// eight bits.
			for (bitMask = 1; bitMask <= 0x80; bitMask = (short) (bitMask << 1)) {
				// Masking with 0xFF keeps the byte in 0..255 instead of a sign-extended negative.
				tempBit = (short) alarmBitMap[iterIndex] & 0x00FF;
				if ((tempBit & bitMask) == bitMask) {
					// The selected flag array must hold at least 256 entries. The other array is
					// never touched and may be null; with faSetNone or an unknown value, both may
					// be null.
					switch (flagArrayUpdate) {
					case faChangedFlags:
						alarmHasChanged[alarmIndex] = true;
						break;
					case faStateFlags:
						alarmIsSet[alarmIndex] = true;
						break;
					case faSetNone:
						break;
					default:
						break;
					}
					// Indices are added in rising order, so the result is sorted ascending.
					alarmList.add(alarmIndex);
				} else {
					switch (flagArrayUpdate) {
					case faChangedFlags:
						alarmHasChanged[alarmIndex] = false;
						break;
					case faStateFlags:
						alarmIsSet[alarmIndex] = false;
						break;
					case faSetNone:
						break;
					default:
						break;
					}
				}
				alarmIndex++;
			}
		}
		int [] alarmIntArray;
		// When no bits are set the result is an empty array, never null.
		if(alarmList.size() > 0) {
			alarmIntArray = new int[alarmList.size()];
			for(int iListIter = 0; iListIter < alarmList.size(); iListIter++) {
				alarmIntArray[iListIter] = alarmList.get(iListIter);
			}
		}
		else {
			alarmIntArray = new int[0];
		}
		return alarmIntArray;
	}

	/*
	 * Creates alarm state bytes for testing: the first byte is zero and the
	 * remaining bytes are random. alarmStateByteCount determines the size of
	 * the returned array.
	 */
	public static byte[] createAlarmStateBytesForTest(int alarmStateByteCount) {
		// alarmStateByteCount must be at least 1, or the write to index 0 throws.
		byte[] alarmStateVal = new byte[alarmStateByteCount];

		alarmStateVal[0] = 0;
		for (int index = 1; index <= alarmStateByteCount - 1; index++) {
			// Math.random() is below 1.0, so temp is 0..254 and 0xFF never appears. Values above
			// 127 become negative bytes.
			int temp = (int) (Math.random() * 255.0);
			alarmStateVal[index] = (byte) temp;
		}

		return alarmStateVal;
	}

	public static byte[] createAlarmInfoBytesForTest(int alarmInfoByteCount, int numAlarms) {
		// alarmInfoByteCount must be at least 2. numAlarms keeps only its low 8 bits, e.g. 300
		// becomes 44.
		byte[] alarmInfoVal = new byte[alarmInfoByteCount];

		alarmInfoVal[0] = 0;
		alarmInfoVal[1] = (byte) numAlarms;
		for (int index = 2; index <= alarmInfoByteCount - 1; index++) {
			int temp = (int) (Math.random() * 255.0);
			alarmInfoVal[index] = (byte) temp;
		}

		return alarmInfoVal;
	}

	public static byte[] createAlarmValueBytesForTest(int alarmValueByteCount,
			boolean batteryAlarmSet, boolean memoryAlarmSet,
			boolean sensorAlarmSet) {
		// alarmValueByteCount must be at least 3. Only one flag is encoded in byte 2: battery wins
		// over memory, and memory over sensor.
		byte[] alarmValues = new byte[alarmValueByteCount];

		alarmValues[0] = 0;
		alarmValues[1] = 0;

		if(batteryAlarmSet == true) {
			alarmValues[2] = (byte) 0x20;
		}
		else if(memoryAlarmSet == true) {
			alarmValues[2] = (byte) 0x40;
		}
		else if(sensorAlarmSet == true) {
			alarmValues[2] = (byte) 0x80;
		}
		else
			alarmValues[2] = (byte) 0x00;

		for (int index = 3; index <= alarmValueByteCount - 1; index++) {
			int temp = (int) (Math.random() * 255.0);
			alarmValues[index] = (byte) temp;
		}

		return alarmValues;
	}

}
