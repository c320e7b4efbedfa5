/*
 * Builds a protobuf enumerate command inside a message block, listing the sensor uids to
 * enumerate. The uids come from the constructor, or are absent when the no-argument constructor is
 * used. With no uids, a single uid of 0 is sent instead of an empty list.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.ArrayList;

public class EnumerateCommand extends HoboTalkCommand {

	private static final HoboTalkCommandDefinition commandDef =
								HoboTalkCommandDefinition.ENUMERATE_SENSORS;
	
	private ArrayList<Integer> uidList;
	
	public EnumerateCommand()
	{
		super(commandDef);	
	}
	
	public EnumerateCommand(ArrayList<Integer> uidList)
	{
		super(commandDef);	

		this.uidList = uidList;
	}	
	
	public byte[] getCommandPayload()
	{
		
		HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();			
		
		CommandPb.EnumerateCmd.Builder enumerateCmd = CommandPb.EnumerateCmd.newBuilder();
		CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();
			
		
		// Both a null list and an empty list take the else branch. Replacing the null with an
		// empty list keeps later calls on that same branch, so repeated calls send the same
		// payload.
		if (uidList != null && !uidList.isEmpty()) 
		{

			for (int uid : uidList) 
			{
				enumerateCmd.addUid(uid);
			}			
		}
		else
		{
			// No uids given: enumerate with uid 0
			uidList = new ArrayList<Integer>();
			enumerateCmd.addUid(0);
		}
		
		GPBCommand.setType(CommandPb.Command.CommandType.ENUMERATE)
				.setExtension(CommandPb.EnumerateCmd.enumerate, enumerateCmd.build());
		// The command builder is added directly rather than built first. The block builds it when
		// the block itself is built.
		messageBlock.addCommand(GPBCommand);

		return messageBlock.build().toByteArray();		
	}
		
	
	
	public byte getExpectedResponse()
	{
		return commandDef.getResponseId();
	}

}
