package com.quanora.dil.communication;

/**
 * Type of the communication module of a device
 */
public enum CommModuleType {
	GSM,
	ETHERNET,
	WIFI
}
