package com.quanora.dil.communication.command;

/**
 * Open session command as defined for HoboTalk protocol.
 */
public class OpenHtSystemCommand extends HoboTalkCommand{

    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.OPEN_HT_SYS;

    public OpenHtSystemCommand() {
        super(commandDef);
    }

    /**
     * The payload required by the htCommand is a single byte to indicate that an open of the session is required.
     * @return requestOpen HoboTalk command payload
     */
    @Override
    public byte[] getCommandPayload() {
        // A single zero byte requests that the session be opened.
        byte requestOpen = 0x0;
        
        return new byte[]{requestOpen};
    }

    @Override
    public byte getExpectedResponse() {
        // Response id 6 from OPEN_HT_SYS.
        return commandDef.getResponseId();
    }


}
