/*
 * Parses one reply in a possibly multi-part alarm transfer. Byte 0 is the response number, byte 1
 * is the more-responses flag, and the remaining bytes are a protobuf MessageBlock parsed with
 * MessagePayload's extension registry. Parse errors are logged with a hex dump and rethrown as
 * PayloadParseException, so the constructor either yields a parsed block or throws.
 */
package com.quanora.dil.communication.payload;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.payload.proto.HOBOPb;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class GetAlarmsResponse
{
  private int responseNumber;
  private int moreResponsesForthComing;
  private HOBOPb.MessageBlock messageBlock;
  private Logger logWriter                  = Logger.getLogger( GetAlarmsResponse.class );

  public GetAlarmsResponse( byte[] rawBytes )
  {
    ByteBuffer buffer    = ByteBuffer.wrap( rawBytes );
    // get() returns a signed byte, so header values from 128 to 255 arrive as negative numbers.
    responseNumber            = buffer.get();
    logWriter.debug( "Response Number is: " + responseNumber );
    moreResponsesForthComing = buffer.get();
    logWriter.debug( "More Responses Forth Coming: " + moreResponsesForthComing );

    // Only the bytes after the two-byte header are copied. With exactly two input bytes, the block
    // is parsed from an empty array, which protobuf reads as an empty message.
    byte [] b = new byte [buffer.remaining()];
    buffer.get( b );

    extractMessageBlockFromPayLoadBytes( b );
  }

  private void extractMessageBlockFromPayLoadBytes( byte[] rawBytes )
  {
    try
    {
      ExtensionRegistry registry = MessagePayload.initPbExtensions();
      messageBlock = HOBOPb.MessageBlock.parseFrom( rawBytes, registry );
    }
    catch ( InvalidProtocolBufferException ipbe )
    {
      logWriter.error( "Error parsing Proto message from byte array: " + ipbe.getMessage() );
      String hexString = ParserUtility.getFormattedHexStringForBytes( rawBytes, 20 );
      logWriter.error( hexString );
      // The cause is kept on the exception, so callers can still reach the original protobuf
      // error.
      throw new PayloadParseException( "Error parsing Proto message from byte array: " + ipbe.getMessage(), ipbe );
    }
  }


  public HOBOPb.MessageBlock getMessageBlock()
  {
    return messageBlock;
  }


  public int getResponseNumber()
  {
    return responseNumber;
  }

  public int getMoreResponsesForthComing()
  {
    return moreResponsesForthComing;
  }

}
