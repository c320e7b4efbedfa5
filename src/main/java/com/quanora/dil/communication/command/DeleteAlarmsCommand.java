/*
 * Builds a protobuf message block holding one command that asks for stored alarm configurations to
 * be deleted, either by alarm id or all at once. The ids and the delete-all flag are kept from the
 * constructor and encoded only when getCommandPayload is called.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.List;

public class DeleteAlarmsCommand extends HoboTalkCommand {

	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.DELETE_ALARMS;

	private List<Integer> uidList;
	private boolean deleteAll;
	
	public DeleteAlarmsCommand(boolean deleteAll, List<Integer> uidList)
	{
		super(commandDef);	
		
		this.uidList = uidList;
		this.deleteAll = deleteAll;
	}	
	
	public byte[] getCommandPayload()
	{
		HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();			
		
		CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();
		CommandPb.DeleteAlarmConfigCmd.Builder getAlarms = CommandPb.DeleteAlarmConfigCmd.newBuilder();		
		
		// A null list adds no ids. The delete-all flag is still written in every case.
		if (uidList != null) {
			getAlarms.addAllAlarmId(uidList);
		}
		
		getAlarms.setDeleteAll(deleteAll);
		
		GPBCommand.setType(CommandPb.Command.CommandType.DELETE_ALARM_CONFIG)
			.setExtension(CommandPb.DeleteAlarmConfigCmd.deleteAlarm, getAlarms.build());
	    messageBlock.addCommand(GPBCommand.build());

		// The block is built twice, once for this printout and once for the returned bytes. Both
		// builds come from the same builder state.
		System.out.println("Message Block to string in Delete Alarms: " + messageBlock.build().toString());
		return messageBlock.build().toByteArray();		
		
	}

}
