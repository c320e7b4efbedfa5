/*
 * Parses a close-session reply made of one status byte followed by a close time given in seconds
 * since 2000. DateUtil converts those seconds into a Date, and toString reports the raw bytes in
 * hex alongside the decoded fields. The no-argument constructor leaves every field at its default
 * value.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.DateUtil;
import com.quanora.dil.communication.codec.parser.ParserUtility;

import java.nio.ByteBuffer;
import java.util.Date;

public class CloseSessionResponse
{
  private byte[] rawResponseBytes;
  
  private byte responseStatus;
  private long sessionCloseTimeSecsSince2000;
  private Date sessionCloseDate;
  
  public CloseSessionResponse( byte[] rawResponseBytes )
  {
    this.rawResponseBytes = rawResponseBytes;
    
    // The buffer wraps the array without copying it and reads from index 0 onward, so the status
    // byte is read first and the time is read immediately after it.
    ByteBuffer buffer = ByteBuffer.wrap( rawResponseBytes );

    responseStatus           = buffer.get();
    // The value is kept in a long, so a count above Integer.MAX_VALUE is stored without
    // truncation.
    sessionCloseTimeSecsSince2000 = BufferUtil.getUnsignedInt( buffer );
    sessionCloseDate         = DateUtil.getDateForSecondsSince2000( sessionCloseTimeSecsSince2000 );
  }
  
  // Creates an empty Close Session Response object with no fields set.
  public CloseSessionResponse(){};
  
  /**
   * Returns the value exactly as read, before any conversion to a Date.
   */
  public long getSessionCloseTimeAsSecondsSince2000() { return sessionCloseTimeSecsSince2000; }
  public Date getSessionCloseDate()       { return sessionCloseDate; }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder( "CloseSessionResponse{\n" );
    
    String bytesAsHexString = ParserUtility.getFormattedHexStringForBytes( rawResponseBytes, 6 );
    sb.append( "  Response bytes: " ).append( bytesAsHexString );
    // The status byte is shown in hex rather than as a signed decimal number.
    sb.append( "  Response status: " ).append( ParserUtility.getHexFromByte( responseStatus ) ).append( "\n" );
    sb.append( "  Session close time (seconds since 2000): " ).append( sessionCloseTimeSecsSince2000 ).append( "\n" );
    sb.append( "  Session close date: " ).append( sessionCloseDate ).append( "\n" );

    sb.append( "}" );
    return sb.toString();
  }
}
