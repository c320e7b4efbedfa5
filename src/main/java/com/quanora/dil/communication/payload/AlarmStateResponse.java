/*
 * Wraps an alarm state reply. It is either built directly from an already known list of tripped
 * alarms and their flag array, or decoded from response bytes whose first 32 bytes form a 256-bit
 * state map. Objects decoded from bytes start with a SUCCESS result.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.payload.util.AlarmUtilities;

public class AlarmStateResponse
{

  private BasicCommandResult result;
  private int[] trippedAlarmList;
  private boolean[] alarmIsSet;
  private byte[] responseBytes;
  private byte[] stateBits;

  // Creates an AlarmStateResponse directly from an alarm list
  public AlarmStateResponse( int[] trippedAlarmList, boolean[] alarmIsSet )
  {
    // On this path, result, responseBytes and stateBits are never assigned, so they stay null
    // until a setter is called.
    this.trippedAlarmList = trippedAlarmList;
    this.alarmIsSet = alarmIsSet;
  }

  public AlarmStateResponse( byte[] commandResponse )
  {
    responseBytes = commandResponse;
    alarmIsSet    = new boolean[256];
    stateBits     = new byte[32];

    // The response needs at least 32 bytes, or this copy throws IndexOutOfBoundsException.
    System.arraycopy( commandResponse, 0, stateBits, 0, 32 );
    // The full response array is passed here, not the stateBits copy. alarmIsSet is given as the
    // last argument, and the list returned by the call becomes trippedAlarmList.
    trippedAlarmList = AlarmUtilities.getListOfBitsSet( commandResponse, 2, null, alarmIsSet );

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

  public int[] getTrippedAlarmList()
  {
    return trippedAlarmList;
  }

  public void setTrippedAlarmList( int[] trippedAlarmList )
  {
    this.trippedAlarmList = trippedAlarmList;
  }

  public boolean[] getAlarmIsSet()
  {
    return alarmIsSet;
  }

  public void setAlarmIsSet( boolean[] alarmIsSet )
  {
    this.alarmIsSet = alarmIsSet;
  }

  public byte[] getResponseBytes()
  {
    return responseBytes;
  }

  public void setResponseBytes( byte[] responseBytes )
  {
    this.responseBytes = responseBytes;
  }

  public byte[] getStateBits()
  {
    return stateBits;
  }

  public void setStateBits( byte[] stateBits )
  {
    this.stateBits = stateBits;
  }
}
