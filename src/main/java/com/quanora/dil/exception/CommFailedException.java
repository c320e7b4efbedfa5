package com.quanora.dil.exception;

import com.quanora.dil.communication.command.result.CommandResult;
import com.quanora.exception.OException;

/**
 * The exception carries a Reason and, for the constructors that take one, the CommandResult that
 * failed.
 */
public class CommFailedException extends OException {

	public enum Reason {
		
		/**
		 * Indicated that a command timeout occurred
		 */
		COMMAND_TIMEOUT,
		/**
		 * Indicates that a response error was caught
		 */
		RESPONSE_ERROR,
		/**
		 * Indicates an unknown reason for the failure
		 */
		UNKNOWN
		
	}
	
	/**
	 * This stays null unless a constructor taking a CommandResult was used, and then
	 * getCommandResult returns null.
	 */
	CommandResult commandResult;
	
	private Reason reason;
	
	 /**
     * Default constructor to
     * initialize a new instance of the
     * CommFailedException class.
     */
    public CommFailedException()
    {
        super();
        setMessage(super.getMessage());
        reason = Reason.UNKNOWN;
    }

    /**
     * Constructs a new instance of the
     * CommFailedException class with a
     * detail message.
     *
     * @param details A detailed message for the exception
     */
    public CommFailedException(String details)
    {
        // When no reason is given, it defaults to UNKNOWN.
        this(details, Reason.UNKNOWN);
    }
    
    /**
     * Constructs a new instance of the CommFailedException class with a given detailed
     * message and reason for the communication failure.
     *     
     * @param details a detailed message for the exception
     * @param reason a reason for the failed communication
     */
    public CommFailedException(String details, Reason reason){
    	appendMessage(details);
    	this.reason = reason;
    }
    
    /**
     * Constructs a new instance of the
     * CommFailedException class.
     *
     * @param details A detailed message for the exception
     * @param commandResult A command result object to be used in further analysis of the failure
     */
    public CommFailedException(String details, CommandResult commandResult)
    {
    	this(details, commandResult, Reason.UNKNOWN);
    }

    /**
     * Constructs a new instance of the CommFailedException class with a given detailed
     * message and reason for the communication failure.
     *     
     * @param details a detailed message for the exception
     * @param commandResult A command result object to be used in further analysis of the failure
     * @param reason a reason for the failed communication
     */
    public CommFailedException(String details, CommandResult commandResult, Reason reason) {
        this.commandResult = commandResult;
       	// String concatenation is used here, so a null commandResult appears in the message as
       	// "null".
       	appendMessage (details + " " + commandResult);
    	this.reason = reason;
    }
    
    public CommandResult getCommandResult() {
		return commandResult;
	}

	public Reason getReason() {
		return reason;
	}

	/**
	 * The reason can be replaced after construction, and getReason returns whatever was set last,
	 * including null.
	 */
	public void setReason(Reason reason) {
		this.reason = reason;
	}
}
