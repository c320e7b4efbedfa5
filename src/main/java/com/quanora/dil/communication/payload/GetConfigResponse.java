/*
 * Parses one part of a multi-part configuration reply: a response number, a more-forthcoming flag,
 * and then a protobuf MessageBlock. Unlike the alarm reply, a parse failure here is only logged,
 * and messageBlock stays null. An instance can also collect other parts through addConfigToList,
 * and mergeConfigResponses folds all of their blocks, in the order they were added, into a single
 * MessageBlock.
 */
package com.quanora.dil.communication.payload;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.payload.proto.HOBOPb;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetConfigResponse extends MessagePayload
{
  private int currentResponseNumber;
  private int moreResponsesForthComing;
  private HOBOPb.MessageBlock messageBlock;
  private Logger       logWriter         = Logger.getLogger( GetConfigResponse.class );
  /**
   * Holds the parts gathered through addConfigToList. Both constructors start it empty, and the
   * instance itself is not in the list unless it is added explicitly.
   */
  private ArrayList<GetConfigResponse> responseList;

  /**
   * This offset matches the first get() in the constructors, although those reads go by position
   * rather than by this constant.
   */
  public static final int RESPONSE_NUMBER_POS            = 0;

  public static final int MORE_FORTHCOMING_POS            = 1;

  /**
   * Passes the ids and payload to MessagePayload, then decodes the same payload using the same
   * layout as the raw-byte constructor.
   */
  public GetConfigResponse( byte sourceID, byte responseID, byte[] payload )
  {
    super( sourceID, responseID, payload );
    responseList = new ArrayList<GetConfigResponse>();

    ByteBuffer buffer    = ByteBuffer.wrap( payload );
    // get() returns a signed byte, so numbers from 128 to 255 are read as negative values.
    currentResponseNumber            = buffer.get();
    logWriter.info( "Response Number is: " + currentResponseNumber );
    moreResponsesForthComing = buffer.get();
    logWriter.info( "More Responses Forth Coming: " + moreResponsesForthComing );

    byte [] b = new byte [buffer.remaining()];
    buffer.get( b );

    extractMessageBlockFromPayLoadBytes( b );
  }

  /**
   * Only MessagePayload's no-argument constructor runs here, implicitly, so no source or response
   * id is set on this path.
   */
  public GetConfigResponse( byte[] rawBytes )
  {
    responseList = new ArrayList<GetConfigResponse>();
    ByteBuffer buffer    = ByteBuffer.wrap( rawBytes );
    currentResponseNumber            = buffer.get();
    logWriter.info( "Current Response Number is: " + currentResponseNumber );
    moreResponsesForthComing = buffer.get();
    logWriter.info( "More Responses Forth Coming: " + moreResponsesForthComing );

    // Only the bytes after the two header bytes are passed on; an input of exactly two bytes
    // yields an empty message.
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
      // No exception is thrown, so messageBlock stays null after a failed parse, and callers of
      // getMessageBlock must allow for null.
      logWriter.error( "Error parsing Proto message from byte array: " + ipbe.getMessage() );
      String hexString = ParserUtility.getFormattedHexStringForBytes( rawBytes, 20 );
      logWriter.error( hexString );
    }
  }


  public HOBOPb.MessageBlock getMessageBlock()
  {
    return messageBlock;
  }


  public int getCurrentResponseNumber()
  {
    return currentResponseNumber;
  }

  public void setCurrentResponseNumber( int responseNumber )
  {
    this.currentResponseNumber = responseNumber;
  }

  public int getMoreResponsesForthComing()
  {
    return moreResponsesForthComing;
  }

  public void setMoreResponsesForthComing( int moreResponsesForthComing )
  {
    this.moreResponsesForthComing = moreResponsesForthComing;
  }

  public int getNumberOfResponsesReceived()
  {
    // Counts only the parts added through addConfigToList.
    return responseList.size();
  }

  public void addConfigToList( GetConfigResponse response )
  {
    responseList.add( response );
  }

  public void printOutConfigList()
  {
    // Prints each part, then its block. If a part's block is null, calling toString on it throws
    // NullPointerException, and the catch absorbs that so the loop can continue.
    for( GetConfigResponse response : this.responseList )
    {
      System.out.println( "response is: " + response );
      try
      {
        System.out.println( response.getMessageBlock().toString() );
      }
      catch( Exception ex )
      {
        System.out.println( "Can't sit here" );
      }
    }
    // The merged block is built here, but the returned value is not used.
    mergeConfigResponses();
  }
  
  public HOBOPb.MessageBlock mergeConfigResponses()
  {
    logWriter.info( "Merging Config Responses" );
    // With an empty list, the loop does nothing and an empty MessageBlock is returned.
    HOBOPb.MessageBlock.Builder messageBlockBuilder       = HOBOPb.MessageBlock.newBuilder();
    for( GetConfigResponse response : this.responseList )
    {
      //Build up the message block by merging each response into it.

      try
      {
        // Protobuf mergeFrom overwrites singular fields that are set in later parts and appends
        // repeated fields. For example, two parts that each hold two entries of a repeated field
        // merge into four, so the order in which parts were added matters.
        messageBlockBuilder.mergeFrom( response.getMessageBlock() );
      }
      catch( Exception ex )
      {
        logWriter.error( "Error merging config responses: " + ex.getMessage() );
        // Any failure while merging a part ends the whole merge, and no partial block is returned.
        throw new PayloadParseException( "Error merging config responses: " + ex.getMessage(), ex );
      }
    }
    return( messageBlockBuilder.build() );
  }
}
