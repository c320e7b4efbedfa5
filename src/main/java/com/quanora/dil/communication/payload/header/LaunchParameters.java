package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.payload.util.FilePointerConverter;
import com.quanora.dil.communication.util.Converter;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The launch parameters for a device.
 */
public class LaunchParameters extends ChunkTag
{
    /**
     * Default logger, which can be replaced through the logger constructor or setDeviceLogWriter.
     */
    private Logger log = Logger.getLogger(LaunchParameters.class);
    
    private SimpleIntValueTag loadTimeTag;
    private SimpleIntValueTag launchTimeTag;
    private SimpleIntValueTag loggingTimeTag;
    private SimpleIntValueTag loggingIntervalTag;
    private SimpleIntValueTag sampleIntervalTag;
    private SimpleIntValueTag triggeredEnableTag;
    private SimpleIntValueTag wrapEnableTag;
    private SimpleIntValueTag batteryTypeTag;
    private SimpleIntValueTag sensorStartTag;
    private SimpleIntValueTag dataEndTag;
    private SimpleIntValueTag wrapCountTag;
    private SimpleIntValueTag unitDegDisplayTag;
    private SimpleIntValueTag zoneInfoTag;
    private SimpleStringValueTag descriptionTag;
    
    /**
     * The max number of seconds allowed for the sampling interval.
     */
    public static final int MAX_SAMPLING_INTERVAL = 240;
    
    /**
     * Create the launch parameters from the tag bytes.
     * @param bytes The bytes of the launch parameter tag.
     */
    public LaunchParameters(byte[] bytes)
    {
        super(ChunkTagDefinition.TAG_LAUNCH_PARAM_DATA, bytes);
        // Parsing runs after the superclass constructor, so the tag definition is already
        // available for computing the offset.
        parseParams(bytes);
    }
    
    /**
     * Create the launch parameters from the tag bytes.
     * @param bytes The bytes of the launch parameter tag.
     * @param logger The logger to log messages from this instance to.
     */
    public LaunchParameters(byte[] bytes, Logger logger)
    {
        super(ChunkTagDefinition.TAG_LAUNCH_PARAM_DATA, bytes);
        
        // A null logger keeps the class default.
        if (logger != null)
        {
            this.log = logger;
        }
        
        parseParams(bytes);
    }
    
