/*
 * Base for every command here, holding the definition that supplies the command id, destination,
 * name and expected response id. Subclasses pass their definition to this constructor and override
 * getCommandPayload to produce their bytes.
 */
package com.quanora.dil.communication.command;

public class HoboTalkCommand implements HoboTalkCommandInterface {
	
	private HoboTalkCommandDefinition commandDefinition;
	
	public HoboTalkCommand(HoboTalkCommandDefinition commandDefinition)
	{
		this.commandDefinition = commandDefinition;
	}

	public byte getCommandId()
	{
		return commandDefinition.getCommandId();
	}
	
	public String getCommandName()
	{
		return commandDefinition.toString();
	}
	
	public byte getDestinationId()
	{
		return commandDefinition.getDestinationId();
	}	
	
	public byte getExpectedResponse()
	{
		// The subclasses that override this return the same response id, taken from the definition
		// they pass in.
		return commandDefinition.getResponseId();
	}		
	
	public byte[] getCommandPayload()
	{
		// With no override the payload is null, not an empty array, so callers get null from any
		// subclass that does not build one.
		return null;
	}

}
