/*
 * Builds the 18-byte alarm table for one sensor from a map of named settings and sends it as the
 * payload of the new-alarm configuration command. The constructor encodes the map once through
 * makeAlarmArrayTable, and both getCommandPayload and getBytes read that stored array. The static
 * logAlarmTable reverses the encoding for debug output, using logByteArrayAsHex for the raw dump
 * and actionCodeString to spell out the action bit masks.
 */
package com.quanora.dil.communication.command;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigureSensorAlarmsCommand extends HoboTalkCommand {

	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.CONFIGURE_NEW_ALARM;

	/**
	 * Encoded alarm table, filled once in the constructor and never changed afterwards.
	 */
	private byte[] sensorAlarms;

	/**
	 * Matches the size of the array that makeAlarmArrayTable allocates.
	 */
	public static final int PAYLOAD_LENGTH = 18;

	public ConfigureSensorAlarmsCommand(Map sensorAlarmsSettings)
	{
		super(commandDef);

		sensorAlarms = createCommandBytes(sensorAlarmsSettings);
	}

	private byte[] createCommandBytes(Map sensorAlarmsSettings)
	{
		byte[] systemAlarmBytes = makeAlarmArrayTable(sensorAlarmsSettings);

		return systemAlarmBytes;
	}

	public byte[] getCommandPayload()
	{
		// Copies the table into a fresh buffer of the same length, so the caller gets a new array.
		// getBytes, by contrast, returns the stored array itself.
		ByteBuffer buffer = ByteBuffer.allocate(sensorAlarms.length);
		for (byte b : sensorAlarms) {
			buffer.put(b);
		}
		return buffer.array();
	}

	public byte getExpectedResponse()
	{
		return commandDef.getResponseId();
	}

	public byte[] getBytes()
	 {
		return sensorAlarms;
	 }

	 private static byte[] makeAlarmArrayTable(Map mapAlarmTable)
	 {

		 // Every map key read below must be present with the exact boxed type cast to. A missing
		 // key fails with a NullPointerException on unboxing, and a wrong type fails with a
		 // ClassCastException. Multi-byte fields are written high byte first.
		 byte[] arrayAlarmTable = new byte[18];

		 // Slot number
		 arrayAlarmTable[0] = ((Integer) mapAlarmTable.get("Slot number")).byteValue();

		 // Low limit - this will never exceed an unsigned short, it can be negative, though.
		 // Takes up 2 bytes in send-array.
		 short lowLimit = (Short) mapAlarmTable.get("Low limit");
		 // A low limit of -5 is 0xFFFB, so bytes 1 and 2 become FF and FB.
		 arrayAlarmTable[1] = (byte)((lowLimit >> 8)&0xFF);
		 arrayAlarmTable[2] = (byte)(lowLimit&0xFF);

		 // High limit - this will never exceed an unsigned short, it can be negative, though.
		 // Takes up 2 bytes in send-array.
		 short highLimit = ((Short) mapAlarmTable.get("High limit"));
		 arrayAlarmTable[3] = (byte)((highLimit>>8)&0xFF);
		 arrayAlarmTable[4] = (byte)(highLimit&0xFF);

		 //Serial number of sensor
		 // Takes up 4 bytes in send-array.
		 long sn = (Long) mapAlarmTable.get("Serial number");
		 // Only the low 32 bits of the long are kept, so 0x12345678 is stored as 12 34 56 78 in
		 // bytes 5 to 8.
		 arrayAlarmTable[5] = (byte)((sn >> 24) & 0xFF);
		 arrayAlarmTable[6] = (byte)((sn >> 16) & 0xFF);
		 arrayAlarmTable[7] = (byte)((sn >>  8) & 0xFF);
		 arrayAlarmTable[8] = (byte)((sn >>  0) & 0xFF);

		 //Sensor type
		 arrayAlarmTable[9] = ((Integer) mapAlarmTable.get("Sensor type")).byteValue();

		 //Enabled flag (nonzero means enabled)
		 arrayAlarmTable[10] = ((Integer) mapAlarmTable.get("Alarm enabled flag")).byteValue();

		 //Check type
		 arrayAlarmTable[11] = ((Integer) mapAlarmTable.get("Check type")).byteValue();

		 //Set action, 2 bytes wide
		 short alarmSetCode = (Short) mapAlarmTable.get("Alarm set action code");
		 arrayAlarmTable[12] = (byte)((alarmSetCode>>8)&0xFF);
		 arrayAlarmTable[13] = (byte)(alarmSetCode&0xFF);

		 //Clear action, 2 bytes wide
		 short alarmClearCode = (Short) mapAlarmTable.get("Alarm clear action code");
		 arrayAlarmTable[14] = (byte)((alarmClearCode>>8)&0xFF);
		 arrayAlarmTable[15] = (byte)(alarmClearCode&0xFF);

		 //Hysteresis count
		 arrayAlarmTable[16] = ((Integer) mapAlarmTable.get("Hysteresis count")).byteValue();

		 //Flag number
		 arrayAlarmTable[17] = ((Integer) mapAlarmTable.get("Flag number")).byteValue();

		 return arrayAlarmTable;

	 }

	/**
	 * Tables shorter than 18 bytes are silently skipped so the fixed indexes below stay in range.
	 * The hex dump is written at info level and the decoded fields at debug level.
	 */
	public static void logAlarmTable(byte[] arrayAlarmTable, Logger logWriter)
	{

		if(arrayAlarmTable.length<18)
			return;

		logWriter.debug("Alarm table in hex:");
		logWriter.info(logByteArrayAsHex(arrayAlarmTable,0,arrayAlarmTable.length,16,true));

		int slotNumber = arrayAlarmTable[0] & 0xFF;
		// The cast back to short restores the sign. FF FB gives 65531, which becomes -5, the
		// inverse of the encoding above.
		int lowLimit = (short) ((arrayAlarmTable[1] & 0xFF) * 256  + (arrayAlarmTable[2] & 0xFF));
		int highLimit = (short) ((arrayAlarmTable[3] & 0xFF) * 256  + (arrayAlarmTable[4] & 0xFF));
		// The serial number is rebuilt as an unsigned 32-bit value in a long, so a leading byte of
		// 0xFF stays positive.
		long sn = (arrayAlarmTable[5] & 0xFF) * 16777216L  + (arrayAlarmTable[6] & 0xFF) * 65536L + (arrayAlarmTable[7] & 0xFF) * 256L  + (arrayAlarmTable[8] & 0xFF);
		int sensorType = arrayAlarmTable[9] & 0xFF;
		int alarmEnabled = arrayAlarmTable[10] & 0xFF;
		int checkType = arrayAlarmTable[11] & 0xFF;
		// Action codes are read as unsigned 0 to 65535 and are not sign-restored, unlike the
		// limits.
		int alarmSetCode = (arrayAlarmTable[12] & 0xFF) * 256  + (arrayAlarmTable[13] & 0xFF);
		int alarmClearCode = (arrayAlarmTable[14] & 0xFF) * 256  + (arrayAlarmTable[15] & 0xFF);
		int hysteresisCount = arrayAlarmTable[16] & 0xFF;
		int flagNumber = arrayAlarmTable[17] & 0xFF;

		logWriter.debug("Alarm table values: ");
		logWriter.debug("Sensor serial number: " + sn + ", Slot number: " + slotNumber + ", Enabled? " + (alarmEnabled==0 ? "false" : "true"));
		logWriter.debug("Low limit: " + lowLimit + ", High limit: " + highLimit + ", Hysteresis count: " + hysteresisCount);
		switch(checkType)
		{
			case 1 : logWriter.debug("Alarm if greater than upper bound");
			break;
			case 2 : logWriter.debug("Alarm if less than lower bound");
			break;
			case 3 : logWriter.debug("Alarm if outside range of lower and upper bounds");
			break;
			case 4 : logWriter.debug("Check flag to alarm");
			break;
			default : logWriter.debug("Unknown check-type code: " + checkType);
		}

		logWriter.debug("Set actions: "+actionCodeString(alarmSetCode));
		logWriter.debug("Clear actions: "+actionCodeString(alarmClearCode));

	}

	/**
	 * Prints each byte as two upper-case hex digits followed by a space. When addNewLines is set,
	 * a newline starts every iWrap bytes, so with 18 bytes and a wrap of 16 the output is a
	 * leading newline, 16 bytes, a newline, then 2 bytes. A bad range or a wrap of 0 throws inside
	 * the try, and whatever was built so far is returned.
	 */
	private static String logByteArrayAsHex(byte[] byData,int iStart,int iLen,int iWrap,boolean addNewLines){

		String result="";

		try{
			int iEnd=iStart+iLen;

			for(int iRel=0;iRel+iStart<iEnd;iRel++){
				if(iRel%iWrap==0 && addNewLines) result+="\n";
				String temp=Integer.toHexString(byData[iRel+iStart]&0xFF).toUpperCase();
				if(temp.length()>1){
					result+=temp+" ";
				}else{
					result+="0"+temp+" ";
				}
			}

		}catch(Exception e){
			// return what was built so far
		}

		if(addNewLines) result+="\n";

		return result;
	}

	/**
	 * Lists the name of each set bit, from bit 0 to bit 9, in that order. For example, 34 (bits 2
	 * and 32) gives "Close relay, Contact host".
	 */
	private static String actionCodeString(int actionCode)
	{

		String actionString = "";

		if((actionCode & 1)!=0)
			actionString += "Text message, ";
		if((actionCode & 2)!=0)
			actionString += "Close relay, ";
		if((actionCode & 4)!=0)
			actionString += "Open relay, ";
		if((actionCode & 8)!=0)
			actionString += "Toggle relay, ";
		if((actionCode & 16)!=0)
			actionString += "Pulse relay, ";
		if((actionCode & 32)!=0)
			actionString += "Contact host, ";
		if((actionCode & 64)!=0)
			actionString += "Set flag, ";
		if((actionCode & 128)!=0)
			actionString += "Clear flag, ";
		if((actionCode & 256)!=0)
			actionString += "Activate relay, ";
		if((actionCode & 512)!=0)
			actionString += "Deactivate relay, ";

		// Removes the trailing ", " left after the last name. A code with none of bits 0 to 9 set
		// returns an empty string.
		if(actionString.length() > 2)
			actionString = actionString.substring(0,actionString.length() - 2);

		return actionString;

	}

}
