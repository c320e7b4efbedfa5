/*
 * Decodes an alarm value reply. Byte 1 holds system alarm flags, and bytes 2 to 31 hold fifteen
 * big-endian 16-bit raw values, one for each slot from 1 to 15. Each value is stored at its slot's
 * index in a 16-entry array. The battery, memory and sensor checks each test a single bit of the
 * flags byte.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.command.result.BasicCommandResult;

import org.apache.log4j.Logger;

public class AlarmValueResponse
{
  private BasicCommandResult result;
  private int[] rawAlarmValues;
  private byte systemAlarmFlags;
  private byte[] responseBytes;

  public AlarmValueResponse( byte[] commandResponse, Logger log )
  {
    // The array has 16 entries so that slot numbers can index it directly; entry 0 is never
    // written and stays 0.
    rawAlarmValues     = new int[16];
    responseBytes      = commandResponse;
    systemAlarmFlags  = commandResponse[1];

    // Each slot's raw value is a big-endian 16-bit value starting at byte ( slot * 2 ).
    for ( int iSlotNumber = 1; iSlotNumber <= 15; iSlotNumber++ )
    {
      // Slot 1 reads bytes 2 and 3, and slot 15 reads bytes 30 and 31, so the input must hold at
      // least 32 bytes.
      int iPacketIndex = ( iSlotNumber * 2 );

      // Masking each byte with 0xFF removes sign extension. For example, the bytes 0x01 and 0x2C
      // give 1 * 256 + 44 = 300, which keeps every result in the range 0 to 65535.
      rawAlarmValues[ iSlotNumber ] = ( ( ( short ) commandResponse[ iPacketIndex ]
                                          & 0xFF ) * 256 )
                                      + ( ( ( short ) commandResponse[ iPacketIndex + 1 ]
                                            & 0xFF ) );

     // Logging is optional, and passing a null logger simply skips it.
     if ( log != null )
      {
        log.info( "Raw value for slot " + iSlotNumber + ": "
                  + rawAlarmValues[ iSlotNumber ] );
     }
    }    // for

    result = BasicCommandResult.SUCCESS;
  }

  public BasicCommandResult getResult()
  {
    return result;
  }

  public boolean isBatteryAlarm()
  {
    // Tests bit 5 of the flags byte, using mask 0x20.
    return ((systemAlarmFlags & 32) != 0);
  }

  public boolean isMemoryAlarm()
  {
    // Tests bit 6 of the flags byte, using mask 0x40.
    return ((systemAlarmFlags & 64) != 0);
  }

  public boolean isSensorAlarm()
  {
    // Tests bit 7, using mask 0x80. This works on the signed byte because the mask keeps only that
    // one bit after the byte is widened to int.
    return ((systemAlarmFlags & 128) != 0);
  }

  public void setResult( BasicCommandResult result )
  {
    this.result = result;
  }

  public int[] getRawAlarmValues()
  {
    return rawAlarmValues;
  }

  public void setRawAlarmValues( int[] rawAlarmValues )
  {
    this.rawAlarmValues = rawAlarmValues;
  }

  public byte getSystemAlarmFlags()
  {
    return systemAlarmFlags;
  }

  public void setSystemAlarmFlags( byte systemAlarmFlags )
  {
    this.systemAlarmFlags = systemAlarmFlags;
  }

  public byte[] getResponseBytes()
  {
    return responseBytes;
  }

  public void setResponseBytes( byte[] responseBytes )
  {
    this.responseBytes = responseBytes;
  }

}
