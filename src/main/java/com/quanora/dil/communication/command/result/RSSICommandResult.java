/*
 * Lists the outcomes of an RSSI command, with each constant pairing a numeric code with a
 * description. The codes are not contiguous, since 4 is unused: they run 0 to 3 and then 5 to 8.
 * No lookup from a code back to its constant is defined here.
 */
package com.quanora.dil.communication.command.result;

public enum RSSICommandResult
{
  SUCCESS ( 0, "Success" ),
  CGM_NOT_POWERED ( 1, "CGM not powered" ),
  CGM_UNRESPONSIVE ( 2, "CGM is unresponsive" ),
  CGM_COMMAND_ERROR (3, "Error sending command to CGM" ),
  RSSI_UNKNOWN ( 5, "RSSI is unknown" ),
  GENERAL_COMMAND_FAILURE ( 6, "General command failure" ),
  FW_DOES_NOT_SUPPORT_RSSI ( 7, "RSSI not supported for device firmware version" ),
  RSSI_NOT_SUPPORTED_ON_ETHERNET ( 8, "RSSI is not supported on ethernet devices" ),
  ;
  
  private int code;
  private String description;
  
  RSSICommandResult( int resultCode, String description )
  {
    code = resultCode;
    this.description = description;
  }
  
  public int getCode() { return code; }
  public String getDescription() { return description; }
}
