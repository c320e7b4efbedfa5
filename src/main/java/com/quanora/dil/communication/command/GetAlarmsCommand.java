/*
 * Builds a protobuf message block with one command that requests alarm configurations, either by
 * alarm id or all of them. The request fields are stored at construction and serialized on each
 * call to getCommandPayload.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.List;

public class GetAlarmsCommand extends HoboTalkCommand {

	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.GET_ALARMS;

	private List<Integer> uidList;
	private boolean getAll;
	
	public GetAlarmsCommand(boolean getAll, List<Integer> uidList)
	{
		super(commandDef);	
		
		this.uidList = uidList;
		this.getAll = getAll;
	}	
	
	public byte[] getCommandPayload()
	{
		HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();			
		
		CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();
		CommandPb.GetAlarmConfigCmd.Builder getAlarms = CommandPb.GetAlarmConfigCmd.newBuilder();
		
		
		// Ids are added only when a list was given. getAll is always written, so false is sent
		// explicitly rather than left unset.
		if (uidList != null) {
			getAlarms.addAllAlarmId(uidList);
		}
		
		getAlarms.setGetAll(getAll);
		
		GPBCommand.setType(CommandPb.Command.CommandType.GET_ALARM_CONFIG)
			.setExtension(CommandPb.GetAlarmConfigCmd.getAlarmConfig, getAlarms.build());
	    messageBlock.addCommand(GPBCommand.build());

		// Builds the block once for printing to standard output, then again for serialization.
		System.out.println("Message Block to string in Get Alarms: " + messageBlock.build().toString());
		return messageBlock.build().toByteArray();		
		
	}

}
