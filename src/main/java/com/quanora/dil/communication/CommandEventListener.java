package com.quanora.dil.communication;

/**
 * Notified when commands are sent to and responses received from a device
 */
public interface CommandEventListener {

	void onCommandEvent(CommandEvent event);
}
