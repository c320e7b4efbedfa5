package com.quanora.dil.communication.payload.header;

import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.payload.util.FilePointerConverter;
import com.quanora.dil.communication.util.Converter;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/** Represents the header of a device file
 *
 */
public class Header
{
    /**
     * This is replaced by an injected device logger, so the parse messages go to that logger when
     * one is given.
     */
    private Logger log = Logger.getLogger(Header.class);
    private Logger deviceLogWriter = null;
    
    public static final int LAUNCH_PARAMETERS_DATA_START_ADDRESS = 28;
    
    public static final int LOG_BATTERY_FLAG_ADDRESS = 287;
    public static final int LOCATIONS_TAG_START_ADDRESS = 413;
    public static final int DATA_START_VALUE_ADDRESS = 198;
    /**
     * This is both the minimum input length and the size of the fixed part written by getBytes.
     */
    public static final int HEADER_LENGTH_UP_TO_LOCATIONS_TAG = 413;
    
    /** Expected file pointer value of the TAG_PARA_START tag, which points to the start of the user area */
    public static final byte[] USER_AREA_START_ADDRESS =  {(byte) 0x00,(byte)0x01,(byte)0x9d,(byte)0x00};
        
    private String prefix;
    private IntValueChunkTag serialNumberTag;
    private IntValueChunkTag behaviorTag;
    private IntValueChunkTag programTag;
    private IntValueChunkTag  firmwareVersionTag;
    private IntValueChunkTag headerRevisionTag;
    private IntValueChunkTag launchCountTag;
    private LaunchParameters launchParameters;
    private ChunkTag seqCommandListTag;
    private StringValueChunkTag creatorTag;
    private IntValueChunkTag memorySizeKTag;
    private IntValueChunkTag interfaceTag;
    private ChunkTag dataStartTag; // this is a pointer in file pointer format
    private ChunkTag lauchTemplateTag;
    private ChunkTag paramStartTag; // this is a pointer in file pointer format
    private IntValueChunkTag creationDateTag;
    private StringValueChunkTag productNameTag;
    private StringValueChunkTag productPartTag;
    private ChunkTag userAreaTemplateTag;
    private IntValueChunkTag logBatteryTag;
    private static final byte[] SPACER_BYTES_BEFORE_END_TAG = {0x0,0x0,0x0,0x0};
    private static final byte[] END_TAG_BYTES = {(byte)0xff,(byte)0xff};
    private static final byte[] HEADER_SUFFIX_BYTES = {(byte)0xff,(byte)0xff};
    
    
    private static final int SPACER_BEFORE_END_TAG_BYTE_LENGTH = 4;
    public static final int END_TAG_NUM_BYTES = 2;
    private static final int RESERVED_NUM_BYTES = 117;
    private static final int HEADER_SUFFIX_NUM_BYTES = 2;
    
    private byte[] spacerBeforeEndTag = new byte[SPACER_BEFORE_END_TAG_BYTE_LENGTH];
    private byte[] endTagBytes = new byte[END_TAG_NUM_BYTES]; // this always equals 0xFFFF after the launch parameters
    private byte[] reservedBytes = new byte[RESERVED_NUM_BYTES];
    private byte[] headerSuffix = new byte[HEADER_SUFFIX_NUM_BYTES];
    
    private Locations locations;
    private UserNotes userNotes;
    private LaunchedBy launchedBy;
    private DataAssistantTag dataAssistantTag;
    private FilteredSeriesTag filteredSeriesTag;
    private SensorCollection sensors;
    
    private boolean headerLoadingComplete = false;
    private boolean tagAddressesChanged = false;
    private boolean loggingBatteryValueChanged = false;
    
    /**
     * Constructs a Header object by parsing the bytes provided.
     */
    public Header(byte[] bytes)
    {
    	this.parseHeader(bytes);
    }
    
    /** Constructs a Header object by parsing the bytes provided and injects the specified logger
     * into the Header object to capture messages from header
     */
    public Header(byte[] bytes, Logger deviceLogWriterArg)
    {
    	// This must come before parsing so that the header's own messages and the launch
    	// parameters both get the injected logger.
    	this.setDeviceLogWriter(deviceLogWriterArg);
    	this.parseHeader(bytes);
    }

