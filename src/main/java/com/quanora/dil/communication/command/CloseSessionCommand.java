/*
 * Builds the session-close payload sent to a logger, in one of two encodings chosen at
 * construction. The eight-argument constructor uses the SESSION_CLOSE definition and a fixed
 * 22-byte layout: a flags short, three times as seconds since 2000, the call interval, then four
 * file-pointer bytes. The nine-argument constructor uses SESSION_CLOSE_GPB and, when its last flag
 * is true, packs the same fields into a protobuf SessionCloseCmd inside a MessageBlock. Both
 * encodings set one shared Calendar field before each date conversion.
 */
package com.quanora.dil.communication.command;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.DateUtil;
import com.quanora.dil.communication.payload.util.FilePointerConverter;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class CloseSessionCommand extends HoboTalkCommand {
    
    private Logger log = Logger.getLogger(CloseSessionCommand.class);
    
    private Date sessionStartTime;
    
    private Date currentTime;
    
    private Date nextCallTime;
    
    private int nextCallInterval;
    
    private boolean suspendDataReporting;
    
    private long lastDataFilePointer;
    
    /**
     * Defaults to false; the setter can change it after construction, and each later payload build
     * reads the current value.
     */
    private boolean responseRequested = false;
    
    private static HoboTalkCommandDefinition commandDefinition = HoboTalkCommandDefinition.SESSION_CLOSE;
    
    /**
     * 22 bytes: 2 for the flags, 4 each for three times and the interval, and 4 for the file
     * pointer.
     */
    private static final int COMMAND_BYTE_LENGTH = 22;
    
    /**
     * In the byte layout these map to the two-bit codes 00, 01 and 11; in protobuf,
     * USE_CURRENT_TIME becomes ABSOLUTE_TIME_ADJUST and CALCULATE_OFFSET becomes
     * RELATIVE_TIME_ADJUST.
     */
    public static enum TimeAdjustMethod { NONE, USE_CURRENT_TIME, CALCULATE_OFFSET }
    
    /**
     * Reset to each date in turn before conversion, so it holds the last converted time after a
     * payload build.
     */
    private Calendar calendar = Calendar.getInstance();
    
    private TimeAdjustMethod timeAdjustMethod;
    
    /**
     * Stays false unless the nine-argument constructor sets it.
     */
    private boolean sendCommandAsProtobuf = false;
    
    /**
     * Creates a new Session Close command. The date values will be converted 
     * to "logger" time, seconds since start of 2000.
     * 
     * @param sessionStartTime The time of session start
     * @param currentTime The current time
     * @param nextCallTime When the logger should call the server next
     * @param nextCallInterval How often the logger should call the server next
     * @param suspendDataReporting If true, the logger will suspend data reporting
     * @param lastDataFilePointer The last data file pointer
     * @param timeAdjustMethod How the logger should adjust its clock
     * @param responseRequested If true, a response is requested from the logger
     */
    public CloseSessionCommand(
        Date sessionStartTime, 
        Date currentTime, 
        Date nextCallTime, 
        int nextCallInterval, 
        boolean suspendDataReporting, 
        long lastDataFilePointer, 
        TimeAdjustMethod timeAdjustMethod,
        boolean responseRequested) {
        
        super(commandDefinition);
        this.sessionStartTime = sessionStartTime;
        this.currentTime = currentTime;
        this.nextCallInterval = nextCallInterval;
        this.nextCallTime = nextCallTime;
        this.suspendDataReporting = suspendDataReporting;
        this.lastDataFilePointer = lastDataFilePointer;
        this.timeAdjustMethod = timeAdjustMethod;
        this.responseRequested = responseRequested;
        
    }
    
    public CloseSessionCommand(
            Date sessionStartTime, 
            Date currentTime, 
            Date nextCallTime, 
            int nextCallInterval, 
            boolean suspendDataReporting, 
            long lastDataFilePointer, 
            TimeAdjustMethod timeAdjustMethod,
            boolean responseRequested, 
            boolean sendCommandAsProtobuf) {
            
            // This definition is used even when sendCommandAsProtobuf is false, in which case the
            // payload still takes the 22-byte layout.
            super(HoboTalkCommandDefinition.SESSION_CLOSE_GPB);
            this.sessionStartTime = sessionStartTime;
            this.currentTime = currentTime;
            this.nextCallInterval = nextCallInterval;
            this.nextCallTime = nextCallTime;
            this.suspendDataReporting = suspendDataReporting;
            this.lastDataFilePointer = lastDataFilePointer;
            this.timeAdjustMethod = timeAdjustMethod;
            this.responseRequested = responseRequested;
            this.sendCommandAsProtobuf = sendCommandAsProtobuf;
            
        }
    
    @Override
    public byte[] getCommandPayload() {
        if(sendCommandAsProtobuf){
            return commandPayloadWithHOBOPb();
        }
        return commandPayloadWithByteBuffers();
    }

    private byte[] commandPayloadWithByteBuffers() {
        // The writes below must add up to exactly COMMAND_BYTE_LENGTH; one more field would
        // overflow the buffer.
        ByteBuffer buffer = ByteBuffer.allocate(COMMAND_BYTE_LENGTH);
        BufferUtil.putUnsignedShort(buffer, this.getCommandFlagsAsShort());
        // getSecsSince2000 reads from the calendar, so the calendar must be set to each date just
        // before that date is converted.
        calendar.setTime(sessionStartTime);
        BufferUtil.putUnsignedInt(buffer, DateUtil.getSecsSince2000(calendar));
        calendar.setTime(currentTime);
        BufferUtil.putUnsignedInt(buffer, DateUtil.getSecsSince2000(calendar));
        calendar.setTime(nextCallTime);
        BufferUtil.putUnsignedInt(buffer, DateUtil.getSecsSince2000(calendar));
        BufferUtil.putUnsignedInt(buffer, nextCallInterval);
        // Only the first four bytes of the converted pointer are written, in array order.
        byte[] byteAddress = FilePointerConverter.convertFilePointerToByteArray(lastDataFilePointer);
        BufferUtil.putUnsignedByte(buffer, byteAddress[0]);
        BufferUtil.putUnsignedByte(buffer, byteAddress[1]);
        BufferUtil.putUnsignedByte(buffer, byteAddress[2]);
        BufferUtil.putUnsignedByte(buffer, byteAddress[3]);
        return buffer.array(); 
    }

    private byte[] commandPayloadWithHOBOPb() {
        HOBOPb.MessageBlock.Builder messageBlock = HOBOPb.MessageBlock.newBuilder();
        CommandPb.SessionCloseCmd.Builder sessionCloseCmd = CommandPb.SessionCloseCmd.newBuilder();
        CommandPb.Command.Builder GPBCommand = CommandPb.Command.newBuilder();
        calendar.setTime(sessionStartTime);
        // The seconds-since-2000 values are narrowed to int for the protobuf fields.
        sessionCloseCmd.setSessionStartTime((int)DateUtil.getSecsSince2000(calendar));
        calendar.setTime(currentTime);
        sessionCloseCmd.setCurrentTime((int)DateUtil.getSecsSince2000(calendar));
        calendar.setTime(nextCallTime);
        sessionCloseCmd.setNextCallTime((int)DateUtil.getSecsSince2000(calendar));
        sessionCloseCmd.setNextCallInterval(nextCallInterval);
        // The pointer is cast straight to int here, not split into bytes by FilePointerConverter
        // as in the byte layout.
        sessionCloseCmd.setLastDFP((int)lastDataFilePointer);
        // True for USE_CURRENT_TIME and CALCULATE_OFFSET, false for NONE.
        sessionCloseCmd.setPerformTimeAdjust(determineTimeIfTimeAdjustmentNeeded(timeAdjustMethod));
        sessionCloseCmd.setResponseRequested(responseRequested);
        sessionCloseCmd.setSuspendData(suspendDataReporting);
        CommandPb.TimeAdjustMethod pbTimeAdjustMethod = convertTimeAdjustmentMethods(timeAdjustMethod);
        // no time adjust method is set when no adjustment is performed
        if (pbTimeAdjustMethod != null) {
            sessionCloseCmd.setTimeAdjustMethod(pbTimeAdjustMethod);
        }
        // The command type is set to SESSION_CLOSE and the built SessionCloseCmd is attached as
        // its sessionClose extension.
        GPBCommand.setType(CommandPb.Command.CommandType.SESSION_CLOSE).setExtension(CommandPb.SessionCloseCmd.sessionClose, sessionCloseCmd.build());
        messageBlock.addCommand(GPBCommand);
        return messageBlock.build().toByteArray();
    }
    
    private boolean determineTimeIfTimeAdjustmentNeeded(CloseSessionCommand.TimeAdjustMethod timeAdjustMethod) {
        return !timeAdjustMethod.equals(CloseSessionCommand.TimeAdjustMethod.NONE);          
    }

    private CommandPb.TimeAdjustMethod convertTimeAdjustmentMethods(CloseSessionCommand.TimeAdjustMethod timeAdjustMethod) {
        if(timeAdjustMethod.equals(CloseSessionCommand.TimeAdjustMethod.NONE)){
            return null;
        } 
        if(timeAdjustMethod.equals(CloseSessionCommand.TimeAdjustMethod.USE_CURRENT_TIME)){
            return CommandPb.TimeAdjustMethod.ABSOLUTE_TIME_ADJUST;
        } 
        if(timeAdjustMethod.equals(CloseSessionCommand.TimeAdjustMethod.CALCULATE_OFFSET)){
            return CommandPb.TimeAdjustMethod.RELATIVE_TIME_ADJUST;
        }
        return null;
    }

    /**
     * Builds a 16-character binary string: eight zero bits, four spare zero bits, two time-adjust
     * bits, then the suspend and response bits. For example, CALCULATE_OFFSET with suspend false
     * and response true gives 0000000000001101, which is 13.
     */
    private short getCommandFlagsAsShort() {
        StringBuilder bitString = new StringBuilder();
        bitString.append("00000000"); // leading byte
        bitString.append("0000"); // spare bits
        switch (timeAdjustMethod) {
            case NONE: { 
                bitString.append("00"); 
                break; 
            }
            case USE_CURRENT_TIME: {
                bitString.append("01");
                break;
            }
            case CALCULATE_OFFSET: {
                bitString.append("11");
                break;
            }
        }
        // Appending the int 1 or 0 adds one character, keeping the string at 16 binary digits.
        bitString.append(suspendDataReporting ? 1 : 0); //sdr = Suspend Data Reporting
        bitString.append(responseRequested ? 1 : 0);
        log.debug("responseRequested flag: " + responseRequested);
        log.debug("bitString: " + bitString);
        // At most the low four bits can be set, so the value is 0 to 15 and the cast to short
        // loses nothing.
        int intValue = Integer.parseInt(bitString.toString(), 2);
        return (short) intValue;

    }
    
    public boolean isResponseRequested() {
        return responseRequested;
    }

    public void setResponseRequested(boolean responseRequested) {
        this.responseRequested = responseRequested;
    }

    @Override
    public String toString() {
        // Dates are formatted in the default time zone, not as logger seconds since 2000.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        StringBuilder sb = new StringBuilder("CloseSessionCommand {\n" );
        sb.append("  Session start time: ").append(sdf.format(sessionStartTime)).append("\n");
        sb.append("  Current time: ").append(sdf.format(currentTime)).append("\n");
        sb.append("  Next call time: ").append(sdf.format(nextCallTime)).append("\n");
        sb.append("  Next call interval: ").append(nextCallInterval).append("\n");
        sb.append("  Suspend data reporting: ").append(suspendDataReporting).append("\n");
        sb.append("  Data file pointer: ").append(lastDataFilePointer).append("\n");
        sb.append("  Response requested: ").append(responseRequested).append("\n");
        sb.append("  Time adjust method: ").append(timeAdjustMethod.toString()).append("\n");
        sb.append("}");
        
        return sb.toString();
    }

}
