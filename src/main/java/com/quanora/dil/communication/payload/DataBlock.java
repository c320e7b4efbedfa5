/*
 * Splits a response payload into a leading address, whose byte width the caller supplies, and the
 * data bytes that follow it. Ordering, equality and hashing all use only the address. As a result,
 * two blocks with the same address but different data compare as equal, and a TreeSet or HashSet
 * would keep only one of them.
 */
package com.quanora.dil.communication.payload;

import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.util.Converter;

import java.nio.ByteBuffer;

public class DataBlock implements Comparable<DataBlock>
{

  private int address;
  private byte[] data;

  public DataBlock( MessagePayload responsePayload, int addressBytesSize )
  {
    ByteBuffer buffer = ByteBuffer.wrap( responsePayload.getPayloadBytes() );

    byte[] addressBytes = new byte[addressBytesSize];
    // If addressBytesSize is larger than the payload, this call throws BufferUnderflowException.
    buffer.get( addressBytes );
    address = Converter.convertToInteger( addressBytes, 0, addressBytes.length );

    // limit() equals the full payload length because the buffer wraps the whole array. For
    // example, a 10-byte payload with 4 address bytes leaves 6 data bytes.
    data = new byte[buffer.limit() - addressBytes.length];
    buffer.get( data );
  }

  public int getAddress()
  {
    return address;
  }

  public byte[] getData()
  {
    return data;
  }

  @Override
  public int compareTo( DataBlock that )
  {
    // Addresses are compared directly rather than subtracted, which avoids the int overflow that
    // subtracting them could cause.
    if ( this.address == that.address )
    {
      return 0;
    }
    else if ( this.address < that.address )
    {
      return -1;
    }
    return 1;
  }

  @Override
  public boolean equals( Object that )
  {
    if ( ! ( that instanceof DataBlock ) )
    {
      return false;
    }
    return this.compareTo( (DataBlock) that ) == 0;
  }

  @Override
  public int hashCode()
  {
    int hash = 3;

    // The hash depends only on the address, which keeps it consistent with equals.
    hash = 53 * hash + this.address;

    return hash;
  }


}
