package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;

import java.nio.ByteBuffer;

/**
 * This command sends information about the maximum packet size ( wireless ), the maximum length for the knock knock
 * data, disabled sensors state, threshold for automatic strem deactivation, keep alive time and whether to send it
 * or not, all via a single command.
 */
public class SetOperationalParametersCommand extends HoboTalkCommand {
    private final static HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.SET_OPERATIONAL_PARAMETERS;
    private boolean doNotIncludeDataInKnockKnock;
    private boolean doNotIncludeAlarmsDataInKnockKnock;
    private boolean enableAutoDataSwitch;
    private int maxPacketSize;
    private int maxKnockKnockDataSize;
    private int autoDisableDataThreshold;
    private int keepAliveInterval;
    private boolean enableKeepAlive;

    /** The maximum packet size in bytes, 576 */
    public static final int MAX_PACKET_SIZE = 576;
    /** The maximum knock knock data size in bytes */
    public static final int MAX_KNOCK_KNOCK_DATA_SIZE = 566;
    /** An encoding limitation */
    public static final int MAX_KEEP_ALIVE_INTERVAL = 127;

    /**
     * Standard constructor
     * 
     * @param doNotIncludeDataInKnockKnock      if the streaming data values should not be sent in the knock-knock
     *                                              packet
     * @param doNotIncludeAlarmsDataInKnockKnock
     *                                          if the alarms data should not be sent in the knock-knock packet
     * @param enableAutoDataSwitch              if the module should automatically turn off streaming data
     * @param maxPacketSize                     the maximum packet size in bytes
     * @param maxKnockKnockDataSize             the maximum data size for the knock-knock packet
     * @param autoDisableDataThreshold          the threshold before turning the streaming data off
     * @param keepAliveInterval                 the keep alive interval
     * @param enableKeepAlive                   if the module should send a keep alive packet
     */
    public SetOperationalParametersCommand(boolean doNotIncludeDataInKnockKnock,
            boolean doNotIncludeAlarmsDataInKnockKnock, boolean enableAutoDataSwitch, int maxPacketSize,
            int maxKnockKnockDataSize, int autoDisableDataThreshold, int keepAliveInterval, boolean enableKeepAlive) {
        super(commandDef);
        // Every limit is checked before anything is thrown, so one exception lists all
        // out-of-range values, one per line. Only upper bounds are checked.
        String errm = "";
        this.doNotIncludeDataInKnockKnock = doNotIncludeDataInKnockKnock;
        this.doNotIncludeAlarmsDataInKnockKnock = doNotIncludeAlarmsDataInKnockKnock;
        this.enableAutoDataSwitch = enableAutoDataSwitch;
        if (maxPacketSize > MAX_PACKET_SIZE) {
            errm += "Max allowed packet size is " + MAX_PACKET_SIZE + ", received " + maxPacketSize + "\n";
        }
        this.maxPacketSize = maxPacketSize;
        if (maxKnockKnockDataSize > MAX_KNOCK_KNOCK_DATA_SIZE) {
            errm += "Max allowed knock knock data size is " + MAX_KNOCK_KNOCK_DATA_SIZE + ", received "
                    + maxKnockKnockDataSize + "\n";
        }
        this.maxKnockKnockDataSize = maxKnockKnockDataSize;
        this.autoDisableDataThreshold = autoDisableDataThreshold;
        // 127 is the largest value that fits in seven bits; the eighth bit of the same byte
        // carries the enable flag.
        if (keepAliveInterval > MAX_KEEP_ALIVE_INTERVAL) {
            errm += "Max allowed value for keep alive interval is " + MAX_KEEP_ALIVE_INTERVAL + " , received "
                    + keepAliveInterval + "\n";
        }
        this.keepAliveInterval = keepAliveInterval;
        this.enableKeepAlive = enableKeepAlive;

        // The fields are already set by now, but the object never escapes when any check failed.
        if (errm.length() > 0) {
            throw new RuntimeException(errm);
        }
    }

    @Override
    public byte[] getCommandPayload() {
        // Seven bytes: flags (1), max packet size (2), max knock knock data size (2), auto disable
        // threshold (1), keep alive byte (1).
        ByteBuffer buffer = ByteBuffer.allocate(7);
        // Bit 0 leaves out streaming data, bit 1 leaves out alarms, bit 2 enables the auto data
        // switch; all three set gives 0x07.
        int configFlags = 0;
        configFlags |= ((doNotIncludeDataInKnockKnock) ? 0x1 : 0);
        configFlags |= ((doNotIncludeAlarmsDataInKnockKnock) ? 0x2 : 0);
        configFlags |= ((enableAutoDataSwitch) ? 0x4 : 0);
        BufferUtil.putUnsignedByte(buffer, configFlags);
        BufferUtil.putUnsignedShort(buffer, maxPacketSize);
        BufferUtil.putUnsignedShort(buffer, maxKnockKnockDataSize);
        BufferUtil.putUnsignedByte(buffer, autoDisableDataThreshold);
        // Example: interval 60 with keep alive enabled is sent as 0x3C | 0x80 = 0xBC; with it
        // disabled the byte stays 0x3C.
        int keepAliveVal = keepAliveInterval;
        if (enableKeepAlive) {
            // last bit in the keep alive interval byte is only enabling/disabling the keep alive
            keepAliveVal |= 0x80;
        }
        BufferUtil.putUnsignedByte(buffer, keepAliveVal);
        return buffer.array();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SetOperationalParametersCommand {\n");
        sb.append("  Do not include data in knock knock:").append(doNotIncludeDataInKnockKnock).append("\n");
        sb.append("  Do not include alarms in knock knock:").append(doNotIncludeAlarmsDataInKnockKnock).append("\n");
        sb.append("  Enable auto data switch:").append(enableAutoDataSwitch).append("\n");
        sb.append("  Max packet size:").append(maxPacketSize).append("\n");
        sb.append("  Max knock knock data:").append(maxKnockKnockDataSize).append("\n");
        sb.append("  Auto disable data threshold:").append(autoDisableDataThreshold).append("\n");
        sb.append("  Keep alive interval:").append(keepAliveInterval).append("\n");
        sb.append("  Enable keep alive:").append(enableKeepAlive).append("\n");
        sb.append("}");
        return sb.toString();
    }
}
