package com.quanora.dil.communication.command;

/**
 * Defines the interface that all HoboTalk command payloads must fulfill
 */
public interface HoboTalkCommandInterface {

    byte getCommandId();

    byte getDestinationId();

    String getCommandName();

    byte[] getCommandPayload();

    /**
     * Id of the response the device is expected to answer with.
     */
    byte getExpectedResponse();
}
