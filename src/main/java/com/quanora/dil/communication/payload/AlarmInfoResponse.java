/*
 * Decodes an alarm info reply. Byte 0 is the number of configured alarms, and bytes 1 to 32 form a
 * 256-bit map of alarms that have changed. That map is passed to AlarmUtilities.getListOfBitsSet
 * together with alarmHasChanged, and the list it returns becomes changedAlarmList. Every object
 * built from bytes starts with a SUCCESS result.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.payload.util.AlarmUtilities;

public class AlarmInfoResponse
{
  private BasicCommandResult result;
  private int numAlarmsConfigured;
  private int[] changedAlarmList;
  private boolean alarmHasChanged[];
  private byte[] responseBytes;
  private byte[] stickyBits;

  public AlarmInfoResponse( byte[] commandResponse )
  {
    responseBytes      = commandResponse;
    // Masking with 0xFF reads the count as unsigned, so the byte 0xC8 gives 200 rather than -56.
    numAlarmsConfigured = commandResponse[0] & 0xFF;
    // There is one flag for each bit of the 32-byte map, because 32 bytes times 8 bits gives 256.
    alarmHasChanged    = new boolean[256];
    stickyBits         = new byte[32];

    // Extract the list of alarms which have changed from the response bytes.
    System.arraycopy(commandResponse, 1, stickyBits, 0, 32);
    // The response must hold at least 33 bytes, or the arraycopy above throws
    // IndexOutOfBoundsException before this line is reached.
    changedAlarmList = AlarmUtilities.getListOfBitsSet(stickyBits, 1, alarmHasChanged, null);

    result = BasicCommandResult.SUCCESS;
  }

  public BasicCommandResult getResult()
  {
    return result;
  }

  public void setResult( BasicCommandResult result )
  {
    this.result = result;
  }

  public int[] getChangedAlarmList()
  {
    return changedAlarmList;
  }

  public void setChangedAlarmList( int[] changedAlarmList )
  {
    this.changedAlarmList = changedAlarmList;
  }

  public boolean[] getAlarmHasChanged()
  {
    return alarmHasChanged;
  }

  public void setAlarmHasChanged( boolean[] alarmHasChanged )
  {
    this.alarmHasChanged = alarmHasChanged;
  }

  public int getNumAlarmsConfigured()
  {
    return numAlarmsConfigured;
  }

  public void setNumAlarmsConfigured( int numAlarmsConfigured )
  {
    this.numAlarmsConfigured = numAlarmsConfigured;
  }

  public byte[] getResponseBytes()
  {
    return responseBytes;
  }

  public void setResponseBytes( byte[] responseBytes )
  {
    this.responseBytes = responseBytes;
  }

  public byte[] getStickyBits()
  {
    return stickyBits;
  }

  public void setStickyBits( byte[] stickyBits )
  {
    this.stickyBits = stickyBits;
  }
}
