package com.quanora.dil.communication.services;

import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.command.OserCommand;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Static factories only. Every command is sent as OSER_CMD, and its payload's first byte is the
 * opcode.
 */
public class OSERCommandGenerator 
{
    // Configuration sub-command codes
    public static final int SUB_READ_SUPPORTED = 0x00;
	/**
	 * The sub-command codes are passed as iSubCommand to createConfigurationCommand, which sends
	 * them in byte 3 of the payload.
	 */
	public static final int SUB_READ_RESET = 0x01;
	public static final int SUB_EASYREAD_EEPROM = 0x02; 
    public static final int SUB_READ_CONFIGMEM = 0x03;
    public static final int SUB_FETCH_EEPROM = 0x04;
    public static final int SUB_READ_EEPROM = 0x05;
	public static final int SUB_ERASE_BLOCK = 0x06;
	public static final int SUB_WRITE_CONFIGMEM = 0x07;
	public static final int SUB_WRITE_EEPROM = 0x08;
	public static final int SUB_EXC_SWITCH = 0x0a;
	public static final int SUB_EXC_BIT = 0x0b;
    
	/**
	 * Construct the command buffer to calibrate the clock of the target device
	 * with the clock on the host idevice.
	 * @return The command buffer needed in order to recognize the device on the HI_Command characteristic.
	 */
	public static OserCommand createCalibrateRTCCommand()
	{
		byte byCmd[] = {0x55};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Construct the command to blink the attached MX0501 device's LEDs. The blink count is
	 * set to the maximum number of 255, which puts the MX0501's LEDs in 'locator-mode', which means that they will
	 * blink until the OSER_STOP command is sent. The LEDs will alternate between Red and Green when
	 * in this mode. This blink test should only be requested when the command terminal is set to the battery bay terminal,
	 * both LED's will flash when the command terminal is set to the dock terminal.
	 *
	 * @return the command needed to blink the LEDs on the MX0501.
	 */
	public static OserCommand createBlinkTestCommand()
	{
		// The cast is needed because 0xFF is 255, which lies outside Java's signed byte range.
		byte byCmd[] = {0x54, (byte)0xFF};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Retreives the error codes from the CCE.
	 * @return The command needed to retrieve error codes.
	 */
	public static OserCommand createOBUSErrorCommand()
	{
		byte byCmd[] = {0x53};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Gets the channel assignments of the attached sensor modules to the logger.
	 * @return The command needed to retrieve the channel assignments.
	 */
	public static OserCommand createAssignSensorsCommand()
	{
		byte byCmd[] = {0x52};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Gets the attached plug-in sensor module numbers (slot identifiers) to the logger.
	 * @return The command needed to retreive the data.
	 */
	public static OserCommand createAttachedSensorsCommand()
	{
		byte byCmd[] = {0x51};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Gets the header of the sensor on the given channel.
	 * @param channelNumber the channel of the sensor
	 * @return The command needed to retreive the data.
	 */
	public static OserCommand createGetSensorHeaderCommand(byte channelNumber)
	{
		byte byCmd[] = {0x50, channelNumber};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Launches logged sample data to allow it to be read.
	 * @return The command needed to launch the logger.
	 */
	public static OserCommand createLaunchCommand()
	{
			byte byCmd[] = {0x46, 0x00};
			return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Get the current clock of the logger.
	 * @return The command needed to get the logger's clock.
	 */
	public static OserCommand createGetClockCommandCommand()
	{
		byte byCmd[] = {0x4b};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Get the most recent Ubiox system status. 
	 * @return The command need to get th logger's system status.
	 */
	public static OserCommand createOSERGetSystemStatusCommand()
	{
		byte byCmd[] = {0x5b};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Gets the most recent Ubiox logger status. This should only be used in addition to checking the Ubiox
	 * system status using 'createGetSystemStatus'.
	 * @return The command needed to get to get the logger's status.
	 */
	public static OserCommand createOSERGetLoggerStatusCommand()
	{
		byte byCmd[] = {0x4f};   
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Terminates the current communication with the logger. 
	 * 
	 * @return The command needed to terminate.
	 */
	public static OserCommand createTerminateCommCommand()
	{
		byte byCmd[] = {0x49};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Set the logger to low power mode. (Must disconnect before setting).
	 * @return The command needed to put the logger into low power mode.
	 */
	public static OserCommand createLowPowerCommand()
	{
		byte byCmd[] = {0x48};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Stops the logger from recording samples.
	 * @return The command needed to stop the logger from recording samples.
	 */
	public static OserCommand createOSERStopCommand()
	{
		byte byCmd[] = {0x44};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Sets the current time in the MX0501-compatible logger. The time
	 * is set in the UTC timezone.
	 * @param time The desired date and time.
	 * @return The command needed to set the logger's clock.
	 */
	public static OserCommand createSetClockCommand(Calendar time)
	{
		// Convert MX time (UTC, seconds since 2000-01-01)
		byte byCmd[] = new byte[]{0x4c,0,0,0,0};
		
		// Working on a copy leaves the caller's Calendar and its time zone unchanged.
		Calendar myCal = Calendar.getInstance();
		myCal.setTime(time.getTime());
		TimeZone myTimeZone = TimeZone.getTimeZone("UTC");
		myCal.setTimeZone(myTimeZone);
		
		// The time zone set above does not change the instant, so this is UTC seconds since 1970.
		// Casting to int before the subtraction limits it to instants before 2038.
		int iTS = (int)(myCal.getTimeInMillis() / 1000);
		// 946684800 is the number of seconds from 1970-01-01 to 2000-01-01 UTC. For example,
		// 2000-01-01T00:00:10Z gives 946684810 - 946684800 = 10, which is sent as 00 00 00 0A.
		iTS = (int)(iTS - 946684800L);
		// The seconds are sent big-endian in bytes 1 to 4, most significant byte first.
		byCmd[1] = (byte)((iTS >> 24) & 0xff);
		byCmd[2] = (byte)((iTS >> 16) & 0xff);
		byCmd[3] = (byte)((iTS >> 8) & 0xff);
		byCmd[4] = (byte)(iTS & 0xff);
		
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));		
	}

	/**
	 * Stops the logger from recording samples.
	 * @return The command needtp idle/stop the logger.
	 */
	public static OserCommand createIdleCommand()
	{
		byte byCmd[] = {0x40};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Writes data to the logger eeprom/flash.
	 * @return The command needed to write data to the logger.
	 */
	public static OserCommand createWriteCommand(long lDataAddress, int iDataBytes, byte byData[])
	{
		// The 5 header bytes are the opcode, a 3-byte address and a 1-byte count. byData must hold
		// at least iDataBytes bytes, or the arraycopy below throws.
		byte byCmd[] = new byte[iDataBytes+5];
		byCmd[0] = 0x42;
		
		// Address
		byCmd[1] = (byte)(int)(lDataAddress >> 16);
		byCmd[2] = (byte)(int)((lDataAddress >> 8) & 0xFF);
		byCmd[3] = (byte)(int)(lDataAddress & 0xFF);
		
		// Number of bytes
		byCmd[4] = (byte)iDataBytes;
		
		// Data
		System.arraycopy(byData, 0, byCmd, 5, iDataBytes);
		
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));		
	}

	/**
	 * Configuration commands
	 */
	public static OserCommand createConfigurationCommand(int iSlot, int iSubCommand, int iChannelNum, byte[] byData)
	{
		// Byte 2 of every layout is a length. byData is read only by the write and excitation
		// branches, so it may be null for the others.
		byte byCmd[];
		
		// Sub-command fork here
		if (iSubCommand == SUB_READ_CONFIGMEM || iSubCommand == SUB_FETCH_EEPROM ||
				iSubCommand == SUB_ERASE_BLOCK)
		{
			byCmd = new byte[5];
			byCmd[0] = 0x5e; // Configuration identifier
			byCmd[1] = (byte)iSlot; // Slot/port
			byCmd[2] = (byte)2; // Length/size of command (the next 2 bytes)
			byCmd[3] = (byte)iSubCommand; // Sub-command 
			byCmd[4] = (byte)iChannelNum; // Channel
		}
		else if (iSubCommand == SUB_WRITE_CONFIGMEM)
		{
			// The data follows the 4 header bytes. For example, 3 data bytes give a length byte of
			// 4 and a 7-byte payload.
			byCmd = new byte[4+byData.length];
			byCmd[0] = 0x5e; // Configuration identifier
			byCmd[1] = (byte)iSlot; // Slot/port
			byCmd[2] = (byte)(1 + byData.length); // Command/length (1 + length of data)
			byCmd[3] = (byte)iSubCommand;
			System.arraycopy(byData, 0, byCmd, 4, byData.length);
		}
		else if (iSubCommand == SUB_WRITE_EEPROM)
		{
			// byData needs at least 4 bytes, and any beyond the fourth are ignored.
			byCmd = new byte[8];
			byCmd[0] = 0x5e; // Configuration identifier
			byCmd[1] = (byte)iSlot; // Slot/port
			byCmd[2] = (byte)6; // Command/length (2 + length of data)
			byCmd[3] = (byte)iSubCommand;
			byCmd[4] = byData[0];
			byCmd[5] = byData[1];
			byCmd[6] = byData[2];
			byCmd[7] = byData[3];
		}
		else if (iSubCommand == SUB_EXC_SWITCH || iSubCommand == SUB_EXC_BIT) // Excitation command
		{
			// byData needs at least one byte, and only byData[0] is sent.
			byCmd = new byte[5];
			byCmd[0] = 0x5e; // Configuration identifier
			byCmd[1] = (byte)iSlot; // Slot/port
			byCmd[2] = (byte)2; // Length/size of command (the next 2 bytes)
			byCmd[3] = (byte)iSubCommand;
			byCmd[4] = byData[0];
		}	
		else // All other commands
		{
			byCmd = new byte[4];
			byCmd[0] = 0x5e; // Configuration identifier
			byCmd[1] = (byte)iSlot; // Slot/port
			byCmd[2] = (byte)2; // Length/size of command (the next 2 bytes)
			byCmd[3] = (byte)iSubCommand;
		}
		
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));		
	}

	/**
	 * Reboots/Restarts the logger.
	 * @return The command needed to restart the logger.
	 */
	public static OserCommand createOSERRestartCommand()
	{
		byte byCmd[] = {0x58};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * This is a one-byte command with no parameters.
	 */
	public static OserCommand createWriteProtectionCommand()
	{
		
		byte byCmd[] = {0x4a};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));
	}

	/**
	 * Gets the most recent Ubiox logger status. This should only be used in addition to checking the Ubiox
	 * system status using 'createGetSystemStatus'.
	 * @return The command needed to get to get the logger's status.
	 */
	public static OserCommand createOSERGetStatusCommand()
	{
		// This sends the same single byte, 0x4f, as createOSERGetLoggerStatusCommand.
		byte byCmd[] = {0x4f};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));	 
	}
	
	/**
	 * The purpose of this command is to retrieve the datafile pointer.
	 * 
	 *  CMD_OSER_DATA_FILE_POINTER = 0x4D;
	 */
    public static OserCommand createOSERGetDatafilePointerCommand() 
    {
    	byte byCmd[] = {0x4D};
		return (new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd));	
    }
}
