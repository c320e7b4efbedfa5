/*
 * Builds a protobuf message block holding one command that deletes stored configurations, either
 * the listed uids or all of them. It keeps the same construction pattern as the alarm deletion
 * command, with only the command type and extension differing.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.List;

public class DeleteConfigCommand extends HoboTalkCommand {

	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.DELETE_CONFIGURATION;

	private List<Integer> uidList;
	private boolean deleteAll;
	
	public DeleteConfigCommand(boolean deleteAll, List<Integer> uidList)
	{
		super(commandDef);	
		
		this.uidList = uidList;
		this.deleteAll = deleteAll;
	}	
	
	public byte[] getCommandPayload()
	{
		HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();			
		
		CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();
		CommandPb.DeleteConfigCmd.Builder deleteConfig = CommandPb.DeleteConfigCmd.newBuilder();			
		
		// Null skips the uid field entirely. The deleteAll flag is always set explicitly, so the
		// receiver sees it even when it is false.
		if (uidList != null) {
			deleteConfig.addAllUid(uidList);
		}
		deleteConfig.setDeleteAll(deleteAll);

		GPBCommand.setType(CommandPb.Command.CommandType.DELETE_CONFIG)
			.setExtension(CommandPb.DeleteConfigCmd.deleteConfig, deleteConfig.build());
	    messageBlock.addCommand(GPBCommand.build());

		// Prints the message text to standard output and then builds the block again to serialize
		// it.
		System.out.println("Message Block to string in Delete Config: " + messageBlock.build().toString());
		return messageBlock.build().toByteArray();		
		
	}

}
