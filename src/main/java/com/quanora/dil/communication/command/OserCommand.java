package com.quanora.dil.communication.command;

/**
 * Custom OSER command - not predefined in HT protocol.
 * Given a user specified command this class will format and build stream payload.
 */
public class OserCommand extends HoboTalkCommand {

    private byte[] oserPacket;
    private byte[] oserCommand;

    /**
     * The OSER packet is built once, here, so later changes to the passed array do not change the
     * payload.
     */
    public OserCommand(HoboTalkCommandDefinition htCommandDefinition, byte[] oserCommand) {
        super(htCommandDefinition);
        this.oserCommand = oserCommand;
        wrapOserCommandInOserPacket(oserCommand);
    }

    private void wrapOserCommandInOserPacket(byte[] oserCommand){

        OSERInterpreter oserInterpreter = new OSERInterpreter();
        this.oserPacket = oserInterpreter.formatCommand(oserCommand);
    }


    @Override
    public byte[] getCommandPayload() {
        // Returns the formatted packet, not the raw command; getOserCommand returns the raw bytes.
        return this.oserPacket;
    }

    @Override
    public String getCommandName(){
        //Check if first character of oser command is an alpha character (i.e. A, B)
        if (String.valueOf((char) oserCommand[0]).matches("[a-zA-Z]")){
            return super.getCommandName()+" '"+ (char) oserCommand[0] + "'";
        }

        return super.getCommandName();
    }

    public byte[] getOserCommand() {
        return this.oserCommand;
    }
}