    private void parseParams(byte[] bytes)
    {
        log.debug("Parsing launch parameters...");
        
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // The sub-tag values start right after the tag number and chunk length bytes, so both are
        // skipped.
        int offset = getChunkTagDefinition().getTagNumByteLength()
                        + getChunkTagDefinition().getChunkLengthNumberOfBytes();
        buffer.position(offset);
        
        // Grab each of the tags

        byte[] temp;
        
        // These should be in order of the bytes.
        temp = new byte[SimpleTagDefinition.TAG_LP_LOAD_TIME.getLength()];
        // Each read advances the buffer, so the order of these blocks fixes the byte layout. It
        // must match the put order in getBytes().
        buffer.get(temp);
        loadTimeTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_LOAD_TIME, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_LAUNCH_TIME.getLength()];
        buffer.get(temp);
        launchTimeTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_LAUNCH_TIME, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_LOGGING_TIME.getLength()];
        buffer.get(temp);
        loggingTimeTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_LOGGING_TIME, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_LOGGING_INTERVAL.getLength()];
        buffer.get(temp);
        loggingIntervalTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_LOGGING_INTERVAL,
                        temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_SAMPLE_INTERVAL.getLength()];
        buffer.get(temp);
        sampleIntervalTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_SAMPLE_INTERVAL, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_TRIGGERED_ENABLE.getLength()];
        buffer.get(temp);
        triggeredEnableTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_TRIGGERED_ENABLE,
                        temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_WRAP_ENABLE.getLength()];
        buffer.get(temp);
        wrapEnableTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_WRAP_ENABLE, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_BATTERY_TYPE.getLength()];
        buffer.get(temp);
        batteryTypeTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_BATTERY_TYPE, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_SENSOR_START.getLength()];
        buffer.get(temp);
        sensorStartTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_SENSOR_START, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_DATA_END.getLength()];
        buffer.get(temp);
        dataEndTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_DATA_END, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_WRAP_COUNT.getLength()];
        buffer.get(temp);
        wrapCountTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_WRAP_COUNT, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_UNIT_DEG_DISPLAY.getLength()];
        buffer.get(temp);
        unitDegDisplayTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_UNIT_DEG_DISPLAY, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_ZONE_INFO.getLength()];
        buffer.get(temp);
        zoneInfoTag = new SimpleIntValueTag(SimpleTagDefinition.TAG_LP_ZONE_INFO, temp);
        
        temp = new byte[SimpleTagDefinition.TAG_LP_DESCRIPTION.getLength()];
        buffer.get(temp);
        descriptionTag = new SimpleStringValueTag(SimpleTagDefinition.TAG_LP_DESCRIPTION, temp);
        
        log.debug("Finished parsing launch parameters.");
    }    

    
    @Override
    public String toString()
    {
        String nl = System.getProperty("line.separator"); // Platform independent newline.
        StringBuilder sb = new StringBuilder("Launch Parameters:\n");
        sb.append(loadTimeTag.toString()).append(nl);
        sb.append(launchTimeTag.toString()).append(nl);
        sb.append(loggingTimeTag.toString()).append(nl);
        sb.append(loggingIntervalTag.toString()).append(nl);
        sb.append(sampleIntervalTag.toString()).append(nl);
        sb.append(triggeredEnableTag.toString()).append(nl);
        sb.append(wrapEnableTag.toString()).append(nl);
        sb.append(batteryTypeTag.toString()).append(nl);
        sb.append(sensorStartTag.toString()).append(nl);
        sb.append(dataEndTag.toString()).append(nl);
        sb.append(wrapCountTag.toString()).append(nl);
        sb.append(unitDegDisplayTag.toString()).append(nl);
        sb.append(zoneInfoTag.toString()).append(nl);
        sb.append(descriptionTag.toString()).append(nl);
        
        return sb.toString();
    }
    
    public void setDeviceLogWriter(Logger logWriter) {
        this.log = logWriter;
    }
    
    public Logger getDeviceLogWriter() {
        return this.log;
    }
    
    /**
     * Get the number of seconds between when the device is first loaded and when its logging
     * interval is set to start.
     */
    public int getLoadTime()
    {
        return loadTimeTag.getIntValue();
    }
    
    /**
     * Get the number of seconds between when the logging states are set and when logging will
     * begin.
     */
    public int getLaunchTime()
    {
        return launchTimeTag.getIntValue();
    }
    
    /**
     * Get the number of seconds that logging will occur after it starts.
     */
    public int getLoggingTime()
    {
        return loggingTimeTag.getIntValue();
    }
    
    /**
     * Get the interval between logging data.
     */
    public int getLoggingInterval()
    {
        return loggingIntervalTag.getIntValue();
    }
    
    /**
     * Get the interval in seconds between samples. The device samples and averages the
     * readings for a interval before actually "logging" the data from that interval.
     */
    public int getSampleInterval()
    {
        return sampleIntervalTag.getIntValue();
    }
    
    /**
     * Is triggering enabled.
     */
    public boolean isTriggerEnabled()
    {
       // Any non-zero value counts as enabled; the setter writes only 0 or 1.
       if (triggeredEnableTag.getIntValue() == 0)
       {
           return false;
       }
       return true;
    }
    
    /**
     * Is wrapping (continue recording when memory fills) enabled.
     */
    public boolean isWrapEnabled()
    {
        if (wrapEnableTag.getIntValue() == 0)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Get the battery type.
     * 
     * @return The battery type.
     */
    public BatteryType getBatteryType()
    {
        // The stored value is used as an enum ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return BatteryType.values()[batteryTypeTag.getIntValue()]; 
    }
    
    /**
     * Get the byte address where device started recording data.
     */
    public int getSensorStartByteAddress()
    {
        long bitAddress = FilePointerConverter.convertDeviceDfpToBitAddress(sensorStartTag.value);
        
        // The converter yields a bit address, and this divides it down to bytes. Example: 800 bits
        // is byte 100.
        return (int)(bitAddress / 8);
    }
    
    /**
     * Get the bit address where a previous file ended.
     */
    public int getDataEndBitAddress()
    {
        return dataEndTag.getIntValue();
    }
    
    /**
     * Get the number of times that the file has wrapped. If not wraparound then this will be zero.
     */
    public int getWrapCount()
    {
        return wrapCountTag.getIntValue();
    }
    
    /**
     * Gets whether the temperature is displayed in Fahrenheit or Celsius.
     */
    public UnitDegreeDisplay getUnitDegreeDisplay()
    {
        // The stored value is used as an ordinal, so it must stay within the enum's range, like
        // the battery type.
        return UnitDegreeDisplay.values()[unitDegDisplayTag.getIntValue()]; 
    }
    
    public short getTimeZoneInfo()
    {
        // The cast undoes the unsigned storage done in setTimeZoneInfo. Example: 65236 becomes
        // -300.
        return (short) zoneInfoTag.getIntValue();
    }
    
    public String getDescription()
    {
        return descriptionTag.getStringValue();
    }
    
    /**
     * 
     * @param loadTime The number of seconds between when the device is first loaded and when its
     *            logging interval is set to start.
     */
    public void setLoadTime(int loadTime)
    {
        loadTimeTag.setIntValue(loadTime);
    }
    
    /**
     * Set the launch time, the number of seconds between logging states are set to begin and when
     * they actually start logging.
     * 
     * @param launchTime The number of seconds between logging states are set to begin and when they
     *            actually start logging.
     */
    public void setLaunchTime(int launchTime)
    {
        launchTimeTag.setIntValue(launchTime);
    }
    
    /**
     * Sets the time that the device will log for until it stops logging. Logging will restart at
     * the next LoadTime + LaunchTime.
     * 
     * @param loggingTime The number of seconds that logging will take place for when LaunchTime +
     *            LoadTime is reached.
     */
    public void setLoggingTime(int loggingTime)
    {
        loggingTimeTag.setIntValue(loggingTime);
    }
    
    /**
     * 
     * @param interval The time between the devices data buffer is recorded to the
     *            device memory.
     */
    public void setLoggingInterval(int interval)
    {
        loggingIntervalTag.setIntValue(interval);
    }
    
    /**
     * 
     * @param interval The time in seconds that the data is sampled before it is averaged.
     */
    public void setSamplingInterval(int interval)
    {
        // Only the upper bound is enforced here; the message shows 240 seconds as 4 minutes.
        if (interval > MAX_SAMPLING_INTERVAL)
        {
            throw new IllegalArgumentException("Invalid sampling interval, the max allowed is "
                            + MAX_SAMPLING_INTERVAL + " (" + LaunchParameters.MAX_SAMPLING_INTERVAL
                            / 60 + " minutes)");
        }
        
        sampleIntervalTag.setIntValue(interval);
    }
    
    /**
     * Set whether or not triggering will be enabled.
     * 
     * @param value The new enable state of the triggered recording state.
     */
    public void setTriggerEnabled(boolean value)
    {
        if (value)
        {
            triggeredEnableTag.setIntValue(1);
        }
        else
        {
            triggeredEnableTag.setIntValue(0);
        }
    }
    
    /**
     * Set whether the device memory will wrap (continue recording) when it is full, or simply stop
     * when full.
     * 
     * @param value True if the device will continue recording after memory wraps. False if
     *            recording will stop when the memory is full.
     */
    public void setWrapEnabled(boolean value)
    {
        if (value)
        {
            wrapEnableTag.setIntValue(1);
        }
        else
        {
            wrapEnableTag.setIntValue(0);
        }
    }
    
    /**
     * Set the number of times that the file has wrapped. If not wraparound then this will be zero.
     * 
     * @param wrapCount The number of times that the file has wrapped.
     */
    public void setWrapCount(int wrapCount)
    {
        wrapCountTag.setIntValue(wrapCount);
    }
    
    /**
     * Sets whether the temperature is displayed in Fahrenheit or Celsius.
     * 
     * @param unitDegreeDisplay The new display unit for temperature data.
     */
    public void setUnitDegreeDisplay(UnitDegreeDisplay unitDegreeDisplay)
    {
        unitDegDisplayTag.setIntValue(unitDegreeDisplay.getValue());
    }
    
    /**
     * Set the time zone offset.
     * 
     * @param timeZoneOffsetMinutes The time zone offset from UTC time in minutes.
     */
    public void setTimeZoneInfo(short timeZoneOffsetMinutes)
    {
        // Store the offset as an unsigned 16 bit value.
        int val = timeZoneOffsetMinutes & 0xFFFF;
        // Example: -300 minutes is stored as 65236, and getTimeZoneInfo turns it back into -300.
        zoneInfoTag.setIntValue(val);
    }
    
    /**
     * Set a 40 character description of this logging session. If the description is longer than 40
     * characters, then it will be truncated.
     * 
     * @param launchDescription The session description. If the description is longer than 40
     *            characters, then it will be truncated.
     */
    public void setDescription(String launchDescription)
    {
        if (launchDescription == null)
        {
            // A null description is written as an empty, zero-filled field.
            launchDescription = "";
        }
        
        if (launchDescription.length() > 40)
        {
            // Truncation counts characters, not bytes; the byte limit is applied below.
            launchDescription = launchDescription.substring(0, 40);
        }
        
        launchDescription = launchDescription + String.valueOf('\0'); // Null terminate the string.
        
        // The field is always 41 bytes. Only up to 40 are written, so byte 40 is always zero even
        // when the terminator itself is cut off.
        ByteBuffer buffer = ByteBuffer.allocate(41); // 40 char + 1 null terminator.
        
        // characters of several bytes can make more than 40 bytes: keep the first 40, the last byte stays null
        byte[] descriptionBytes = launchDescription.getBytes();
        buffer.put(descriptionBytes, 0, Math.min(descriptionBytes.length, 40));
        this.descriptionTag.value = buffer.array();
    }
    
    /**
     * Specify the starting byte address for the recording start location.
     * 
     * @param startAddress The starting byte address for recording.
     */
    public void setSensorStartByteAddress(int startAddress)
    {
        // The address is converted to three bytes and padded to the 4-byte tag value.
        byte[] temp = Converter.convertIntToThreeByteArray(startAddress);
        byte[] startAddressBytes = Arrays.copyOf(temp, 4);
        startAddressBytes[3] = 0; // Only the first three bytes hold the address.
        
        sensorStartTag.value = startAddressBytes;
        
    }
    
    /**
     * Set the bit address for the end of the current recording.
     * 
     * @param dataEndAddress The bit address for the end of recorded data.
     */
    public void setDataEndBitAddress(int dataEndAddress)
    {
        dataEndTag.setIntValue(dataEndAddress);
    }

    @Override
    public byte[] getBytes()
    {
        // The buffer is sized from the tag definition. The sub-tag values must add up to exactly
        // that, or a put throws BufferOverflowException or trailing zeros remain.
        ByteBuffer buffer = ByteBuffer.allocate(tagDefinition.getTotalExpectedTagByteLength());
        
        // The write order mirrors parseParams; changing one without the other corrupts every later
        // field.
        buffer.put(tagDefinition.getTagNumberAsByteArray());
        buffer.put(tagDefinition.getChunkLengthAsByteArray());
        buffer.put(loadTimeTag.value);
        buffer.put(launchTimeTag.value);
        buffer.put(loggingTimeTag.value);
        buffer.put(loggingIntervalTag.value);
        buffer.put(sampleIntervalTag.value);
        buffer.put(triggeredEnableTag.value);
        buffer.put(wrapEnableTag.value);
        buffer.put(batteryTypeTag.value);
        buffer.put(sensorStartTag.value);
        buffer.put(dataEndTag.value);
        buffer.put(wrapCountTag.value);
        buffer.put(unitDegDisplayTag.value);
        buffer.put(zoneInfoTag.value);
        buffer.put(descriptionTag.value);

        return buffer.array();
    }
    
}
