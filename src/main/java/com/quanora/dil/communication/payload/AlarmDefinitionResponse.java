/*
 * Holds a command result together with the alarm definition bytes. The constructor stores the
 * given array reference under its new name, without copying or parsing it, and setters allow both
 * fields to be replaced afterwards.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.command.result.BasicCommandResult;

public class AlarmDefinitionResponse
{
  private BasicCommandResult result;
  private byte[] alarmDefinition;

  public AlarmDefinitionResponse( BasicCommandResult result, byte[] stickyBits )
  {
    this.result      = result;
    alarmDefinition = stickyBits;
  }

  public BasicCommandResult getResult()
  {
    return result;
  }

  public void setResult( BasicCommandResult result )
  {
    this.result = result;
  }

  public byte[] getAlarmDefinition()
  {
    return alarmDefinition;
  }

  public void setAlarmDefinition( byte[] alarmDefinition )
  {
    this.alarmDefinition = alarmDefinition;
  }
}
