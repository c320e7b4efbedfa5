package com.quanora.dil.communication.command.result;

/**
 * This class represents the result of an attempt to send a command to a device.
 * Depending on the command, the actual result may be one of several enums, each
 * representing a set of possible results for that command.  Therefore, this
 * class is a container for the actual result enums.  One of each kind of command
 * result enum is defined, but only one of them will actually be utilized, depending
 * on the type of result being returned.  Given that set the the result type is
 * determined.  Accessors are provided to get the enum's description and code values.
 */

public class CommandResult
{
  /**
   * resultType holds one of these three values and selects which result field below is populated;
   * the other two stay null.
   */
  public static final int COMMAND_RESULT_BASIC = 0;
  public static final int COMMAND_RESULT_OPEN_SYSTEM = 1;
  public static final int COMMAND_RESULT_RSSI = 2;
  
  private int resultType;
  private BasicCommandResult basicCommandResult;
  private OpenSystemCommandResult openSystemResult;
  private RSSICommandResult rssiResult;
  
  /**
   * Leaves every result field null, so getCode and getDescription on such an instance would
   * dereference null.
   */
  private CommandResult()
  {
    resultType = COMMAND_RESULT_BASIC;
  }
  
  /**
   * Each public constructor sets exactly one result field and the matching type. A null argument
   * surfaces later as a NullPointerException in getCode or getDescription.
   */
  public CommandResult(BasicCommandResult result)
  {
    basicCommandResult = result;
    resultType = COMMAND_RESULT_BASIC;
  }
  
  public CommandResult(OpenSystemCommandResult result)
  {
    openSystemResult = result;
    resultType = COMMAND_RESULT_OPEN_SYSTEM;
  }
  
  public CommandResult(RSSICommandResult result)
  {
    rssiResult = result;
    resultType = COMMAND_RESULT_RSSI;
  }
  
  /**
   * Returns the wrapped enum's code. -1 comes back only for an unrecognised resultType, which the
   * public constructors never set.
   */
  public int getCode()
  {
    int result = -1;
    
    switch ( resultType )
    {
      case COMMAND_RESULT_BASIC:
        result = basicCommandResult.getCode();
        break;
        
      case COMMAND_RESULT_OPEN_SYSTEM:
        result = openSystemResult.getCode();
        break;
        
      case COMMAND_RESULT_RSSI:
        result = rssiResult.getCode();
        break;
        
      default:
        System.out.println( "Error occurred.  No known command result type.");
        break;
    }
    
    return result;
  }
  
  /**
   * Same dispatch as getCode; an unrecognised type yields an empty string.
   */
  public String getDescription()
  {
    String result = "";
    
    switch ( resultType )
    {
      case COMMAND_RESULT_BASIC:
        result = basicCommandResult.getDescription();
        break;
        
      case COMMAND_RESULT_OPEN_SYSTEM:
        result = openSystemResult.getDescription();
        break;
        
      case COMMAND_RESULT_RSSI:
        result = rssiResult.getDescription();
        break;
        
      default:
        System.out.println( "Error occurred.  No known command result type.");
        break;
    }
    
    return result;
  }
}
