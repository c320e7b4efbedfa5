/*
 * Builds the protobuf START payload from a start time in epoch milliseconds, passing it through a
 * Calendar to DateUtil.getSecsSince2000 and sending the result as the time of a single StartCmd
 * inside a MessageBlock.
 */
package com.quanora.dil.communication.command;

import com.quanora.dil.communication.DateUtil;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.Calendar;
import java.util.Date;

public class StartCommand extends HoboTalkCommand {
    private final static HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.START;
    private long startTime;
    /**
     * Kept per instance and overwritten by setTime on every payload build, so no earlier state
     * reaches the result.
     */
    private Calendar calendar = Calendar.getInstance();

    public StartCommand(long startTime) {
        super(commandDef);
        this.startTime = startTime;

    }

    @Override
    public byte[] getCommandPayload() {
        HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();
        CommandPb.StartCmd.Builder startCmd = CommandPb.StartCmd.newBuilder();
        CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();

        final Date startDate = new Date(startTime);

        calendar.setTime(startDate);

        // The long from DateUtil is narrowed to int, which keeps only its low 32 bits.
        startCmd.setTime((int) DateUtil.getSecsSince2000(calendar));

        GPBCommand.setType(CommandPb.Command.CommandType.START).setExtension(CommandPb.StartCmd.start, startCmd.build());
        messageBlock.addCommand(GPBCommand);

        return messageBlock.build().toByteArray();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
