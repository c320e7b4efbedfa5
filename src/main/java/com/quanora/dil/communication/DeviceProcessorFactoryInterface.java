package com.quanora.dil.communication;

/**
 * Creates the device processor for the command set a device speaks
 */
public interface DeviceProcessorFactoryInterface {

	/**
	 * V2: byte and OSER commands; V3: protobuf commands
	 */
	enum CommandSetVersion {
		V2,
		V3
	}

	/**
	 * Called by DeviceProcessorChooser after a knock knock. The factories shown return a new
	 * processor on each call.
	 */
	DeviceProcessorInterface createDeviceProcessor(CommandSetVersion version);
}
