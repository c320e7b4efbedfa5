package com.quanora.dil.communication;

/**
 * Transport protocol of a device session
 */
public enum Protocol {
	TCP,
	UDP
}
