/*
 * Builds a protobuf message block with one command that requests configurations for given uids or
 * for all of them. The payload is assembled fresh on every getCommandPayload call and logged at
 * debug level before it is serialized.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.List;

import org.apache.log4j.Logger;

public class GetConfigCommand extends HoboTalkCommand {

	private static Logger log = Logger.getLogger(GetConfigCommand.class);
	
	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.GET_CONFIGURATION;
	
	private List<Integer> uidList;
	private boolean getAll;
	
	public GetConfigCommand(boolean getAll, List<Integer> uidList)
	{
		super(commandDef);	
		
		this.uidList = uidList;
		this.getAll = getAll;
	}
	
	public byte[] getCommandPayload()
	{
		HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();			
		
		CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();
		CommandPb.GetConfigCmd.Builder getConfig = CommandPb.GetConfigCmd.newBuilder();			
		
		// A null list leaves the uid field empty, and getAll alone decides the scope of the
		// request.
		if (uidList != null) {
			getConfig.addAllUid(uidList);
		}
		
		getConfig.setGetAll(getAll);
		
		GPBCommand.setType(CommandPb.Command.CommandType.GET_CONFIG)
			.setExtension(CommandPb.GetConfigCmd.getConfig, getConfig.build());
	    messageBlock.addCommand(GPBCommand.build());
	    
		// toString builds the block a first time just for the log message. The return line builds
		// it again for the bytes.
		log.debug("GetConfig command: " + messageBlock.build().toString());
		return messageBlock.build().toByteArray();
	}

}
