/*
 * Builds the protobuf payload that sets one relay: the uid and action given at construction go
 * into a SetRelayStateCmd, which is attached as an extension to a SET_RELAY_STATE Command, and
 * that Command is the only entry in a MessageBlock.
 */
package com.quanora.dil.communication.command;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.payload.proto.RelayPb;

/**
 * 
 * Command to set the relays state.
 *
 */
public class SetRelayStateCommand extends HoboTalkCommand {
    private final static HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SET_RELAY_STATE;
    private Integer uid;
    private RelayPb.RelayAction action;

    public SetRelayStateCommand(Integer uid, RelayPb.RelayAction action) {
        super(commandDef);
        this.uid = uid;
        this.action = action;
    }

    @Override
    public byte[] getCommandPayload() {

        HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();
        CommandPb.Command.Builder gpbCommand = CommandPb.Command.newBuilder();
        CommandPb.SetRelayStateCmd.Builder setStateCmd = CommandPb.SetRelayStateCmd.newBuilder();

        setStateCmd.setUid(uid);
        setStateCmd.setState(action);

        // Type and extension are set together, so the Command both names itself SET_RELAY_STATE
        // and carries the relay fields.
        gpbCommand.setType(CommandPb.Command.CommandType.SET_RELAY_STATE);
        gpbCommand.setExtension(CommandPb.SetRelayStateCmd.setRelayState, setStateCmd.build());
        messageBlock.addCommand(gpbCommand.build());

        // Nothing is cached, so each call serializes a new message from the stored uid and action.
        return messageBlock.build().toByteArray();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
