/*
 * Unchecked exception, message only, for a command that timed out.
 */
package com.quanora.dil.communication.command;

public class CommandTimeoutException extends RuntimeException {
    
    public CommandTimeoutException(String message) {
        super(message);
    }
}
