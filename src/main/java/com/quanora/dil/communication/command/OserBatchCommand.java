/*
 * Collects OserCommand instances and serialises them into one batch payload: a zero byte, the
 * command count, then each command's payload preceded by a one-byte length. addOserCommand checks
 * the projected size against the 512-byte cap using getCurrentLength before appending.
 */
package com.quanora.dil.communication.command;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * OSER Batch command - allows multiple single OSER commands to be added and batched together.
 */
public class OserBatchCommand extends HoboTalkCommand{

    //OSER Batch command id is 13
    private static final HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.OSER_BATCH;

    /**
     * Insertion order here is the order the commands appear in the payload.
     */
    private List<OserCommand> commandList;

    private static final int MAX_COMMAND_LENGTH = 512;

    public OserBatchCommand() {
        super(commandDef);
        commandList = new ArrayList<OserCommand>();
    }

    public void addOserCommand(OserCommand oserCommand){
        // An over-long command is rejected with IllegalArgumentException and the list is left
        // unchanged.
        if(maxLengthExceeded(oserCommand)){
            throw new IllegalArgumentException("Cannot add command because it will exceed the max command length of 512 bytes");
        }
        commandList.add(oserCommand);
    }

    private boolean maxLengthExceeded(OserCommand newCommand){
        int length = getCurrentLength();
        // Adds the payload plus its length byte, e.g. a current length of 3 and a 10-byte payload
        // give 14.
        length += newCommand.getCommandPayload().length + 1;

        return length > MAX_COMMAND_LENGTH;
    }
    @Override
    public byte[] getCommandPayload() {
        byte subPayload[] = {0, (byte) commandList.size()};
        ByteBuffer b = ByteBuffer.wrap(subPayload);

        for(OserCommand oc : commandList){
            ByteBuffer temp = ByteBuffer.allocate(oc.getCommandPayload().length + 1);
            temp.put((byte) oc.getCommandPayload().length);
            temp.put(oc.getCommandPayload());

            // Each pass copies the accumulated bytes into a new buffer one entry longer, so b
            // holds exactly the header and the entries written so far.
            ByteBuffer temp2 = ByteBuffer.allocate(b.array().length + temp.array().length);
            temp2.put(b.array());
            temp2.put(temp.array());
            b = ByteBuffer.wrap(temp2.array());
        }

        return b.array();
    }

    public int getCurrentLength(){
        //initial header sub-payload - 0x00, num. commands
        int length = 3;

        //Get length of each command payload plus 1 for the length byte
        for(OserCommand oc : commandList){
            length += oc.getCommandPayload().length + 1;
        }


        return length;
    }

    public int getAvailableSize(){
        // A new command fits while its payload length plus one is no more than this value,
        // matching the test in maxLengthExceeded.
        return MAX_COMMAND_LENGTH - getCurrentLength();
    }
    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
