/*
 * Builds a protobuf message block with one command that requests the header of a single sensor,
 * identified by the uid given to the constructor.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

public class GetSensorHeaderCommand extends HoboTalkCommand {

	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.GET_SENSOR_HEADER;

	private int uid;
	
	public GetSensorHeaderCommand(int uid)
	{
		super(commandDef);	
		
		this.uid = uid;
	}	
	
	public byte[] getCommandPayload()
	{
		HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();			
		
		CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();
		CommandPb.GetSensorHeaderCmd.Builder getSensorHeader = CommandPb.GetSensorHeaderCmd.newBuilder();			
		
		// Exactly one uid is sent, and there is no get-all option for this command.
		getSensorHeader.setUid(uid);

		GPBCommand.setType(CommandPb.Command.CommandType.GET_SENSOR_HEADER)
			.setExtension(CommandPb.GetSensorHeaderCmd.getSensorHeader, getSensorHeader.build());
	    messageBlock.addCommand(GPBCommand.build());

		// Prints the block to standard output before building it again for the returned bytes.
		System.out.println("Message Block to string in Get Sensor Header: " + messageBlock.build().toString());
		return messageBlock.build().toByteArray();				
		
	}

}
