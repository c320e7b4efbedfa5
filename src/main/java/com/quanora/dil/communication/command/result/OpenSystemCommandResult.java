/*
 * Lists the outcomes of an open-system command, with each constant pairing a numeric code with a
 * readable description; findCode maps a received code back to its constant.
 */
package com.quanora.dil.communication.command.result;

public enum OpenSystemCommandResult
{
  SUCCESS ( 0, "SUCCESS" ),
  CGM_OFF_HOST_ACTIVE ( 1, "CGM OFF but a host session is active" ),
  CGM_UNRESPONSIVE ( 2, "CGM is unresponsive" ),
  NO_HOST_SESSION (3, "CGM ON but no host session" ),
  CGM_ON_WITH_ACTIVE_HOST_SESSION ( 4, "CGM ON with an active host session" ),
  GENERAL_ERROR ( 5, "A general error occurred, check log for details" ),
  ;
  
  /**
   * Maps a code to its constant through explicit cases rather than scanning values(). Any code
   * outside 0 to 5, such as 9, returns null, so callers must check for null.
   */
  public static OpenSystemCommandResult findCode( int c )
  {
    switch ( c )
    {
      case 0:
        return SUCCESS;
        
      case 1:
        return CGM_OFF_HOST_ACTIVE;
      
      case 2:
        return CGM_UNRESPONSIVE;
      
      case 3:
        return NO_HOST_SESSION;
      
      case 4:
        return CGM_ON_WITH_ACTIVE_HOST_SESSION;

      case 5:
        return GENERAL_ERROR;
        
      default:
        return null;
    }
  }
  
  private int code;
  private String description;
  
  OpenSystemCommandResult( int commandCode, String description )
  {
    code = commandCode;
    this.description = description;
  }
  
  public int getCode() { return code; }
  public String getDescription() { return description; }
  
  @Override
  public String toString()
  {
    // Prints the code and the description together; for example, CGM_UNRESPONSIVE prints as "2:
    // CGM is unresponsive".
    return code + ": " + description;
  }
}