    /**
     * The fixed fields are read in file order, followed by the optional sections of the user area.
     * Null input, input shorter than the fixed part, or a wrong parameter start, spacer, end tag
     * or suffix throws IllegalArgumentException. Input that ends inside the user area returns
     * normally with the header marked incomplete.
     */
    private void parseHeader(byte[] bytes)
    {    	
    	log.debug("Parsing header...");
    	
        if (bytes == null)
        {
        	throw new IllegalArgumentException("Bytes cannot be null");
        }
        
        // This checks only the fixed part. A short user area is not an error; it just leaves the
        // header incomplete. If the fixed tags need more bytes than are given, ByteBuffer throws
        // BufferUnderflowException.
        if (bytes.length < HEADER_LENGTH_UP_TO_LOCATIONS_TAG)
        {
            throw new IllegalArgumentException("Cannot parse header. At least "+ HEADER_LENGTH_UP_TO_LOCATIONS_TAG +" bytes are requred, bytes received: "+bytes.length);
        }

        byte[] temp;
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        prefix = ParserUtility.getStringFromBuffer(buffer, 4);
 
        temp = new byte[ChunkTagDefinition.TAG_SERIAL_NUMBER.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        this.serialNumberTag = new IntValueChunkTag(ChunkTagDefinition.TAG_SERIAL_NUMBER, temp);
       
        temp = new byte[ChunkTagDefinition.TAG_BEHAVIOR.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        behaviorTag = new IntValueChunkTag(ChunkTagDefinition.TAG_BEHAVIOR, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_PROGRAM.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        programTag = new IntValueChunkTag(ChunkTagDefinition.TAG_PROGRAM, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_FIRMVERS.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        firmwareVersionTag = new IntValueChunkTag(ChunkTagDefinition.TAG_FIRMVERS, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_HEADER_REVISION.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        headerRevisionTag = new IntValueChunkTag(ChunkTagDefinition.TAG_HEADER_REVISION, temp);
                
        temp = new byte[ChunkTagDefinition.TAG_LAUNCH_COUNT.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        launchCountTag = new IntValueChunkTag(ChunkTagDefinition.TAG_LAUNCH_COUNT, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_LAUNCH_PARAM_DATA.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        // This receives null when no device logger was injected.
        launchParameters = new LaunchParameters(temp, this.deviceLogWriter);

        temp = new byte[ChunkTagDefinition.TAG_SEQ_COMMAND_LIST.getTotalExpectedTagByteLength()];
        buffer.get(temp);
         // this tag is not enumerated in the ChunkTagDefinitionEnumeration so create a generic tag
        seqCommandListTag = new ChunkTag(ChunkTagDefinition.TAG_SEQ_COMMAND_LIST, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_CREATOR.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        creatorTag = new StringValueChunkTag(ChunkTagDefinition.TAG_CREATOR, temp);

        temp = new byte[ChunkTagDefinition.TAG_MEMORY_SIZE_K.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        memorySizeKTag = new IntValueChunkTag(ChunkTagDefinition.TAG_MEMORY_SIZE_K, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_INTERFACE.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        interfaceTag = new IntValueChunkTag(ChunkTagDefinition.TAG_INTERFACE, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_DATA_START.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        dataStartTag = new IntValueChunkTag(ChunkTagDefinition.TAG_DATA_START, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_LAUNCH_TEMPLATE.getTotalExpectedTagByteLength()];
        buffer.get(temp);
         // this tag is not enumerated in the ChunkTagDefinitionEnumeration so create a generic tag
        lauchTemplateTag = new ChunkTag(ChunkTagDefinition.TAG_LAUNCH_TEMPLATE, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_PARAM_START.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        paramStartTag = new ChunkTag(ChunkTagDefinition.TAG_PARAM_START, temp);
        
        // confirm that expected TAG_PARA_START value enumeration matches the actual value
        if (!Arrays.equals(paramStartTag.value, USER_AREA_START_ADDRESS))
        {
        	throw new IllegalArgumentException("Cannot parse header. Invalid TAG_PARA_START value. Expected: 0x"+ Hex.encodeHexString(USER_AREA_START_ADDRESS) + ", received: 0x "+ Hex.encodeHexString(temp));
        }
                
        temp = new byte[ChunkTagDefinition.TAG_CREATION_DATE.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        creationDateTag = new IntValueChunkTag(ChunkTagDefinition.TAG_CREATION_DATE, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_PRODUCT_NAME.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        productNameTag = new StringValueChunkTag(ChunkTagDefinition.TAG_PRODUCT_NAME, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_PRODUCT_PART.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        productPartTag = new StringValueChunkTag(ChunkTagDefinition.TAG_PRODUCT_PART, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_USER_AREA_TEMPLATE.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        userAreaTemplateTag = new ChunkTag(ChunkTagDefinition.TAG_USER_AREA_TEMPLATE, temp);
        
        temp = new byte[ChunkTagDefinition.TAG_LOG_BATTERY.getTotalExpectedTagByteLength()];
        buffer.get(temp);
        logBatteryTag = new IntValueChunkTag(ChunkTagDefinition.TAG_LOG_BATTERY, temp);
        
        buffer.get(spacerBeforeEndTag);
        if (!Arrays.equals(spacerBeforeEndTag, SPACER_BYTES_BEFORE_END_TAG))
        {
        	throw new IllegalArgumentException("Invalid spacer before end tag: Expected:"+ Hex.encodeHexString(SPACER_BYTES_BEFORE_END_TAG).toUpperCase() +" received: " + Hex.encodeHexString(spacerBeforeEndTag).toUpperCase());
        }
        
        buffer.get(endTagBytes);
        if (!Arrays.equals(endTagBytes, END_TAG_BYTES))
        {
            throw new IllegalArgumentException("Invalid end tag value: Expected:"+ Hex.encodeHexString(END_TAG_BYTES).toUpperCase() +" received: " + Hex.encodeHexString(endTagBytes).toUpperCase());
        }
        
        // The reserved bytes are kept exactly as read, without any check, so getBytes writes them
        // back unchanged.
        buffer.get(reservedBytes);
        buffer.get(headerSuffix);
        
        if (!Arrays.equals(headerSuffix, HEADER_SUFFIX_BYTES))
        {
            throw new IllegalArgumentException("Invalid header suffix: Expected:"+ Hex.encodeHexString(HEADER_SUFFIX_BYTES).toUpperCase() +" received: " + Hex.encodeHexString(headerSuffix).toUpperCase());
        }

        int locationsLength = 0;
        int userNotesLength = 0;
        int launchedByTagLength = 0;
        int sensorsLength = 0;
        
        // read the next two bytes to see if the user area starts with the Locations tag
        if (buffer.limit() >= getUserAreaStartAddress()+2) // if there are more bytes after the end tag
        {
            int locationsTagStartAddress = getUserAreaStartAddress();
            		
            // Every lookup in the user area sets an absolute position from the user area start
            // plus the summed lengths. Each section constructor consumes all remaining bytes, so
            // continuing from the current position would not work.
            buffer.position(locationsTagStartAddress);
            // Mark and reset let the code peek at the tag number without consuming it, so the
            // bytes handed on start with the section's own tag.
            buffer.mark();
            byte[] nextTwoBytes = new byte[2];
            buffer.get(nextTwoBytes);
            buffer.reset();
            
            if (Arrays.equals(nextTwoBytes, Locations.TAG_NUMBER)) // if this is start bit for the Locations tag, read the locations tag bytes
            {
            	// Each optional section is given every remaining byte and decides its own length.
            	// Any IllegalArgumentException from these constructors is taken to mean the bytes
            	// ended early. Parsing then stops, later sections stay null and the header is
            	// marked incomplete, so parsing can be repeated once more bytes are available.
            	byte[] locationTagBytes = new byte[buffer.remaining()]; // pass all remaining bytes, the tag determines its own length
            	buffer.get(locationTagBytes);
            	try
            	{
            		setLocations( new Locations(locationTagBytes));
            	}
            	catch (IllegalArgumentException ie)
            	{
            		// handle exception caused by number of bytes in buffer < expected bytes for location tag.
            		log.info("Not enough bytes in buffer to complete parsing of location tag. Need more bytes.");
                	// header is not complete because there are not enough bytes in the bytearray to parse this tag
                	this.headerLoadingComplete = false;
                	return;
            	}
            	
            	// The next section's offset comes from the length of the re-serialized object, so
            	// that length must equal the bytes the section took in the input.
            	locationsLength = locations.getBytes().length;            	
            }
            else
            {
            	log.info("Header does not contain a locations tag");
            }
            
        }
        
        // check if next tag is a user notes tag
        if (buffer.limit() >= getUserAreaStartAddress()+locationsLength+1)
        {
            int userNotesStartAddress = getUserAreaStartAddress()+locationsLength;
            buffer.position(userNotesStartAddress);
            buffer.mark(); // mark current position
            byte nextByte = buffer.get();
            buffer.reset(); // go back to start position

            if (nextByte == UserNotes.TAG_NUMBER) // check if the byte we are looking at is the user notes tag
            {
            	byte[] userNotesTagBytes = new byte[buffer.remaining()];
            	buffer.get(userNotesTagBytes);
                try
                {
                	setUserNotes(new UserNotes(userNotesTagBytes));
                    
                }
        		catch (IllegalArgumentException ie)
        		{
	            	// handle exception caused by number of bytes in buffer < expected bytes for user notes tag tag.
	            	log.info("Not enough bytes in buffer to complette parsing of user notes");
	            	// header is not complete because there are not enough bytes in the bytearray to parse this tag
	            	this.headerLoadingComplete = false;
	            	return;
        		}
                userNotesLength = userNotes.getBytes().length;
            }
            else
            {
            	log.info("Header does not contain a user notes tag");
            }
            
        }
                
     // check if next tag is a Launched by tag
        if (buffer.limit() >= getUserAreaStartAddress()+locationsLength+userNotesLength+1)
        {
        	// The user notes object can add a null terminator that was not in the file, so one
        	// byte is dropped here. The reduced length also decides where the sensor section and
        	// the final end tag are looked for.
        	if ( (userNotes != null) && (userNotes.hasNullTerminatorAdded()) ) // exclude one byte for the null terminator if a user note tag was found and if a null terminator was added to make the string value contatin a null terminator
        	{
        		userNotesLength = userNotesLength-1;
        	}
        	
            int launchedByTagStartAddress = getUserAreaStartAddress() + locationsLength + userNotesLength ;
            buffer.position(launchedByTagStartAddress);
            buffer.mark(); // mark current position
            byte nextByte = buffer.get();
            buffer.reset(); // go back to start position
            if (nextByte == LaunchedBy.TAG_NUMBER) // check if the byte we are looking at is the launched by tag
            {
            	byte[] launchedByTagBytes = new byte[buffer.remaining()];
            	buffer.get(launchedByTagBytes);
                try
                {
                	setLaunchedBy(new LaunchedBy(launchedByTagBytes));
                }
        		catch (IllegalArgumentException ie)
        		{
	            	// handle exception caused by number of bytes in buffer < expected bytes for launched by tag tag.
	            	log.info("Not enough bytes in buffer to complete parsing of launched by tag");
	            	// header is not complete because there are not enough bytes in the bytearray to parse this tag
	            	this.headerLoadingComplete = false;
	            	return;
        		}
                launchedByTagLength = launchedBy.getBytes().length;
            }
            else
            {
            	log.info("Header does not contain a LaunchedBy tag");
            }
            
        }
        
        // check if there is a sensor section (starts with 0x27)
        if (buffer.limit() >= getUserAreaStartAddress()+locationsLength+userNotesLength+launchedByTagLength+1)
        {
        	int sensorStartAddress = getUserAreaStartAddress()+locationsLength+userNotesLength+launchedByTagLength;
        	buffer.position(sensorStartAddress);
        	buffer.mark();
        	byte nextByte = buffer.get();
        	buffer.reset();
        	
        	if (nextByte == Sensor.TAG_NUMBER) // check if the byte we are looking at is the Sensor Channel 1 tag
            {
        		byte[] sensorTagBytes = new byte[buffer.remaining()];
        		buffer.get(sensorTagBytes);
        		try
        		{
        			setSensors(new SensorCollection(sensorTagBytes));
        		}
        		catch(IllegalArgumentException ie)
            	{
        			// handle exception caused by number of bytes in buffer < expected bytes for sensors tag.
	            	log.info("Not enough bytes in buffer to complete parsing of sensors tag");
	            	// header is not complete because there are not enough bytes in the bytearray to parse this tag
	            	this.headerLoadingComplete = false;
	            	return;
        		}
        		
        		sensorsLength = sensors.getBytes().length;
        		

            }
            else
            {
            	log.info("Header does not contain any sensor tags or first sensor not found at expected position of "+sensorStartAddress);
            }
        }
               
        // The header counts as complete only when the two bytes right after the last section are
        // the end tag. Too few bytes, or any other value, leaves it incomplete.
        if (buffer.limit() >= getUserAreaStartAddress()+locationsLength+userNotesLength+launchedByTagLength+sensorsLength+2) // if there are more bytes after the end tag
        {
        	int endOfHeaderAddress = getUserAreaStartAddress()+locationsLength+userNotesLength+launchedByTagLength+sensorsLength;
        	buffer.position(endOfHeaderAddress);
        	temp = new byte[2];
        	buffer.get(temp); // get two bytes to see if they are the end tag bytes 0xFF
        	if (Arrays.equals(temp, END_TAG_BYTES))
        	{
        		headerLoadingComplete = true;
        	}
        	else
        	{
        		headerLoadingComplete = false;
        	}
        }
        else
        {
        	headerLoadingComplete = false;
        }
        
        if (headerLoadingComplete)
        {
        	log.debug("Header loading is complete. Parsing is finished.");
        }
        else
        {
        	log.debug("Header is not completely loaded, need more bytes to finish parsing complete header.");
        }
    }
        
    @Override
    public String toString()
    {
        String nl = System.getProperty("line.separator");

        StringBuilder sb = new StringBuilder("Header:\n");        
        sb.append("PREFIX: ").append(prefix).append(nl);
        sb.append((this.serialNumberTag.toString())).append(nl);
        sb.append(behaviorTag.toString()).append(nl);
        sb.append(programTag.toString()).append(nl);
        sb.append(firmwareVersionTag.toString()).append(nl);
        sb.append(headerRevisionTag.toString()).append(nl);
        sb.append(launchCountTag.toString()).append(nl);
        sb.append(launchParameters.toString()).append(nl);
        sb.append(seqCommandListTag.getName() + " (Not Enumerated)").append(nl);
        sb.append(creatorTag.toString()).append(nl);
        sb.append(memorySizeKTag.toString()).append(nl);
        sb.append(interfaceTag.toString()).append(nl);
        sb.append(dataStartTag.toString()).append(nl);
        sb.append(lauchTemplateTag.toString() + " (Not Enumerated)").append(nl);
        sb.append(paramStartTag.toString()).append(nl);
        sb.append(creationDateTag.toString()).append(nl);
        sb.append(productNameTag.toString()).append(nl);
        sb.append(productPartTag.toString()).append(nl);
        sb.append(userAreaTemplateTag.toString()+ " (Not Enumerated)").append(nl);
        sb.append(logBatteryTag.toString()).append(nl);

        sb.append("SPACER: ").append("0x").append(Hex.encodeHexString(spacerBeforeEndTag).toUpperCase()).append(nl);
        sb.append("TAG_END: ").append("0x").append(Hex.encodeHexString(endTagBytes).toUpperCase()).append(nl);
        sb.append("RESERVED BYTES: length ").append(reservedBytes.length).append(nl);
        sb.append("SUFFIX: ").append(Hex.encodeHexString(headerSuffix).toUpperCase()).append(nl);
        
        if (locations != null)
        {
        	sb.append(locations.toString()).append(nl);
        }
        else
        {
        	sb.append("No locations in header").append(nl);
        }
        
        if (userNotes != null)
        {
        	sb.append(userNotes.toString()).append(nl);
        }
        else
        {
        	sb.append("No user notes in header").append(nl);
        }
        
        if (launchedBy != null)
        {
        	sb.append(launchedBy.toString()).append(nl);
        }
        else
        {
        	sb.append("No LaunchedBy tag in header").append(nl);
        }
        
        if (dataAssistantTag != null)
        {
        	sb.append(dataAssistantTag.toString()).append(nl);
        }
        
        if (filteredSeriesTag != null)
        {
        	sb.append(filteredSeriesTag.toString()).append(nl);
        }
                
        if (sensors != null)
        {
        	sb.append(sensors.toString()).append(nl);
        }
        else
        {
        	sb.append("No sensors in header").append(nl);
        }
        
        
        // The closing end tag is printed only for a complete header. The value shown is the end
        // tag after the launch parameters, which must hold the same bytes.
        if (headerLoadingComplete)
        {
        	sb.append("TAG_END: ").append("0x").append(Hex.encodeHexString(endTagBytes).toUpperCase()).append(nl);
        }
        else
        {
        	sb.append("HEADER IS NOT COMPLETE. Some of the header data has not been loaded.");
        }
        
        return sb.toString();
    }

	/**
	 * This flag decides whether getBytes adds the closing end tag and whether recalculateAddresses
	 * changes anything.
	 */
	public void setHeaderLoadingComplete(boolean headerLoadingIsComplete)
	{
		this.headerLoadingComplete = headerLoadingIsComplete;
	}
	
	/** Returns true if the header has been loaded completely, otherwise returns false. This may occur when parsing a byte array, where the
	 *  byte array does not contain all bytes for the header.
	 */
	public boolean isHeaderLoadingComplete()
	{
		return this.headerLoadingComplete;
	}

	/**
	 * A null logger is ignored and the current loggers are kept.
	 */
	public void setDeviceLogWriter(Logger logger)
	{
		if (logger != null)
		{
			this.log = logger;
			this.deviceLogWriter = logger;
		}
	}
	
	/**
	 * This returns the class logger, not null, when no device logger was injected.
	 */
	public Logger getDeviceLogWriter()
	{
		return this.log;
	}

    public LaunchParameters getLaunchParameters()
    {
        return launchParameters;
    }

	public String getSerialNumber()
	{
		return this.serialNumberTag.getIntValue().toString();
	}

	public int getFirmwareVersion()
	{
		return this.firmwareVersionTag.getIntValue();
	}

	/** Returns the launch count value from the header
	 */
	public int getLaunchCount()
	{
		return launchCountTag.getIntValue();
	}
	
	public int getMemorySizeKilobytes()
	{
		return this.memorySizeKTag.getIntValue();
	}
	
	/**
	 * Gets the byte address where valid data starts in the file
	 */
	public int getDataStartByteAddress()
	{
		// The file pointer is converted to a bit address, and integer division turns it into a
		// byte address, dropping any leftover bits. For example, a bit address of 3300 gives byte
		// 412.
		long bitAddress = FilePointerConverter.convertDeviceDfpToBitAddress(this.dataStartTag.value); // convert TAG DATA_START to absolute byte address
		
		return (int) (bitAddress / 8);
		
	}
	
	
	
	public byte[] getDataStartFilePointerAddressBytes()
	{
		return this.dataStartTag.value;
	}
	
	public int getDataStartFilePointerAddressAsInt()
	{	
		int value = 0;
		// The raw pointer bytes are assembled big-endian with no conversion. The first byte is not
		// masked, but after the 24-bit shift only its own eight bits remain. So
		// 0x12,0x34,0x56,0x78 gives 0x12345678, and a first byte of 0x80 or more gives a negative
		// int.
		value = this.dataStartTag.value[0] << 24;
		value = value | (this.dataStartTag.value[1] & 0xff) << 16;
		value = value | (this.dataStartTag.value[2] & 0xff) << 8;
		value = value | (this.dataStartTag.value[3] & 0xff); 
		
		return value;
	}
	
	/**
	 * Get the byte address where the User Area starts
	 */
	public int getUserAreaStartAddress()
	{
		// Parsing requires the parameter start tag to equal USER_AREA_START_ADDRESS, so this
		// returns the same value for every parsed header.
		long bitAddress = FilePointerConverter.convertDeviceDfpToBitAddress(this.paramStartTag.value); // convert TAG PARA_START to absolute byte address
		
		return (int) (bitAddress / 8);
		
	}
	
	
	
	
    /** If true, logging instrument battery voltage will be enabled when the device is launched
     */
	public boolean isLoggingBattery()
	{
		// Any non-zero stored value counts as enabled.
		if (this.logBatteryTag.getIntValue().intValue() == 0x00)
		{
			return false;
		}
		else
		{
		return true;
		}
	}
	
	public void setLoggingBattery(boolean logBattery)
	{
		// The stored value is 1 for enabled and 0 for disabled. The changed flag is set only when
		// the stored value actually differs, and nothing in this class clears it.
		int newValue = logBattery ? (byte) 0x01 : (byte) 0x00; 
			
		if (newValue != this.logBatteryTag.getIntValue())
		{
			this.loggingBatteryValueChanged = true;
			
		}
		
		this.logBatteryTag.setIntValue(newValue);
	}
		
	
	public boolean isLoggingBatteryValueChanged()
	{
		return this.loggingBatteryValueChanged;
	}

	public String getProductName()
	{
		return this.productNameTag.getStringValue();
	}
	
	public String getProductPartNumber()
	{
		return this.productPartTag.getStringValue();
	}
	
	public String getCreator()
	{
		return this.creatorTag.getStringValue();
	}

	/**
	 * @return the locations
	 */
	public Locations getLocations()
	{
		return locations;
	}

	public void setLocations(Locations locations)
	{
		this.locations = locations;
	}
	
	/** Returns the creation date value from the header.
	 */
	public int getCreationDate()
	{
		return this.creationDateTag.getIntValue();
	}

	/**
	 * Returns the bytes for this header instance
	 */
	public byte[] getBytes()
	{
		// The header is rebuilt from the current field values, so changes made through setters and
		// recalculated addresses show up in the output.
		int locationsLength = 0;
		int userNotesLength = 0;
		int launchedByLength = 0;
		int sensorLength = 0;
		
		
		if (this.locations != null)
		{
			locationsLength = this.locations.getBytes().length;
		}
		
		if (this.userNotes != null)
		{
			userNotesLength = this.userNotes.getBytes().length;
		}
			
		if (this.launchedBy != null)
		{
			launchedByLength = this.launchedBy.getBytes().length;
		}
		
		if (this.sensors != null)
		{
			sensorLength = this.sensors.getBytes().length;
		}
		
		// The fixed part is assumed to serialize to exactly HEADER_LENGTH_UP_TO_LOCATIONS_TAG
		// bytes. If the fixed fields write more, put throws BufferOverflowException; if they write
		// fewer, the array ends in zero bytes.
		int bufferSize = HEADER_LENGTH_UP_TO_LOCATIONS_TAG + locationsLength + userNotesLength + launchedByLength + sensorLength;
		
		// if header is complete then add two additional bytes for the final header bytes at end
		if (this.isHeaderLoadingComplete())
		{
			// Only a complete header gets the closing end tag, which matches the check made during
			// parsing.
			bufferSize = bufferSize+2;
		}
		
		
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        
        // String.getBytes uses the platform default charset, and it has to produce the same four
        // bytes the prefix was read from.
        buffer.put(this.prefix.getBytes());
        buffer.put(this.serialNumberTag.getBytes());
        buffer.put( this.behaviorTag.getBytes());
        buffer.put(this.programTag.getBytes());
        buffer.put(this.firmwareVersionTag.getBytes());
        buffer.put(this.headerRevisionTag.getBytes());
        buffer.put(this.launchCountTag.getBytes());
        // This must run before the launch parameters and the data start tag are written, because
        // both hold addresses that depend on the lengths of the optional sections. It does nothing
        // while the header is incomplete, and serializing can set tagAddressesChanged as a side
        // effect.
        recalculateAddresses();
        buffer.put(this.launchParameters.getBytes());
        buffer.put(this.seqCommandListTag.getBytes());
        buffer.put(this.creatorTag.getBytes());
        buffer.put(this.memorySizeKTag.getBytes());
        buffer.put( this.interfaceTag.getBytes());
        buffer.put(this.dataStartTag.getBytes());
        buffer.put(this.lauchTemplateTag.getBytes());
        buffer.put(this.paramStartTag.getBytes());
        buffer.put(this.creationDateTag.getBytes());
        buffer.put(this.productNameTag.getBytes());
        buffer.put(this.productPartTag.getBytes());
        buffer.put(this.userAreaTemplateTag.getBytes());
        buffer.put(this.logBatteryTag.getBytes());
        buffer.put(this.spacerBeforeEndTag);
        buffer.put(this.endTagBytes);
        buffer.put(this.reservedBytes);
        buffer.put(this.headerSuffix);
        
	        // Optional sections are written in the order parsing expects them, and a zero-length
	        // section is left out.
	        if (locationsLength > 0)
	        {
	        	buffer.put(this.locations.getBytes());
	        }
	        
	        if (userNotesLength > 0)
	        {
	        	buffer.put(this.userNotes.getBytes());
	        }
	        
	        if (launchedByLength > 0)
	        {
	        	buffer.put(this.launchedBy.getBytes());
	        }
	        
	        if (sensorLength > 0)
	        {
	        	buffer.put(this.sensors.getBytes());
	        }
	        
        if (isHeaderLoadingComplete()) // if the header has been completed loaded then add the end tag bytes to the end of the header
        {
        	buffer.put(END_TAG_BYTES);
        }

        return buffer.array();
	}
	
	/** Returns true if any tag addresses were changed by recalculateAddresses().
	 */
	public boolean isTagAddressesChanged()
	{		
		return this.tagAddressesChanged;
	}

	/** Recalculates all tag addresses that change based on the length and size of the header. For example,
	 *  the "Data Start" tag, which is a file pointer in DFP format, points to the byte address in the file where
	 *  valid data starts. The data start address depends on the presence and length of the locations, user notes, launched by, and
	 *  sensor tags.
	 *  
	 *  This should be called before the header is written to the file to ensure address tags are correct before
	 *  write operation. This will also set the "tagAddressesChanged" flag if there is a change to any tags.
	 */
	public void recalculateAddresses()
	{
		
		// Until the closing end tag has been seen, the section lengths are not known to be final,
		// so every address is left unchanged.
		if (!isHeaderLoadingComplete())
		{
			log.info("Header is not complete, cannot recalculate tag addresses");
			return;
		}
		
		int locationsLength = (this.locations == null) ? 0: this.locations.getBytes().length;
		int userNotesLength = (this.userNotes == null) ? 0: this.userNotes.getBytes().length;
		int launchedByLength = (this.launchedBy == null) ? 0: this.launchedBy.getBytes().length;
		
		// Sensors follow locations, user notes and launched by, in that order, so their start is
		// the user area start plus those lengths. An absent section adds zero.
		int sensorStartAddress = getUserAreaStartAddress()+locationsLength+userNotesLength+launchedByLength;
		
		if (sensorStartAddress == launchParameters.getSensorStartByteAddress())
		{
			log.info("Sensor start address has not changed. Address: "+ sensorStartAddress);
		}
		else // address has changed, update it
		{
			log.info("Sensor start address has changed, changing address from byte address: "
					+ launchParameters.getSensorStartByteAddress() + " to byte address: "+ sensorStartAddress);
			launchParameters.setSensorStartByteAddress(sensorStartAddress);
			this.tagAddressesChanged = true;
		}
		
		int sensorLength = (this.sensors == null) ? 0: this.sensors.getBytes().length;
		
		// Data starts right after the sensor section and its two-byte end tag. For example,
		// sensors starting at byte 500 with 120 bytes give a data start of 622.
		int dataStartAddress = sensorStartAddress + sensorLength + END_TAG_NUM_BYTES; // address starts after the sensor section including the two byte END tag
		
		if (dataStartAddress == getDataStartByteAddress()) // if data start address has not changed
		{
			log.info("Data start address has not changed. Address: "+ dataStartAddress);
		}
		else // address has changed, update it
		{
			log.info("Data start address has changed, setting new address to: "+ dataStartAddress);
			
			this.setDataStartByteAddress(dataStartAddress);
			this.tagAddressesChanged = true;
		}
				
	}

	/**
	 * Sets the byte address where valid data starts in the file
	 * @param startAddress the byte address of the start of data
	 */
	protected void setDataStartByteAddress(int startAddress)
	{	
		// The byte address goes into the first three bytes of the tag value, and the fourth byte
		// is zero.
		byte[] temp = Converter.convertIntToThreeByteArray(startAddress);
		byte[] startAddressBytes = Arrays.copyOf(temp, 4);
		startAddressBytes[3] = 0x00;	// fourth byte is always 0x00	
				
		this.dataStartTag.value = startAddressBytes;
	}

	public String getHeaderAsFormattedHexSting(int bytesPerRow)
	{
		// This goes through getBytes, so it can also update the addresses and set the changed
		// flag.
		return ParserUtility.getFormattedHexStringForBytes(getBytes(), bytesPerRow);
	}
	
	/** Sets the user notes tag object. This should be used when adding a user notes to the header prior
	 *  to launching the device.
	 */
	public void setUserNotes(UserNotes userNotes)
	{
		this.userNotes = userNotes;
	}

	public void setLaunchedBy(LaunchedBy launchedBy)
	{
		this.launchedBy = launchedBy;
		
	}

	public void setSensors(SensorCollection sensors)
	{
		this.sensors = sensors;
	}
	
	
	public SensorCollection getSensorCollection()
	{
		return this.sensors;
	}

	/**
	 * @return the userNotes
	 */
	public UserNotes getUserNotes()
	{
		return userNotes;
	}

	/**
	 * @return the launchedBy
	 */
	public LaunchedBy getLaunchedBy()
	{
		return launchedBy;
	}

	/**
	 * This is kept current by recalculateAddresses, which runs inside getBytes.
	 */
	public int getSensorStartByteAddress()
	{
		return this.getLaunchParameters().getSensorStartByteAddress();
	}

	/**
	 * @return the dataAssistantTag
	 */
	public DataAssistantTag getDataAssistantTag()
	{
		return dataAssistantTag;
	}

	/**
	 * @param dataAssistantTag the dataAssistantTag to set
	 */
	public void setDataAssistantTag(DataAssistantTag dataAssistantTag)
	{
		this.dataAssistantTag = dataAssistantTag;
	}

	/**
	 * @return the filteredSeriesTag
	 */
	public FilteredSeriesTag getFilteredSeriesTag()
	{
		return filteredSeriesTag;
	}

	/**
	 * @param filteredSeriesTag the filteredSeriesTag to set
	 */
	public void setFilteredSeriesTag(FilteredSeriesTag filteredSeriesTag)
	{
		this.filteredSeriesTag = filteredSeriesTag;
	}


	
}
