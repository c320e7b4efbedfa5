/*
 * Unchecked exception with a fixed message, for a command sent after its session has expired.
 */
package com.quanora.dil.communication.command;

public class SessionExpiredException extends RuntimeException{
    
    public SessionExpiredException(){
        super("Cannot send command, the session has expired");
    }
}
