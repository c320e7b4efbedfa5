/*
 * Requests the device's operational statistics, with four flags that choose which totals are
 * cleared after reporting. The flags are stored by the constructor and packed into one 2-byte
 * value when the payload is built.
 */
package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

public class GetOperationalStatisticsCommand extends HoboTalkCommand  {

    private static final HoboTalkCommandDefinition commandDef =
        HoboTalkCommandDefinition.GET_OPERATIONAL_STATISTICS;

    /**
     * The fields have package access, so code in this package can change them before
     * getCommandPayload packs them.
     */
    boolean clearAllStatsAfterReporting;
    boolean clearUnanswereKnockKnockTotalAfterReporting;
    boolean clearReceivedBytesTotal;
    boolean clearTransmittedBytesTotal;

    public GetOperationalStatisticsCommand(boolean clearAllStatsAfterReporting,
                                           boolean clearUnansweredKnockKnockTotalAfterReporting,
                                           boolean clearReceivedBytesTotal,
                                           boolean clearTransmittedBytesTotal)
    {
        super(commandDef);

        this.clearAllStatsAfterReporting = clearAllStatsAfterReporting;
        this.clearUnanswereKnockKnockTotalAfterReporting = clearUnansweredKnockKnockTotalAfterReporting;
        this.clearReceivedBytesTotal = clearReceivedBytesTotal;
        this.clearTransmittedBytesTotal = clearTransmittedBytesTotal;
    }

    public byte[] getCommandPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(2);

        // Each flag gets its own bit: 1 clears all stats, 2 the unanswered knock-knock total, 4
        // the received bytes, 8 the transmitted bytes. Clearing all stats plus transmitted bytes
        // gives 1 | 8 = 9. Bits above 8 are always zero.
        int configFlags = 0;

        configFlags |= clearAllStatsAfterReporting ? 1 : 0;
        configFlags |= clearUnanswereKnockKnockTotalAfterReporting ? 2 : 0;
        configFlags |= clearReceivedBytesTotal ? 4 : 0;
        configFlags |= clearTransmittedBytesTotal ? 8 : 0;

        // The flags value never exceeds 15, so it always fits the two-byte unsigned short that
        // fills the buffer.
        BufferUtil.putUnsignedShort(buffer, configFlags);

        return buffer.array();
    }


    public byte getExpectedResponse()
    {
        return commandDef.getResponseId();
    }
}
