/*
 * Four fixed results, each pairing a numeric code with a text; toString joins them as code, colon,
 * description, so ILLEGAL_ARGUMENT prints as "3: Illegal argument".
 */
package com.quanora.dil.communication.command.result;

public enum BasicCommandResult
{
  SUCCESS ( 0, "SUCCESS" ),
  FAILURE ( 1, "FAILURE" ),
  GENERAL_ERROR ( 2, "A general error occurred, check log for details" ),
  ILLEGAL_ARGUMENT ( 3, "Illegal argument" ),
  ;

  private int code;
  private String description;

  BasicCommandResult( int commandCode, String description )
  {
    code = commandCode;
    this.description = description;
  }

  public int getCode() { return code; }
  public String getDescription() { return description; }

  @Override
  public String toString()
  {
    return code + ": " + description;
  }
}
