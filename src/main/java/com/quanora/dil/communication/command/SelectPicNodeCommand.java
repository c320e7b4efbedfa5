package com.quanora.dil.communication.command;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Select pic command - takes a 4 byte page number and the name of the module to select.
 * The module name is sent as a null terminated string after the page number.
 */

public class SelectPicNodeCommand extends HoboTalkCommand{

	private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SELECT_PIC_NODE;
	
	private byte pageNumberHi;
	
	private byte pageNumberLo;
	
	private byte pageNumberMid1;
	
	private byte pageNumberMid2;
	
	private byte[] byteAddress = new byte[4];
		
	private byte[] stringNameBytes;
	
	
	
	/**
	 * The page number bytes are given most significant first, and are sent in that order.
	 */
	public SelectPicNodeCommand(byte pageNumberHi,byte pageNumberMid1,byte pageNumberMid2, byte pageNumberLo,  String moduleName) 
	{
		
		super(commandDef);
		this.pageNumberHi = pageNumberHi;
	
		this.pageNumberLo = pageNumberLo;

		this.pageNumberMid1 = pageNumberMid1;

		
		this.pageNumberMid2 = pageNumberMid2;		

		//put the 4 page number bytes together to form an array of size 4
		this.byteAddress[0] = this.pageNumberHi;

		this.byteAddress[1] = this.pageNumberMid1;
		
		this.byteAddress[2] = this.pageNumberMid2;
		
		this.byteAddress[3] = this.pageNumberLo;
		
		
       // A null moduleName throws NullPointerException here.
       byte[]tmpByteArray = moduleName.getBytes(); //Get the string instance byte array

       System.out.println(Arrays.toString(tmpByteArray));
       
       // The copy is one byte longer to hold the terminator. Arrays.copyOf already fills that slot
       // with zero.
       this.stringNameBytes= Arrays.copyOf(tmpByteArray,tmpByteArray.length+1); //create a new Byte array with new length
        
       System.out.println(Arrays.toString(stringNameBytes));
        
       this.stringNameBytes[tmpByteArray.length]=0x0; //Put zero as the last element (null terminated)
       
       System.out.println(Arrays.toString(stringNameBytes));

	}
	
	@Override
	public byte[] getCommandPayload() {
		
		 // The payload is 4 page bytes, then the name and its terminator. Name "AB" gives 4 + 2 +
		 // 1 = 7 bytes; an empty name gives 5.
		 ByteBuffer xmitBuffer  = ByteBuffer.allocate(this.byteAddress.length+stringNameBytes.length);
		 xmitBuffer .put(byteAddress);
		 xmitBuffer.put(stringNameBytes); //append the module name bytes
		 
		
		 return xmitBuffer.array();
	}

	@Override
	public byte getExpectedResponse() {
		return commandDef.getResponseId();
		
	}
	
	
	

}
