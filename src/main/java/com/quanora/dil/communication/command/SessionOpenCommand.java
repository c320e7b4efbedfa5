/*
 * Builds the payload for the session open command with protocol data. A normal open sends no
 * bytes; a preemptive open sends a protobuf MessageBlock holding one SESSION_OPEN command with the
 * preemptive flag set. The flag is fixed at construction, and the no-argument constructor gives a
 * normal open.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import org.apache.log4j.Logger;

/**
 * Open session command.
 */
public class SessionOpenCommand extends HoboTalkCommand{

    private static Logger log = Logger.getLogger(SessionOpenCommand.class);
	
    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SESSION_OPEN_WITH_PROTOCOL_DATA;

    private boolean preemptiveOpen = false; // default

	public SessionOpenCommand() {
		this(false);
	}

	public SessionOpenCommand(boolean preemptiveOpen) {
	    super(commandDef);
		this.preemptiveOpen = preemptiveOpen;
	}

    @Override
    public byte[] getCommandPayload() {

    	// A normal open sends zero bytes; only the command id marks it.
    	if (!preemptiveOpen) {
    		log.debug("SessionOpen command: [empty payload]");
    		return new byte[0]; // No payload if not a preemptive open.
    	} else {
    		HOBOPb.MessageBlock.Builder msgBuilder = HOBOPb.MessageBlock.newBuilder();
    		
    		CommandPb.Command.Builder cmdBuilder = CommandPb.Command.newBuilder();
    		CommandPb.SessionOpenCmd.Builder sessionOpenBuilder = CommandPb.SessionOpenCmd.newBuilder();
    		
    		// This branch runs only when preemptiveOpen is set, so the flag written here is always
    		// true.
    		sessionOpenBuilder.setPreemptiveOpen(preemptiveOpen);
    		cmdBuilder
    			.setType(CommandPb.Command.CommandType.SESSION_OPEN)
    			.setExtension(CommandPb.SessionOpenCmd.sessionOpen, sessionOpenBuilder.build());
    		msgBuilder.addCommand(cmdBuilder.build());
    		
    		// The block is built once for the log line and again for the bytes; the builder is not
    		// changed in between, so both carry the same content.
    		log.debug("SessionOpen command: " + msgBuilder.build().toString());
    		
     		return msgBuilder.build().toByteArray();
    	}
    }
    
    @Override
    public byte getExpectedResponse() {
        // Reply 76, paired with command 75 in SESSION_OPEN_WITH_PROTOCOL_DATA.
        return commandDef.getResponseId();
    }


}
