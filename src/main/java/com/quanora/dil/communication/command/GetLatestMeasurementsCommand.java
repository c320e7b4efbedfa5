/*
 * Builds a protobuf message block with one command that requests the latest measurements for
 * listed uids or for every sensor. The uids and the get-all flag are held from construction and
 * encoded only when the payload is requested. The result is logged at debug level.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.List;

import org.apache.log4j.Logger;

public class GetLatestMeasurementsCommand extends HoboTalkCommand {
	
	/**
	 * The logger is obtained under GetConfigCommand's class, so these messages appear under that
	 * logger's name and settings.
	 */
	private static Logger log = Logger.getLogger(GetConfigCommand.class);
	
	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.GET_LATEST_MEASUREMENTS;

	private List<Integer> uidList;
	private boolean getAll;
	
	public GetLatestMeasurementsCommand(boolean getAll, List<Integer> uidList)
	{
		super(commandDef);
		
		this.uidList = uidList;
		this.getAll = getAll;
	}
	
	public byte[] getCommandPayload()
	{
		HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();			
		
		CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();
		CommandPb.GetLatestMeasurementsCmd.Builder cmdBuilder = CommandPb.GetLatestMeasurementsCmd.newBuilder();			
		
		// Without a list no uids are sent, and getAll is still set explicitly on the next line.
		if (uidList != null) {
			cmdBuilder.addAllUid(uidList);
		}
		
		cmdBuilder.setGetAll(getAll);
		
		GPBCommand.setType(CommandPb.Command.CommandType.GET_LATEST_MEASUREMENTS)
			.setExtension(CommandPb.GetLatestMeasurementsCmd.getLatestMeasurements, cmdBuilder.build());
	    messageBlock.addCommand(GPBCommand.build());
	    
		log.debug("GetLatestMeasurements command: " + messageBlock.build().toString());
		return messageBlock.build().toByteArray();
	}

}
