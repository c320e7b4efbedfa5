package com.quanora.dil.communication.services;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.CommModuleType;
import com.quanora.dil.communication.CommandEvent;
import com.quanora.dil.communication.CommandEventListener;
import com.quanora.dil.communication.KeepAliveTimer;
import com.quanora.dil.communication.Protocol;
import com.quanora.dil.communication.codec.parser.ManufacturingDataParser;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.command.CheckARMSignatureCommand;
import com.quanora.dil.communication.command.CloseSessionCommand;
import com.quanora.dil.communication.command.CommandTimeoutException;
import com.quanora.dil.communication.command.ConfigureSensorAlarmsCommand;
import com.quanora.dil.communication.command.ConfigureSystemAlarmsCommand;
import com.quanora.dil.communication.command.GetLogDataCommand;
import com.quanora.dil.communication.command.GetOperationalStatisticsCommand;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.command.MultiBlockReadCommand;
import com.quanora.dil.communication.command.OpenHtSystemCommand;
import com.quanora.dil.communication.command.OserBatchCommand;
import com.quanora.dil.communication.command.OserBlockWriteCommand;
import com.quanora.dil.communication.command.OserCommand;
import com.quanora.dil.communication.command.SessionExpiredException;
import com.quanora.dil.communication.command.SetDataPlanCommand;
import com.quanora.dil.communication.command.SetHostIpAddressCommand;
import com.quanora.dil.communication.command.SetOperationalParametersCommand;
import com.quanora.dil.communication.command.SetPipelineCallTimeAndIntervalCommand;
import com.quanora.dil.communication.command.SetSystemTimeCommand;
import com.quanora.dil.communication.command.WriteARMFlashCommand;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.command.result.CommandResult;
import com.quanora.dil.communication.command.result.OpenSystemCommandResult;
import com.quanora.dil.communication.command.result.RSSICommandResult;
import com.quanora.dil.communication.payload.AlarmInfoResponse;
import com.quanora.dil.communication.payload.AlarmStateResponse;
import com.quanora.dil.communication.payload.AlarmValueResponse;
import com.quanora.dil.communication.payload.CloseSessionResponse;
import com.quanora.dil.communication.payload.CommGatewayModuleInfo;
import com.quanora.dil.communication.payload.DataBlock;
import com.quanora.dil.communication.payload.HtDeviceTable;
import com.quanora.dil.communication.payload.ManufacturingData;
import com.quanora.dil.communication.payload.OperationalParameters;
import com.quanora.dil.communication.payload.OperationalStatistics;
import com.quanora.dil.communication.payload.PipelineSystemId;
import com.quanora.dil.communication.payload.PipelineTime;
import com.quanora.dil.communication.payload.PipelineTimeInterval;
import com.quanora.dil.communication.payload.ReceivedSignalStrengthIndication;
import com.quanora.dil.communication.payload.SensorAlarmsResponse;
import com.quanora.dil.communication.payload.SystemAlarmSettings;
import com.quanora.dil.communication.payload.header.DataAssistantTag;
import com.quanora.dil.communication.payload.header.FilteredSeriesTag;
import com.quanora.dil.communication.payload.header.Header;
import com.quanora.dil.communication.payload.header.LaunchedBy;
import com.quanora.dil.communication.payload.header.Locations;
import com.quanora.dil.communication.payload.header.Sensor;
import com.quanora.dil.communication.payload.header.SensorCollection;
import com.quanora.dil.communication.payload.header.UserNotes;
import com.quanora.dil.communication.payload.message.GetLogDataResponse;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.MultiBlockReadResponse;
import com.quanora.dil.communication.util.Converter;
import com.quanora.dil.exception.CommFailedException;
import com.quanora.util.datatype.ByteUtilities;

import java.io.BufferedInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * This class contains the business logic of the Device Service interface but moves all
 * of the actual communication with the device (command definition, command creation,
 * command processing, command queueing) into its own object called DeviceCommunication.
 * This allows us to easily test the business logic of the device service classes without
 * 'real' communication, which means the business logic classes and their unit tests
 * are easier to maintain.
 *
 * In the OSER world, DeviceServiceOSER handles communication with a specific HOBO that
 * exists on any OSER module (OBUS devices and analog (i.e. Junebug)). Its job is to
 * communicate with the OSER on the individual U-modules, not the CCB on the base. So,
 * it has commands to do things like assign sensors, launch the logger, send the clock,
 * etc. It does not have commands to do things like get channel names or error codes -
 * these are handled by classes like AnalogDeviceService and ObusDeviceService.
 *
 */
public class DeviceServiceOSER implements DeviceService
{

    /**
     * Indicates maximum number blocks can be read in one MBR request.
     */
    public static final int MAX_LOG_BLOCKS = 1024 ;

    /**
     * Indicates number bytes in a block (fixed).
     */
    public static final int BLOCK_SIZE = 256 ;

    /**
     * A reference to the session that is maintained for this session.
     * Used to communicate with the logger.
     */
    private IoSession session ;

    /**
     * A reference to a log4j logger.
     */
    private Logger log = Logger.getLogger(DeviceServiceOSER.class) ;

    /**
     * An externally supplied logger for associating log messages with a single
     * device. This is useful when multiple updaters are being run in the same JVM.
     */
    private Logger deviceLogWriter = null;

    /**
     * Used internally to determine if a HOBOtalk session is currently open with the device.
     */
    protected boolean sessionActive = false ;

    /**
     * A list of listeners that will be notified when commands are sent and 
     * received from the device.
     */
    private CopyOnWriteArrayList<CommandEventListener> commandEventListenerList = new CopyOnWriteArrayList<CommandEventListener>() ;

    /**
     * Maximum number of seconds to wait for a device to respond to a command
     * before timing out and aborting the command.
     */
    private int commandTimeoutSeconds ;

    /**
     * A reference to the device communication class that handles the communication
     * with the device. It is used to send commands and parse responses. The device
     * service object delegates to the device communication object (keeps the logic
     * here from being too muddled).
     */
    private DeviceCommunication deviceCommunication ;

    /**
     * Runs the OSER-level operations (stop, status, clock, read, write, launch, batch). It wraps
     * the same deviceCommunication as the HOBOtalk commands in this class, so both kinds of
     * traffic share one channel. setOSERCommandExecutor can replace it.
     */
    private OSERCommandExecutor oserCommandExecutor;

    /**
     * Creates a new instance of DeviceService.
     *
     * @param session               the IO session to associate with this service (the connection to the logger).
     * @param isHtSystemOpen        whether an HT system is open.
     * @param commandTimeoutSeconds the maximum number of seconds to wait for a device to reply to a command.
     */
    public DeviceServiceOSER(IoSession session, boolean isHtSystemOpen, int commandTimeoutSeconds)
    {
        // A caller passing isHtSystemOpen = true makes verifyActiveSession pass at once, without
        // openSystem ever being sent on this instance.
        this.session = session ;
        this.sessionActive = isHtSystemOpen ;
        this.commandTimeoutSeconds = commandTimeoutSeconds ;

        // The DeviceCommunication is given this service, so it must be built inside the
        // constructor once session and commandTimeoutSeconds are set. The executor is then built
        // over that same instance.
        this.deviceCommunication = new DeviceCommunication(this) ;
        this.oserCommandExecutor = new OSERCommandExecutor(deviceCommunication, 3);
    }

    /**
     * Sets the device logger to use for logging.
     *
     * A device log writer instance must be passed in so that device messages (such as
     * command and response messages) can be associated with a single device during a
     * launch or download.
     *
     * @param logger the logger to use for logging messages.
     */
    @Override
    public void setDeviceLogger(Logger logger)
    {
        // Both fields are replaced, so every later message from this service goes to the supplied
        // logger, header parsing included. Until this runs, deviceLogWriter stays null and
        // getHeader passes null to the Header constructor.
        deviceLogWriter = logger;
        log = logger;

        // update keep alive timer logger if one exists
        if (session != null && session.containsAttribute("KEEP_ALIVE_TIMER"))
        {
            // The keep-alive timer lives in the session's attribute map under "KEEP_ALIVE_TIMER".
            // The cast requires whatever is stored there to be a KeepAliveTimer.
            KeepAliveTimer kaTimer = (KeepAliveTimer)session.getAttribute("KEEP_ALIVE_TIMER");
            kaTimer.setLogWriter(logger);
        }
    }

    /**
     * Gets the number of seconds this service should wait for device
     * replies to commands before timing out.
     *
     * @return the number of seconds this service should wait for device
     * replies to commands before timing out.
     */
    @Override
    public int getCommandTimeoutSeconds()
    {
        return commandTimeoutSeconds ;
    }

    /**
     * Gets the session for this device service.
     *
     * @return the session.
     */
    @Override
    public IoSession getSession()
    {
        return session ;
    }

    /**
     * Gets the command event listener list for this service.
     *
     * @return the list of listeners.
     */
    @Override
    public CopyOnWriteArrayList<CommandEventListener> getCommandEventListenerList()
    {
        return commandEventListenerList ;
    }

    /**
     * Creates a countdown latch for this service to use to manage synchronous
     * command data transfer. A new countdown latch must be created for each
     * synchronous command.
     *
     * @return the count down latch.
     */
    @Override
    public CountDownLatch createCountDownLatch()
    {
        // each request gets its own latch
        return new CountDownLatch(1);
    }

    /**
     * Close session.
     *
     * @param command the close session command, <code>CloseSessionCommand</code>
     * @return CloseSessionResponse with status and session id (delay). Returns null if no response expected.
     * @throws CommFailedException
     */
    @Override
    public CloseSessionResponse closeSession(CloseSessionCommand command) throws CommFailedException
    {
        // closeSession checks only that the MINA session is not closing, not sessionActive. A
        // close can therefore go out without a prior openSystem.
        if (session.isClosing())
        {
            log.info("Cannot send command, session has expired.") ;
            throw new SessionExpiredException() ;
        }

        CloseSessionResponse closeSessionResponse = null ;
        log.debug(command) ;

        // if a response is requested, wait for it, otherwise just fire the command and return
        if (command.isResponseRequested())
        {
            // A reply must carry at least 5 payload bytes before CloseSessionResponse is built
            // from them.
            final int BYTES_EXPECTED_COUNT = 5 ;
            MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
            byte expectedResponse = HoboTalkCommandDefinition.SESSION_CLOSE.getResponseId();
            if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
            {
                log.error("Command failure on closeSession") ;
                throw new CommFailedException("Command Failure on closeSession, CommandUtil.validateResponse failed") ;
            }

            closeSessionResponse = new CloseSessionResponse(response.getPayloadBytes()) ;
        } else
        {
            // fire command and do not wait for a response
            final long bytesWrittenBeforeCommand = session.getWrittenBytes() ;
            // The byte count reported in the event is the change in the session's written-byte
            // total around this write. It is not the command's declared length.
            WriteFuture wf = session.write(command) ;
            // A write not confirmed within the timeout is only logged. The event is still fired
            // and null is still returned, so callers cannot tell a lost close from a sent one.
            if (!wf.awaitUninterruptibly((long) (commandTimeoutSeconds * 1000)))
            {
                log.error("Error, closeSession bytes not sent.") ;
            }
            CommandUtil.fireCommandEvent(new CommandEvent(CommandEvent.EventType.COMMAND_SENT,
                                                          command,
                                                          (session.getWrittenBytes() - bytesWrittenBeforeCommand),
                                                          new Date()),
                                         commandEventListenerList) ;
        }
        return closeSessionResponse ;
    }

    /**
     * Get Manufacturing Data from device.
     *
     * @return ManufacturingData array with filled in fields from device (0x14 0x00)
     * @throws CommFailedException
     */
    @Override
    public ManufacturingData getManufacturingData() throws CommFailedException
    {
        // The manufacturing data reply must be at least 141 bytes before ManufacturingDataParser
        // reads it.
        final int BYTES_EXPECTED_COUNT = 141 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_MANUFACTURING_DATA) ;
        byte expectedResponse = HoboTalkCommandDefinition.GET_MANUFACTURING_DATA.getResponseId();
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on getManufacturingData") ;
            throw new CommFailedException("Command failure on getManufacturingData") ;
        }

        ManufacturingData mfgData = new ManufacturingDataParser().parse(response.getPayloadBytes()) ;
        return mfgData ;
    }

    /**
     * Gets to number of contiguous or repeated blocks to read starting at a specific index.
     *
     * @param list        the list of missing block addresses.
     * @param startIndex  the index at which to start looking for contiguous blocks.
     * @return the number of blocks the we can ask for at the given start index.
     */
    protected int getNumberOfContiguousBlocks(List<Integer> list, int startIndex)
    {
        // Counts a run of block addresses, each exactly BLOCK_SIZE above the one before, starting
        // at startIndex. The list must be in ascending address order; a duplicate or any gap ends
        // the run. The result is always at least 1. Example: [0, 256, 512, 1024] from index 0
        // gives 3, and from index 3 gives 1. An index outside the list throws
        // IndexOutOfBoundsException.
        int contiguousBlockCount = 1 ;
        int lastReadBlockAddress = list.get(startIndex) ;

        for (int i = (startIndex + 1) ; i < list.size() ; i++)
        {
            final int currentBlockAddress = list.get(i) ;
            // Contiguous means exactly one block apart, so 0 then 512 is two separate runs.
            if (currentBlockAddress != (lastReadBlockAddress + BLOCK_SIZE))
            {
                // if hits here, then we've found the end of contiguous blocks
                break ;
            } else
            {
                contiguousBlockCount++ ;
                lastReadBlockAddress = currentBlockAddress ;
            }
        }

        return contiguousBlockCount ;
    }

    /**
     * Sends requests to the device for the data blocks that are missing from the initial
     * multiblock read request and adds those blocks to the input MultiBlockReadResponse.
     *
     * @param  responseWithMissingBlocks the initial MultiblockReadResponse that has missing blocks.
     * @return the same instance of MultiBlockReadResponse that was passed in with all missing blocks
     * added if we were successful at retrieving them.
     * @throws CommFailedException if a non-recoverable error occurs (i.e. rx thread is down).
     */
    @Override
    public MultiBlockReadResponse getMissingBlocks(MultiBlockReadResponse responseWithMissingBlocks) throws CommFailedException
    {

        // Requests missing blocks one contiguous run at a time, so each MBR covers a gap-free
        // span. Blocks received are added to the response passed in, which is mutated in place and
        // returned.
        final List<Integer> missingBlocks = responseWithMissingBlocks.getListOfMissingBlockAddresses() ;
        // This is the caller's own object, not a copy. getHeader depends on this when it ignores
        // the return value.
        MultiBlockReadResponse originalResponse = responseWithMissingBlocks ;
        int missingBlockIndex = 0 ;

        log.info("Missing: " + missingBlocks.size() + " block(s).") ;
        for (; missingBlockIndex < missingBlocks.size() ; )
        {

            final int startingAddress = missingBlocks.get(missingBlockIndex) ;
            final int blockCount = getNumberOfContiguousBlocks(missingBlocks, missingBlockIndex) ;
            MultiBlockReadResponse newResponse ;
            try
            {
                // get the missing blocks from the device
                log.info("Requesting " + blockCount + " missing block(s) starting at address " + startingAddress) ;
                // Every failure, timeout or not, becomes a CommFailedException; the two catch
                // blocks differ only in log text. Blocks already merged from earlier runs stay in
                // the caller's response.
                newResponse = readMultipleBlocks(startingAddress, blockCount) ;
                log.info("Missing block MBR response: " + newResponse.getResponseStatus()) ;
            }
            catch (CommandTimeoutException cte)
            {
                log.info("Command timeout while requesting missing blocks.") ;
                throw new CommFailedException("Communication error calling getMissingBlocks()" + cte.getMessage()) ;
            }
            catch (Exception e)
            {
                // e.g. if rx has died
                log.info("Exception while requesting missing blocks.") ;
                throw new CommFailedException("Communication error calling getMissingBlocks()" + e.getMessage()) ;
            }

            // add the missing blocks to the original mbr response or stop if the new response didn't
            // return as many blocks as we expected to get
            final int numBlocksRecvd = newResponse.getSortedDataBlockSet().size() ;
            log.info("Received " + numBlocksRecvd + " block(s), adding them to original request") ;
            // Each block is merged into the original response. The command result is copied over
            // too, so after the loop it holds the result of the last run that returned any blocks.
            for (DataBlock block : newResponse.getSortedDataBlockSet())
            {
                log.info("Adding block address: " + block.getAddress()) ;
                originalResponse.addDataBlock(block) ;
                originalResponse.setCommandResultResponse(newResponse.getCommandResultResponse());
            }

            // if we didn't get as many as we thought back then we didn't get all the requested blocks
            if (numBlocksRecvd != blockCount) {
                // A short run stops the whole loop, and later runs are not requested. The response
                // status is then still short of ALL_BLOCKS_RECEIVED, so the caller decides whether
                // to call again.
                log.error("Unable to get all missing blocks in segment.") ;
                break ;
            }

            // Skip past the run just read. Example: missing [0, 256, 512, 2048] gives a 3-block
            // request at 0, then the index moves to 3 and a 1-block request goes out at 2048.
            missingBlockIndex += blockCount ;
        }

        return originalResponse ;
    }

    /**
     * Gets the current header from the device.
     *
     * Since we don't know the length of the header before we read it, we have to read the first
     * two blocks (the first 512 bytes) of the file and load the header partially using the
     * returned data. The header has a field called dataStartAddress that tells us the end of
     * the header. Once we know this address, we can continue to read the header if needed
     * to get a complete header.
     *
     * @return Header object with details of logger current/default header.
     * @throws CommFailedException If the header read fails (e.g. command timeout)
     */
    public Header getHeader() throws CommFailedException
    {
        // go get the first 2*256 = 512 bytes, or the first two blocks
        // We know all headers are at least 512 bytes long, so we can parse and determine
        // whether we need to read more to get all of the header of not
        log.debug("Getting first 2 blocks for header parsing") ;
        // Every header is at least 512 bytes, so the first two blocks are always enough for the
        // initial parse that yields dataStartAddress.
        MultiBlockReadResponse response = readMultipleBlocks(0, 2) ;
        final int maxRetries = 3 ;
        // FAILED aborts with no retry. Any other incomplete status goes to the missing-block
        // retries below.
        if (response.getResponseStatus().equals(MultiBlockReadResponse.Status.FAILED))
        {
            log.error("Command failure on getHeader") ;
            throw new CommFailedException("Command failure on getHeader.") ;
        }
        else
        {
            // retryCount runs from 0 to maxRetries inclusive, so at most 4 getMissingBlocks calls
            // are made. The loop ends early once all blocks are present.
            for (int retryCount = 0 ;
                retryCount <= maxRetries &&
                !response.getResponseStatus().equals(MultiBlockReadResponse.Status.ALL_BLOCKS_RECEIVED) ;        
                retryCount++)
            {
                response = getMissingBlocks(response) ;
            }

            if (!response.getResponseStatus().equals(MultiBlockReadResponse.Status.ALL_BLOCKS_RECEIVED))
            {
                log.info("Could not get complete header") ;
                throw new CommFailedException("Command failure on getHeader, could not get complete header") ;
            }
        }

        // Exactly two blocks were requested and all were received, so the sorted set's first and
        // last entries are the blocks at addresses 0 and 256.
        DataBlock block1 = response.getSortedDataBlockSet().first() ;
        DataBlock block2 = response.getSortedDataBlockSet().last() ;

        // The buffer starts at device byte address 0, so a buffer position equals a device byte
        // address. All the tag positions below rely on this.
        ByteBuffer buffer = ByteBuffer.allocate(2 * BLOCK_SIZE) ;
        buffer.put(block1.getData()) ;
        buffer.put(block2.getData()) ;

        // attempt to parse the two blocks to get the header.
        // handles the file info section, device info section and the launch params
        log.debug("Parsing initial 2 header blocks.") ;

        // This parse sees only 512 bytes. It fills the file info, device info and launch
        // parameters, while the user-area tags are parsed by hand further down.
        Header header = new Header(buffer.array(), deviceLogWriter) ;

        // get the address that marks the end/beginning of the data section of the log file
        int endOfHeaderAddress = header.getDataStartByteAddress() - 1 ;

        log.debug("Current end of header location after initial parse is " + endOfHeaderAddress) ;

        // -1 here means getDataStartByteAddress() returned 0. The end is then estimated as the
        // sensor start plus 15 * 200 = 3000 bytes.
        if (endOfHeaderAddress == -1) {
            log.debug("Start of data tag in header did not have valid value.") ;
            log.debug("Estimating end of header by assuming 15 sensors * 200 bytes each");
            endOfHeaderAddress = header.getSensorStartByteAddress() + (200*15) ;
        }

        // if end of header is past the 2 blocks read so far,
        // go get the rest of the header
        int numBlocksLeftToGet = (endOfHeaderAddress - 512) / BLOCK_SIZE ;
        // Blocks still needed past byte 512, rounded up. Example: an end of 1000 gives 488 / 256 =
        // 1 with 232 left over, so 2 blocks. An end of 768 gives exactly 1 block. An end below 512
        // gives 0 from Java's truncating division and a remainder that is not positive, so nothing
        // more is read.
        int remainingBytes = (endOfHeaderAddress - 512) % BLOCK_SIZE ;

        if (remainingBytes > 0) {
            numBlocksLeftToGet++ ;
        }

        log.debug("Num blocks left to get for header = " + numBlocksLeftToGet) ;
        if (numBlocksLeftToGet > 0)
        {
            log.info("Need to read more blocks to complete header parsing.") ;
            log.info("Getting rest of header in " + numBlocksLeftToGet + " block(s)") ;

            // Reading continues at byte 512, directly after the two blocks already held, which
            // keeps positions equal to addresses.
            MultiBlockReadResponse restOfBlocks = readMultipleBlocks(512, numBlocksLeftToGet) ;

            // do multiblock retries if necessary
            for (int retryCount = 0 ;
                retryCount <= maxRetries && !restOfBlocks.getResponseStatus().equals(MultiBlockReadResponse.Status.ALL_BLOCKS_RECEIVED) ;
                retryCount++)
            {
                log.info("Still missing header blocks, getting missing blocks. Retry count = " + retryCount) ;
                // getMissingBlocks adds blocks to restOfBlocks in place, so its return value is
                // not needed here.
                getMissingBlocks(restOfBlocks) ;
            }

            // This failure raises RuntimeException, while a failure on the first two blocks raises
            // CommFailedException. A caller catching only CommFailedException will not catch this
            // one.
            if (!restOfBlocks.getResponseStatus().equals(MultiBlockReadResponse.Status.ALL_BLOCKS_RECEIVED))
            {
                log.info("Could not get remaining header blocks") ;
                throw new RuntimeException("Could not get all blocks to parse header. (Too many retries on multiblock read)") ;
            }
            else
            {
                log.info("Remaining header blocks received. Resuming header parsing.") ;
                // The buffer is sized from the blocks actually received. Blocks are appended in
                // sorted order after blocks 0 and 256, and all were received, so address and
                // position still match.
                buffer = ByteBuffer.allocate((restOfBlocks.getNumberOfBlocksReceived() * BLOCK_SIZE) + (block1.getData().length + block2.getData().length)) ;
                buffer.put(block1.getData()) ;
                buffer.put(block2.getData()) ;
                for (DataBlock block : restOfBlocks.getSortedDataBlockSet())
                {
                    buffer.put(block.getData()) ;
                }
            }
        }
        else
        {
            log.debug("No more blocks needed to complete parsing of header") ;
        }

        // Only resets the position. Each tag below sets its own absolute position before reading.
        buffer.rewind() ;

        // parse the rest of the header that would not have been parsed by the parser
        int locationsTagStartAddress = header.getUserAreaStartAddress() ;      // this should point to the first byte of the locations tag, assuming it exists
        int locationsLength = 0 ;
        // The locations tag is expected at the user area start. A start beyond the buffer limit
        // makes position() throw IllegalArgumentException.
        buffer.position(locationsTagStartAddress) ;
        // mark/get/reset peeks at the tag number without moving the position, so the tag
        // constructor below sees its own tag bytes first.
        buffer.mark() ;
        byte[] nextTwoBytes = new byte[2] ;
        buffer.get(nextTwoBytes) ;
        buffer.reset() ;

        // The locations tag number is compared as two bytes. User notes, launched-by and sensor
        // tags are compared as one byte, and the data assistant and filtered series tags as an
        // unsigned short.
        if (Arrays.equals(nextTwoBytes, Locations.TAG_NUMBER))
        {
            log.info("Parsing locations tag") ;
            // Each tag constructor is handed every byte to the end of the buffer. The next tag's
            // position comes from getBytes().length, so each tag must measure only its own bytes.
            byte[] locationTagBytes = new byte[buffer.remaining()] ;
            buffer.get(locationTagBytes) ;
            Locations locations = new Locations(locationTagBytes) ;
            header.setLocations(locations) ;
            locationsLength = locations.getBytes().length ;
        }
        else
        {
            log.info("Header does not contain a locations tag. No locations to parse.") ;
        }

        // note the user notes tag always follows the locations tag immediately, so we know exactly where
        // it must start - no searching required
        int userNotesStartAddress = locationsTagStartAddress + locationsLength ;
        int userNotesLength = 0 ;
        // An absent tag leaves its length at 0, so the next tag is checked at the same position.
        buffer.position(userNotesStartAddress) ;
        buffer.mark() ;
        // This single-byte peek has no remaining() check. The position must be below the limit
        // here, or get() throws BufferUnderflowException.
        byte nextByte = buffer.get() ;
        buffer.reset() ;

        // TODO: is there a way to check if we have hit the codes section?
        if (nextByte == UserNotes.TAG_NUMBER)
        {
            log.info("Parsing user notes tag") ;
            byte[] userNotesTagBytes = new byte[buffer.remaining()] ;
            buffer.get(userNotesTagBytes) ;
            UserNotes userNotes = new UserNotes(userNotesTagBytes) ;
            header.setUserNotes(userNotes) ;
            userNotesLength = userNotes.getBytes().length ;
        }
        else
        {
            log.info("Header does not contain a user notes tag. No user notes to parse.") ;
        }

        // note the launched by tag always follows the user notes tag immediately, so we know exactly where
        // it must start - no searching required
        int launchedByTagStartAddress = locationsTagStartAddress + locationsLength + userNotesLength ;
        int launchedByTagLength = 0 ;
        // The launched-by tag sits at locations start + locations length + user notes length, for
        // example 413 + 20 + 30 = 463.
        buffer.position(launchedByTagStartAddress) ;
        buffer.mark() ;
        nextByte = buffer.get() ;
        buffer.reset() ;

        if (nextByte == LaunchedBy.TAG_NUMBER)
        {
            log.info("Parsing launched by tag") ;
            byte[] launchedByTagBytes = new byte[buffer.remaining()] ;
            buffer.get(launchedByTagBytes) ;
            LaunchedBy launchedByTag = new LaunchedBy(launchedByTagBytes)  ;
            header.setLaunchedBy(launchedByTag) ;
            launchedByTagLength = launchedByTag.getBytes().length ;
        }
        else
        {
            log.info("Header does not contain a LaunchedBy tag.") ;
        }


        // note the data assistant tag always follows the launched by tag immediately, so we know exactly where
        // it must start - no searching required
        int dataAssistantStartAddress = locationsTagStartAddress + locationsLength + userNotesLength + launchedByTagLength ;
        // The same cumulative rule applies, now with the launched-by tag length added. position()
        // throws if this lands past the limit.
        buffer.position(dataAssistantStartAddress) ;
        int dataAssistantTagLength = 0 ;

        // won't necessarily have these so must check for availability of bytes first
        if (buffer.remaining() >= 2)
        {
            // Fewer than 2 bytes left means no data assistant tag, and its length stays 0 for the
            // filtered series position.
            buffer.mark() ;
            int tagNum = BufferUtil.getUnsignedShort(buffer) ;
            buffer.reset() ;

            if (tagNum == DataAssistantTag.TAG_NUMBER)
            {
                // The tag is still parsed and stored on the header. Its length is needed to find
                // the filtered series tag and the sensors after it.
                log.warn("WARNING! Data assistant tag found. Bytes should be ignored by HOBOlink.") ;
                byte[] tagBytes = new byte[buffer.remaining()] ;
                buffer.get(tagBytes) ;
                DataAssistantTag tag = new DataAssistantTag(tagBytes)  ;
                dataAssistantTagLength = tag.getBytes().length ;
                header.setDataAssistantTag(tag) ;
            }
        }

        // note the filtered series tag always follows the data assistant tag immediately, so we know exactly where
        // it must start - no searching required
        int filteredSeriesAddress = locationsTagStartAddress + locationsLength + userNotesLength + launchedByTagLength + dataAssistantTagLength ;
        // This follows the data assistant tag immediately. The rule is the same as above: the sum
        // of all earlier tag lengths.
        buffer.position(filteredSeriesAddress) ;
        int filteredSeriesTagLength = 0 ;

        // won't necessarily have these so must check for availability of bytes first
        if (buffer.remaining() >= 2)
        {
            // As with the data assistant tag, fewer than 2 bytes left means no tag and a length of
            // 0.
            buffer.mark() ;
            int tagNum = BufferUtil.getUnsignedShort(buffer) ;
            buffer.reset() ;

            if (tagNum == FilteredSeriesTag.TAG_NUMBER)
            {
                log.warn("WARNING! Filtered Series tag found. Bytes should be ignored by HOBOlink.") ;
                byte[] tagBytes = new byte[buffer.remaining()] ;
                buffer.get(tagBytes) ;
                FilteredSeriesTag tag = new FilteredSeriesTag(tagBytes)  ;
                filteredSeriesTagLength = tag.getBytes().length ;
                header.setFilteredSeriesTag(tag) ;
            }
        }

        // try to parse sensor tags, if any exist
        int sensorStartAddress = locationsTagStartAddress + locationsLength + userNotesLength + launchedByTagLength + dataAssistantTagLength + filteredSeriesTagLength ;
        // Example: locations at 413 with 20 bytes, notes 30, launched-by 12, and no data assistant
        // or filtered series tags gives sensors at 475.
        buffer.position(sensorStartAddress) ;
        buffer.mark() ;
        nextByte = buffer.get() ;
        buffer.reset() ;

        // Sensors are the last part parsed, so no length is kept. SensorCollection receives
        // everything that remains.
        if (nextByte == Sensor.TAG_NUMBER)
        {
            log.info("Parsing sensor tag") ;
            byte[] sensorTagBytes = new byte[buffer.remaining()] ;
            buffer.get(sensorTagBytes) ;
            SensorCollection sensors = new SensorCollection(sensorTagBytes) ;
            header.setSensors(sensors) ;
        }
        else
        {
            log.info("Header does not contain any sensor tags or first sensor not found at expected position of " + sensorStartAddress) ;
        }

        log.info("Header loading and parsing is complete.") ;
        // Set only after every tag step has run. A failure above throws before this flag is set.
        header.setHeaderLoadingComplete(true);
        log.debug(header.toString());
        return header ;
    }

    /**
     * Sends a block of data to the device asking it to launch with the supplied header.
     *
     * @param header   the header to use for launching. Must have launch params set - trigger, logging start time, etc as returned by getHeader()
     *
     * @return true if successfully launched logger with header (if incoming header is same as header already on logger, then logger will launch - do not assume error)
     */
    @Override
    public boolean launchLogger(Header header)
    {
        // launchLogger returns false on step failures inside either launch path. A few checks,
        // such as a data start pointer that is not 4 bytes, throw RuntimeException instead.
        log.info("Launching with header: \n") ;
        ByteUtilities.logByteArray(log, 0, header.getBytes().length, header.getBytes()) ;

        // The session must carry a Protocol attribute under "PROTOCOL". Any value other than TCP
        // takes the UDP batch path.
        Protocol protocol = (Protocol)session.getAttribute("PROTOCOL") ;

        // need to set launched by tag
        header.setLaunchedBy(new LaunchedBy("HOBOlink")) ;

        // The LaunchedBy tag was replaced just above, before branching, so both paths write the
        // new value into the user area.
        if (protocol.equals(Protocol.TCP))
        {
            return tcpLaunch(header) ;
        }
        else
        {
            return udpLaunch(header) ;
        }
    }

    /**
     * Deletes the alarm definitions on the device.
     *
     * @return the result of the command.
     * @throws CommFailedException if an error occurs sending the command.
     */
    @Override
    public BasicCommandResult deleteAlarmDefinitions() throws CommFailedException
    {
        // Status byte 0 means deleted. Any other status raises CommFailedException with FAILURE,
        // and an invalid reply raises it with GENERAL_ERROR and RESPONSE_ERROR.
        verifyActiveSession() ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.DELETE_ALARM_DEFINITIONS) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.DELETE_ALARM_DEFINITIONS.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, 1))
        {
            log.error("Command failure on deleteAlarmDefinitions") ;
            throw new CommFailedException("Communication error calling m_DeviceService.setPipelineTime().", new CommandResult(BasicCommandResult.GENERAL_ERROR), CommFailedException.Reason.RESPONSE_ERROR) ;
        }

        if (response.getPayloadBytes()[0] == 0)
        {
            log.debug("Successfully deleted alarm definitions on device") ;
            return BasicCommandResult.SUCCESS ;
        } else
        {
            log.error("Error deleting alarm definitions on device") ;
            throw new CommFailedException("Communication error calling m_DeviceService.setPipelineTime().", new CommandResult(BasicCommandResult.FAILURE)) ;
        }

    }

    /**
     * Gets the filepointer address from the logger indicating the end of valid data
     * or the beginning of the previous lap's data.
     *
     * @return  long representing end of valid data
     */
    @Override
    public long getFilepointerFromLogger()throws CommFailedException{
        long eofPointer = 0 ;
        try
        {
            // Any failure is reduced to a CommFailedException. The cause's message is logged at
            // debug level only and is not attached.
            eofPointer = oserCommandExecutor.executeGetFilePointerCommand();
        }
        catch (Exception e)
        {
            log.debug("getFilepointerFromLogger failed, error is " + e.getMessage()) ;
            throw new CommFailedException ("Communication error calling m_DeviceService.getFilepointerFromLogger()");
        }
       
        return eofPointer;
    }

    @Override
    public byte getStatus() throws CommFailedException{
        // No session check is made here. tcpLaunch reads a status of 0 from this call as stopped.
        return oserCommandExecutor.executeGetStatusCommand();
    }


    /**
     * Sets the IP address of the host server.
     *
     * @param ipAddress the IP address to assign to the server.
     * @return BasicCommandResult indicating success or failure
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public BasicCommandResult setHostIPAddress(String ipAddress) throws CommFailedException
    {
        // Success needs both a status of 0 and the device echoing back exactly the address sent. A
        // null or different echo is a failure even when the status is 0.
        verifyActiveSession() ;
        final int BYTES_EXPECTED_COUNT = 1 ;
        SetHostIpAddressCommand command = new SetHostIpAddressCommand(ipAddress) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = command.getExpectedResponse();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on setHostIPAddress") ;
            throw new CommFailedException("Communication error calling m_DeviceService.setHostIPAddress()", new CommandResult(BasicCommandResult.FAILURE)) ;
        }
        ByteBuffer buffer = ByteBuffer.wrap(response.getPayloadBytes()) ;
        byte responseStatus = buffer.get() ;

        if (responseStatus == 0)
        {
            // The echoed address is all payload bytes after the status byte.
            String returnedAddress = ParserUtility.getStringFromBuffer(buffer, buffer.remaining()) ;
            if (returnedAddress != null && returnedAddress.equals(ipAddress))
            {
                log.debug("Successfully set ip address on device") ;
                return BasicCommandResult.SUCCESS ;
            }
            else
            {
                log.error("IP Address returned from logger does not match what was sent, logger ip is: " + returnedAddress + " address sent is: " + ipAddress) ;
                throw new CommFailedException("Communication error calling m_DeviceService.setHostIPAddress()", new CommandResult(BasicCommandResult.FAILURE)) ;
            }
        }
        else
        {
            log.error("Error setting ip address on device") ;
            throw new CommFailedException("Communication error calling m_DeviceService.setHostIPAddress()", new CommandResult(BasicCommandResult.FAILURE)) ;
        }
    }

    /**
     * Gets the IP address the server is assigned.
     *
     * @return the server IP address.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public String getHostIPAddress() throws CommFailedException
    {
        verifyActiveSession() ;

        final int BYTES_EXPECTED_COUNT = 1 ;

        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_HOST_IP_ADDR) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);

        byte expectedResponse = HoboTalkCommandDefinition.GET_HOST_IP_ADDR.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on getHostIPAddress") ;
            throw new CommFailedException("Communication error calling getHostIPAddress(): ") ;
        }
        ByteBuffer buffer = ByteBuffer.wrap(response.getPayloadBytes()) ;
        byte responseStatus = buffer.get() ;

        // Only statuses 2 and 3 raise. Every other status, 0 included, returns the bytes after the
        // status byte as the address string.
        switch (responseStatus)
        {
            case 2:
                throw new CommFailedException("getIPAddress returned status 2, CGM unresponsive") ;
            case 3:
                throw new CommFailedException("getIPAddress returned status 3, Error sending command") ;
            default:
                String response_String = ParserUtility.getStringFromBuffer(buffer, buffer.remaining()) ;
                return response_String ;
        }
    }

    /**
     * Stops the logger, sets its clock, writes the launch parameters and header tags
     * and then launches it. After this call succeeds, logging will begin with the
     * new header that was made suitable for use by the call to getHeader().
     *
     * @param header   the header to use for launching. Must have launch params set - trigger, logging start time, etc as returned by getHeader()
     * @return true if successfully launched logger with supplied header.
     */
    protected boolean tcpLaunch(Header header)
    {
        // Order: stop, confirm stopped, set clock, prepare launch parameters, write launch
        // parameters, data start pointer, battery flag, user-area tags, and launch last. Any
        // failure after the stop returns false with the logger left stopped and possibly partly
        // written.
        log.info("Performing TCP launch...") ;
        long launchStart = System.currentTimeMillis() ;

        try
        {
            log.info("Stopping logger") ;
            oserCommandExecutor.executeStopCommand() ;
            log.debug("Logger stop command completed") ;
        }
        catch (Exception e)
        {
            log.error("Launch: Error stopping logger") ;
            return false ;
        }

        try
        {
            // The device must report status 0 after the stop before anything is written.
            byte result = oserCommandExecutor.executeGetStatusCommand();
           
            if(result != 0) {
                log.error("Launch: Error logger did not stop after stop command, status: " + result);
                return false ;
            }
            log.info("Logger status is stopped");
        }
        catch (Exception e)
        {
            log.error("Launch: Error getting logger status") ;
            return false ;
        }

       int iTime = 0;
        try
        {
            // SET THE LOGGER'S CLOCK
            log.info("Setting the logger's clock") ;
            iTime = oserCommandExecutor.executeSetClockCommand();
        }
        catch (Exception e)
        {
            log.error("Launch: Set Clock Command Failed") ;
            return false ;
        }

        try{

            // SET THE LOGGER'S CLOCK
            log.info("Setting the logger's clock") ;
            // iTime takes the value from this later call, so that value is the one used as the
            // load time and as the base for checkLoggingTime.
            iTime = oserCommandExecutor.executeSetClockCommand();

        }
        catch (Exception e)
        {
            log.error("Launch: Set Clock Command Failed") ;
            return false ;
        }
        

        // The load time is in the time base returned by the set clock command, the same one
        // checkLoggingTime compares against.
        header.getLaunchParameters().setLoadTime(iTime);
        
        // This may move the logging start time forward. It must run before
        // getLaunchParameters().getBytes() below, or the adjusted time is not sent.
        checkLoggingTime(header,iTime);


        // Launching always disables the trigger and resets the wrap count. recalculateAddresses
        // then runs after these changes, before the data start pointer is read.
        header.getLaunchParameters().setTriggerEnabled(false) ;
        header.getLaunchParameters().setWrapCount(0) ;
        header.recalculateAddresses() ;

        // set the first invalid data pointer to be the new data start location
        int dataStartBitAddress = header.getDataStartFilePointerAddressAsInt();
        // The data end is set equal to the data start, so the freshly launched logger holds no
        // valid data.
        header.getLaunchParameters().setDataEndBitAddress(dataStartBitAddress) ;

        // SEND THE LAUNCH PARAMETERS TO THE LOGGER
        byte[] byLPData = header.getLaunchParameters().getBytes() ;
        // Drops the first 2 bytes and the last byte of the serialized parameters. Example: 30
        // bytes become 27 bytes, covering indexes 2 to 28.
        byLPData = Arrays.copyOfRange(byLPData, 2, (byLPData.length - 1)) ;   // don't copy over the launch parameter tag or end of tag addresses

        // write the launch parameters in chunks of 10 bytes
        log.info("Writing launch parameters into logger") ;
        byte[] byData = new byte[10] ;
        int dataIndex = 0 ;
        // The launch parameters are written from device byte 28, and chunk n goes to 28 +
        // dataIndex.
        int iLPStart = 28 ;
        while (dataIndex < byLPData.length)
        {
            int iNumBytes ;
            // A chunk is 10 bytes unless fewer than 10 remain. Example: 27 bytes go as 10 at 28,
            // 10 at 38, then 7 at 48.
            if (dataIndex + 9 >= byLPData.length)
            {
                iNumBytes = byLPData.length - dataIndex ;
            }
            else
            {
                iNumBytes = 10 ;
            }

            // byData is reused across chunks. On the last, shorter chunk its tail still holds
            // bytes from the previous chunk; only the first iNumBytes are sent.
            System.arraycopy(byLPData, dataIndex, byData, 0, iNumBytes) ;
            try
            {
                log.info("Executing write command - Address: " + ((long)iLPStart + (long)dataIndex) + " Num bytes: " + iNumBytes + " Data hex: " + ParserUtility.getFormattedHexStringForBytes(byData, 1)) ;
                oserCommandExecutor.executeWriteCommand((long)iLPStart + (long)dataIndex, iNumBytes, byData);
                dataIndex += iNumBytes ;
            }
            catch (Exception e)
            {
                log.error("Launch: Write Command Failed") ;
                return false ;
            }
        }
     
        // set the data start address header field (198)
        byte[] dataStartFilePointer = header.getDataStartFilePointerAddressBytes() ;
        // Exactly 4 bytes are required. This throws rather than returning false.
        if (dataStartFilePointer.length != 4)
        {
            throw new RuntimeException("Invalid data start file pointer. Should be 4 bytes but got " + dataStartFilePointer.length) ;
        }

        try
        {
            log.info("Setting data start address to " + header.getDataStartByteAddress()) ;
            log.info("Executing write command - Address: " + 198 + " Num bytes: " + 4 + "  Data hex: " + ParserUtility.getFormattedHexStringForBytes(dataStartFilePointer, 1)) ;
            // A write protection command precedes each header-field write here, in udpLaunch and
            // in writeDefaultHeaderToLogger.
            oserCommandExecutor.executeWriteProtectionCommand();
            oserCommandExecutor.executeWriteCommand(198, 4, dataStartFilePointer);
        }
        catch (Exception e)
        {
            log.error("Launch: Writing data start value failed") ;
            return false ;
        }

        // TODO: get tag value for logging battery flag
        if (header.isLoggingBatteryValueChanged())
        {
            // Only written when the header reports a change. The array has 2 bytes, but only 1 is
            // written, to byte 287.
            byData = new byte[2] ;
            log.info("Logging battery flag has changed, setting log battery to " + header.isLoggingBattery() + " on logger") ;
            byData[0] = (byte)(header.isLoggingBattery() ? 0x01 : 0x00) ;
            try
            {
                log.info("Executing write command - Address: " + 287 + " Num bytes: " + 1 + "  Data hex: " + ParserUtility.getFormattedHexStringForBytes(byData, 1)) ;
                oserCommandExecutor.executeWriteProtectionCommand();
                oserCommandExecutor.executeWriteCommand(287, 1, byData);
            }
            catch (Exception e)
            {
                log.error("Launch: Log Battery Command Failed") ;
                return false ;
            }
        }
        else
        {
            log.info("Logging battery flag has not changed, not writing tag to logger.");
        }


        // note this current location can also be determined from the headers getUserAreaStartAddress() method
        int currentHeaderPosition = 413 ;

        // encode and write locations to logger if they exist
        if (header.getLocations() != null)
        {
            // The user-area tags go out from byte 413 in the order locations, user notes,
            // launched-by. That is the order getHeader reads them from the user area start, and
            // each tag's address depends on the lengths before it.
            log.info("Writing locations to logger.");
            byData = new byte[10] ;
            int iBlockIndex = 0 ;
            byte[] byLocations = header.getLocations().getBytes() ;
            while (iBlockIndex < byLocations.length)
            {
                // iWriteSize drops below 10 only on the last chunk. Example: 23 tag bytes go as
                // 10, 10 and 3.
                int iWriteSize = 10 ;
                for (int i = 0 ; i < 10 ; i++)
                {
                    if (iBlockIndex >= byLocations.length)
                    {
                        iWriteSize = i ;
                        break ;
                    }
                    byData[i] = byLocations[iBlockIndex] ;
                    iBlockIndex++ ;
                }

                try
                {
                    log.info("Executing write command - Address: " + (long)currentHeaderPosition + " Num bytes: " + iWriteSize + " Data hex: " + ParserUtility.getFormattedHexStringForBytes(byData, 1)) ;
                    oserCommandExecutor.executeWriteCommand(currentHeaderPosition, iWriteSize, byData);
                    // currentHeaderPosition carries across all three tags, so each tag starts
                    // right where the previous one ended.
                    currentHeaderPosition += iWriteSize ;
                }
                catch (Exception e)
                {
                    log.error("Launch: Write Locations Failed") ;
                    return false ;
                }
            }
        }
        else
        {
            log.info("Header does not contain locations tag, skipping locations tag write");
        }

        // encode and write user notes (deployment notes) to logger if they exist
        if (header.getUserNotes() != null)
        {
            log.info("Writing user notes to logger.");
            byData = new byte[10] ;
            int iBlockIndex = 0 ;
            byte[] byUserNotes = header.getUserNotes().getBytes() ;
            while (iBlockIndex < byUserNotes.length)
            {
                int iWriteSize = 10 ;
                for (int i = 0 ; i < 10 ; i++)
                {
                    if (iBlockIndex >= byUserNotes.length)
                    {
                        iWriteSize = i ;
                        break ;
                    }
                    byData[i] = byUserNotes[iBlockIndex] ;
                    iBlockIndex++ ;
                }

                try
                {
                    log.info("Executing write command - Address: " + (long)currentHeaderPosition + " Num bytes: " + iWriteSize + " Data hex: " + ParserUtility.getFormattedHexStringForBytes(byData, 1)) ;
                    oserCommandExecutor.executeWriteCommand(currentHeaderPosition, iWriteSize, byData);
                    currentHeaderPosition += iWriteSize ;
                }
                catch (Exception e)
                {
                    log.error("Launch: Write User Notes (Deployment notes) failed") ;
                    return false ;
                }
            }
        }
        else
        {
            log.info("Header does not contain a user notes tag, skipping user notes tag write");
        }

        // encode and write LaunchedBy to logger
        if (header.getLaunchedBy() != null)
        {
            log.info("Writing LaunchedBy tag to logger.");
            byData = new byte[10] ;
            int iBlockIndex = 0 ;
            byte[] byLaunchedBy = header.getLaunchedBy().getBytes() ;
            while (iBlockIndex < byLaunchedBy.length)
            {
                int iWriteSize = 10 ;
                for (int i = 0 ; i < 10 ; i++)
                {
                    if (iBlockIndex >= byLaunchedBy.length)
                    {
                        iWriteSize = i ;
                        break ;
                    }
                    byData[i] = byLaunchedBy[iBlockIndex] ;
                    iBlockIndex++ ;
                }

                try
                {
                    log.info("Executing write command - Address: " + (long)currentHeaderPosition + " Num bytes: " + iWriteSize + " Data hex: " + ParserUtility.getFormattedHexStringForBytes(byData, 1)) ;
                    oserCommandExecutor.executeWriteCommand(currentHeaderPosition, iWriteSize, byData);
                    currentHeaderPosition += iWriteSize ;
                }
                catch (Exception e)
                {
                    log.error("Launch: Write LaunchedBy tag failed") ;
                    return false ;
                }
            }
        }
        else
        {
            log.info("Header does not contain a LaunchedBy tag, skipping user LaunchedBy tag write");
        }

        // custom channel names are not written to the header
        // TODO:

        // LAUNCH LOGGING NOW!!!
        log.info("Header has been updated, executing launch command.");
        try
        {
            double d1 = System.currentTimeMillis();
            // Logging starts only here. Every earlier false return leaves the logger stopped.
            oserCommandExecutor.executeLaunchCommand() ;  // TODO: should we look at this response?
            log.debug("Launch Command took " + ((System.currentTimeMillis()) - d1)/1000.0 + " secs");
        }
        catch (Exception e)
        {
            log.error("Launch: Launch Command Failed") ;
            return false ;
        }

        // Whole seconds only, because long division truncates.
        log.debug("Entire launch took " + (System.currentTimeMillis() - launchStart)/1000 + " secs") ;
        return true ;
    }

    // launches the logger using a batch command and OSER block writes
    protected boolean udpLaunch(Header header)
    {
        log.info("Performing UDP launch") ;

        // Addresses are recalculated before the data start pointer is read for the batch.
        header.recalculateAddresses() ;

        OserBatchCommand batch = new OserBatchCommand();

        // first add the commands for stopping logging and setting the clock to the batch
        final OserCommand stopCommand = OSERCommandGenerator.createOSERStopCommand() ;

        // The set clock command is built from this same Calendar, so the load time below and the
        // clock sent to the logger come from one instant. Setting the time zone does not change
        // getTimeInMillis.
        Calendar myCal = Calendar.getInstance() ;
        TimeZone myTimeZone = TimeZone.getTimeZone("UTC") ;
        myCal.setTimeZone(myTimeZone);
        int iTime = (int)(myCal.getTimeInMillis()/1000);
        // Converts Unix seconds to the OSER time base named in this comment, matching the base
        // used by checkPICClockDrift.
        iTime = iTime - 946684800; // start time for OSER time field is January 1, 2000
        OserCommand setClockCommand = OSERCommandGenerator.createSetClockCommand(myCal);

        // Batch order: stop, set clock, write protection, data start write to 198, then an
        // optional write protection and battery write to 287.
        batch.addOserCommand(stopCommand);
        batch.addOserCommand(setClockCommand);

        // set the address where the new data will be written to
        byte[] dataStartFilePointer = header.getDataStartFilePointerAddressBytes() ;
        if (dataStartFilePointer.length != 4)
        {
            throw new RuntimeException("Invalid data start file pointer. Should be 4 bytes but got " + dataStartFilePointer.length) ;
        }

        log.info("Setting data start address in batch command.") ;
        batch.addOserCommand(OSERCommandGenerator.createWriteProtectionCommand());

        final OserCommand dataStartWriteCommand = OSERCommandGenerator.createWriteCommand(198, 4, dataStartFilePointer) ;
        batch.addOserCommand(dataStartWriteCommand);


        // TODO: get tag value for logging battery flag
        if (header.isLoggingBatteryValueChanged())
        {
            byte[] batteryData = new byte[2] ;
            log.info("Logging battery flag has changed, setting log battery value to " + header.isLoggingBattery() + " in batch command") ;
            batteryData[0] = (byte)(header.isLoggingBattery() ? 0x01 : 0x00) ;
            batch.addOserCommand(OSERCommandGenerator.createWriteProtectionCommand());
            final OserCommand writeCommand = OSERCommandGenerator.createWriteCommand(287, 1, batteryData) ;
            batch.addOserCommand(writeCommand);
        }
        else
        {
            log.info("Logging battery flag has not changed, not writing tag to logger.");
        }

        // stop the logger, set the clock and write the logging battery value
        BasicCommandResult result = oserCommandExecutor.executeOserBatchCommand(batch);
        log.info("Sending batch command for stopping logger, setting logger clock and setting log battery tag");

        // Any result other than SUCCESS ends the launch. Nothing else has been sent beyond the
        // batch.
        if (!result.equals(BasicCommandResult.SUCCESS)) {
            log.error("Error in udp launch  batch command for stopping logger, setting logger clock and setting log battery tag");

            return false;
        } else {
            log.info("Batch command succeeded in udp launch for stopping logger, setting logger clock and setting log battery tag");
        }

        // On failure this throws RuntimeException. It is not caught here, so it propagates instead
        // of returning false.
        checkPICClockDrift();

        // Timing starts after the batch, so the logged launch time leaves it out.
        long launchStart = System.currentTimeMillis() ;

        // iTime was computed locally above, not returned by the device as in tcpLaunch.
        header.getLaunchParameters().setLoadTime(iTime) ;
        
        checkLoggingTime(header,iTime);


        header.getLaunchParameters().setTriggerEnabled(false) ;
        header.getLaunchParameters().setWrapCount(0) ;

        // set the first invalid data pointer to be the new data start location
        int dataStartBitAddress = header.getDataStartFilePointerAddressAsInt();
        header.getLaunchParameters().setDataEndBitAddress(dataStartBitAddress) ;

        // SEND THE LAUNCH PARAMETERS TO THE LOGGER
        byte[] byLPData = header.getLaunchParameters().getBytes() ;
        // Same trimming as in tcpLaunch: the tag bytes at the front and the last byte are dropped.
        byLPData = Arrays.copyOfRange(byLPData, 2, (byLPData.length - 1)) ;   // don't copy over the launch parameter tag or end of tag addresses

        int iLPStart = 28 ;
        log.info("Writing launch parameters to logger with Oser block write command, iLPStart is: " + iLPStart + ", length is: " + byLPData.length);
        // All launch parameters go out in one block write to byte 28, where tcpLaunch uses 10-byte
        // writes to the same addresses.
        result = oserBlockWrite(iLPStart, byLPData);

        if (!result.equals(BasicCommandResult.SUCCESS)) {
            log.error("Error writing launch parameters to logger");
            return false;
        } else {
            log.info("Launch parameters successfully written to logger");
        }

        // note this current location can also be determined from the headers getUserAreaStartAddress() method
        int currentHeaderPosition = 413 ;
        
        // encode locations if they exist
        byte [] byLocations = new byte[0];
        // An absent tag contributes an empty array, so the tags that are present stay contiguous
        // from 413.
        if (header.getLocations() != null){
            log.info("Locations will be updated on logger.");
            byLocations = header.getLocations().getBytes();
        } else {
            log.info("Header does not contain locations tag, skipping locations tag write");
        }

        
        // encode user notes (deployment notes) if they exist
        byte [] byUserNotes = new byte[0];
        if (header.getUserNotes() != null){
            log.info("User notes will be updated on logger.");
            byUserNotes = header.getUserNotes().getBytes();
        } else {
            log.info("Header does not contain a user notes tag, skipping user notes tag write");
        }
        
       // encode LaunchedBy if it exists
        byte [] byLaunchedBy = new byte[0];
        if (header.getLaunchedBy() != null){
            log.info("Lauched by will be updated on logger.");
            byLaunchedBy = header.getLaunchedBy().getBytes();
        } else {
            log.info("Header does not contain a launchedBy tag, skipping LaunchedBy tag write");
        }
        
        
        // custom channel names are not written to the header
        // TODO:Add  the code for this when we implement it


        ByteBuffer writeBuffer = ByteBuffer.allocate(byLocations.length+byUserNotes.length+byLaunchedBy.length);
        // Concatenated in the same order as tcpLaunch and getHeader: locations, user notes,
        // launched-by.
        writeBuffer.put(byLocations);
        writeBuffer.put(byUserNotes);
        writeBuffer.put(byLaunchedBy);
        
        // With all three tags absent the buffer limit is 0 and nothing is written.
        if (writeBuffer.limit() > 0){
            log.info("Writing location, user notes and launched by tag to logger with Oser block write command");
            try {
                // This is split into block writes of at most 512 bytes. A failed block throws
                // CommFailedException, which makes the launch return false.
                writeBufferUsingOserBlockWriteCommand(currentHeaderPosition,writeBuffer);
            } catch (Exception e) {
                log.error("Error writing locations, user notes and launched by tag to logger: " + e.getMessage());
                return false;
            }
            log.info("Locations, user notes and launched by tag successfully written to logger");
        }

        log.info("Executing launch command.");
        try
        {
            double d1 = System.currentTimeMillis();
            oserCommandExecutor.executeLaunchCommand() ;
            log.debug("Launch Command took " + ((System.currentTimeMillis()) - d1)/1000.0 + " secs");
        }
        catch (Exception e)
        {
            log.error("Launch: Launch Command Failed") ;
            return false ;
        }

        log.debug("Entire launch took " + (System.currentTimeMillis() - launchStart)/1000 + " secs") ;
        return true ;

    }

    // verifies logging isn't starting before now.
    // if needed, moves the logging start time forward by whole logging intervals
    // so it stays on the grid
    private void checkLoggingTime(Header header, int launchTime) {

        // Times are in seconds, in the same base as launchTime. A start time of 0 means unset.
        int startTime = header.getLaunchParameters().getLoggingTime();

        // A start more than 5 s after launch is kept as is. Example: start 1010 with launch 1000
        // launches with a 10 s delay.
        if (startTime - 5 > launchTime) {
             log.info("Will launch logger with a delay of " + (startTime - launchTime) + " secs");
        } else {
            // A start of 0 means start logging at the launch time.
            if (startTime != 0){
                log.info("Logging start time is too close to / before current server time, adjusting...");
                int loggingInterval = header.getLaunchParameters().getLoggingInterval();
                // Moves the start forward by the fewest whole intervals that put it more than 5 s
                // after launch, so it stays on its original interval grid. Example: start 1000,
                // launch 1100, interval 60 gives (105 / 60 + 1) * 60 = 120, so the new start is
                // 1120. Start 1045 with launch 1040 gives 1105.
                if (loggingInterval > 0) {
                    // the fewest whole intervals that start logging more than 5 secs after launchTime
                    header.getLaunchParameters().setLoggingTime(startTime + ((launchTime + 5 - startTime) / loggingInterval + 1) * loggingInterval);
                } else {
                    // With no positive interval there is no grid to keep, so logging starts at the
                    // launch time.
                    header.getLaunchParameters().setLoggingTime(launchTime);
                }
            } else {
                header.getLaunchParameters().setLoggingTime(launchTime);
            }
        }
    }

    private void writeBufferUsingOserBlockWriteCommand(int startWritePosition, ByteBuffer buffer) throws CommFailedException
    {
        log.debug("Writing buffer of length " + buffer.limit() + " to device at byte address " + startWritePosition);
        // Always writes from index 0 up to the limit, whatever position the caller left.
        buffer.rewind();

        // Example: 1200 bytes from 413 go as 512 at 413, 512 at 925 and 176 at 1437.
        final int MAX_OSER_BLOCK_WRITE_SIZE = 512;
        int currentPosition = startWritePosition;

        while (buffer.hasRemaining())
        {
            byte[] bytes = null;
            if (buffer.remaining() > MAX_OSER_BLOCK_WRITE_SIZE)
            {
                bytes = new byte[MAX_OSER_BLOCK_WRITE_SIZE];
            }
            else
            {
                bytes = new byte[buffer.remaining()];
            }
            buffer.get(bytes);
            log.debug("Writing " + bytes.length + " bytes to byte address " + currentPosition);
            final BasicCommandResult result = oserBlockWrite(currentPosition, bytes);
            if (!result.equals(BasicCommandResult.SUCCESS))
            {
                // Stops at the first failed block. Earlier blocks stay written.
                throw new CommFailedException("Error writing " + bytes.length + " bytes to byte address " +  currentPosition);
            }
            currentPosition = currentPosition + bytes.length;
        }

        log.debug("Buffer successfully written to device.");
    }
    
    // Compares the logger clock returned by the get clock command with the clock expected from the
    // round trip latency and logs the difference
   private void checkPICClockDrift() {

        try
        {
            // Example: now = 100 and then = 104 gives an estimate of 102. An odd round trip of 3
            // gives then - 1, because integer division truncates.
            log.info("Checking PIC clock drift...");

            // now in seconds since January 1, 2000
            int now = (int)(System.currentTimeMillis()/1000 - (long)946684800);
     
            // get actual PIC internal clock time
            int lgrTime = oserCommandExecutor.executeGetClockCommand();

            // now in seconds since January 1, 2000, after the response was received
            int then = (int)(System.currentTimeMillis()/1000 - (long)946684800);

            // estimate what the device clock time will be, given how long it took to send / receive
            // this assumes that it took 1/2 the total time for each send / receive
            int correctLoggerClock = then - (then-now)/2;

            // display stats so we can see how much drift there is
            log.info("Took " + (then - now) + " sec to send getClockCommand and receive response.");
            log.info("Actual logger clock (from K command): " + lgrTime);
            log.info("Theoretical logger clock (based on latency): " + correctLoggerClock);

            // use absolute value of deltas
            int delta = Math.abs(correctLoggerClock - lgrTime);
            if (correctLoggerClock < lgrTime)
            {
                log.info("Logger clock is fast by " + delta + " sec.");
            }
            else if (correctLoggerClock > lgrTime)
            {
                log.info("Logger clock is slow by " + delta + " sec.");
            }
            else
            {
                log.info("Logger clock perfectly matches theoretical clock.");           
            }

            return ;

        }
        catch (Exception e){
            // Any failure, including one from the get clock command, becomes an unchecked
            // RuntimeException that keeps the cause.
            throw new RuntimeException("checkPICClockDrift failed with message: " + e.getMessage(),e);
        }
    }


    /**
     * Attempts to read bytes from device
     *
     * @param startAddress memory address of data
     * @param numberOfBytesToRead number of bytes to read
     * @return 0x45 followed by the data
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
   @Override
   public byte[] read(int startAddress, int numberOfBytesToRead) throws CommFailedException {

        log.debug("Entering method read(), the 'E' command, at address " + startAddress)  ;
        log.debug(" reading " + numberOfBytesToRead + " bytes") ;

        // The session check runs after the entry logging but before any traffic.
        verifyActiveSession() ;

        byte[] loggerData;
        try{

            loggerData = oserCommandExecutor.executeReadCommand(startAddress, numberOfBytesToRead);

        } catch(Exception e) {
                log.error("Exception encountered in read() method. " + e.getMessage(),e);
                throw new CommFailedException("Communication error calling read()" + e.getMessage());
        }

        return loggerData;
    }

 /**
     * Sends a configuration command to the device
     *
     * @param iSlot  0- no slot, 1-slot 0, 2-slot 1, 3-slot 2, 4-slot 3
     * @param iSubCommand S - set, R - read
     * @param iChannelNum 0-59
     * @param byData variable length byte array of up to 4 bytes
     * @return the bytes returned by the configuration command
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public byte[]  configure ( int iSlot,  int iSubCommand, int iChannelNum, byte[] byData) throws CommFailedException {


        log.debug("Entering configure() command");

        verifyActiveSession();
        try{

           // Any executor exception becomes a CommFailedException carrying only its message.
           byte [] result = oserCommandExecutor.executeConfigurationCommand(iSlot, iSubCommand, iChannelNum,  byData);
           return result;

        } catch(Exception e) {

            throw new CommFailedException("Communication error calling configure(). " + e.getMessage());
        }

    }

    /**
     * Gets the current wrap count as recorded by the logger.
     *
     * @return the current wrap count as an int.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
   @Override
   public int getWrapCount() throws CommFailedException{
       
       try
       {
           // The wrap count is 2 bytes read from device byte 54. This call makes no session check.
           final int WRAP_COUNT_ADDRESS = 54;
           final int WRAP_COUNT_BYTE_LENGTH = 2;

           byte[] result = oserCommandExecutor.executeReadCommand(WRAP_COUNT_ADDRESS, WRAP_COUNT_BYTE_LENGTH);
           return Converter.convertToInteger(result, 0, WRAP_COUNT_BYTE_LENGTH); 
       }
       catch (Exception e)
       {
           log.error("Error getting wrap count");
           throw new CommFailedException("Error getting wrap count");
       }
   }
    /**
     * Gets the current time from the device.
     *
     * @return the time returned by the get clock command as a long
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public long getClock() throws CommFailedException{

        try
        {
            // No session check is made. The int returned by the executor is widened to long.
            long time = oserCommandExecutor.executeGetClockCommand();
            return time;
        }
        catch (Exception e)
        {
            log.error("Error calling getClock") ;
            throw new CommFailedException("Communication error calling getClock()") ;
        }
    }


    /**
     * Sends a command to the device to begin communicating via the HOBOtalk protocol
     * on the current session.
     *
     * @return the result of the open system command.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public OpenSystemCommandResult openSystem() throws CommFailedException
    {
        // Already-open sessions return SUCCESS without sending anything, so openSystem can be
        // called more than once.
        if (sessionActive)
        {
            log.info("Attempted to open a HOBOtalk session that was already open, ignoring command.") ;
            return OpenSystemCommandResult.SUCCESS ;
        }

        OpenSystemCommandResult result = null ;
        OpenHtSystemCommand command = new OpenHtSystemCommand() ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);

        // At least 2 payload bytes are needed: [0] is the result code and [1] is the device
        // session id.
        if (!CommandUtil.validateResponse(command.getExpectedResponse(), response, 2))
        {
            // command validation failed
            sessionActive = false ;
            result = OpenSystemCommandResult.GENERAL_ERROR ;
            throw new CommFailedException("Communication error calling openSystem(). Result is:" + result.getDescription(),  new CommandResult(result)) ;
        }

        // validate result returned for success or not
        result = OpenSystemCommandResult.findCode(response.getPayloadBytes()[0]) ;
        // On success the session id byte is stored as the "DEVICE_SESSION_ID" session attribute,
        // and sessionActive becomes true.
        if (result.equals(OpenSystemCommandResult.SUCCESS))
        {
            // save the session ID in the IoSession attribute map
            session.setAttribute("DEVICE_SESSION_ID", response.getPayloadBytes()[1]) ;
            sessionActive = true ;
            log.debug("HT open system success") ;
        } else
        {
            // couldn't open session
            log.error("HT open system failure: " + result.toString()) ;
            sessionActive = false ;
            throw new CommFailedException("Communication error calling openSystem().", new CommandResult(result));
        }
        return result ;
    }
    /**
     * Sends a command to the device to terminate
     * communication via the HOBOtalk protocol.
     *
     * @return the result of the command.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public BasicCommandResult closeSystem() throws CommFailedException
    {
        // Needs an active session. sessionActive is cleared only when the device returns status 0;
        // on any failure it stays true.
        if (! sessionActive)
        {
            log.error("Cannot close HoboTalk system, no active session") ;
            throw new CommFailedException("Communication error calling closeSystem().", new CommandResult(BasicCommandResult.GENERAL_ERROR)) ;
        }

        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.CLOSE_HT_SYS) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.CLOSE_HT_SYS.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, 1))
        {
            log.error("Command failure on closeSystem") ;
            throw new CommFailedException("Communication error calling closeSystem().", new CommandResult(BasicCommandResult.GENERAL_ERROR)) ;
        }

        if (response.getPayloadBytes()[0] == 0)
        {
            sessionActive = false ;
            log.debug("Successfully closed HoboTalk system on device") ;
            return BasicCommandResult.SUCCESS ;
        } else
        {
            log.error("Error closing HoboTalk system on device") ;
            throw new CommFailedException("Communication error calling closeSystem().", new CommandResult(BasicCommandResult.FAILURE)) ;
        }
    }

    /**
     * Sends the command that finishes the ARM firmware upgrade. Does not wait for a response.
     */
    @Override
    public BasicCommandResult upgradeARMFirmware() {
        log.info("Attempting to execute upgradeARMFirmware") ;

        // Returns GENERAL_ERROR instead of throwing when no session is open. SUCCESS is returned
        // once the write is attempted, even if it is not confirmed within the timeout.
        if (! sessionActive)
        {
            log.error("Cannot finalize the upgrade ARM firmware, no active session") ;
            return BasicCommandResult.GENERAL_ERROR ;
        }

        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.UPGRADE_ARM_FIRMWARE) ;
        final long bytesWrittenBeforeCommand = session.getWrittenBytes() ;
        WriteFuture wf = session.write(command) ;
        if (!wf.awaitUninterruptibly((long) (commandTimeoutSeconds * 1000)))
        {
            log.error("Error, upgradeARMFirmware bytes not sent.") ;
        }

        CommandUtil.fireCommandEvent(new CommandEvent(CommandEvent.EventType.COMMAND_SENT,
                command,
                (session.getWrittenBytes() - bytesWrittenBeforeCommand),
                new Date()),
                commandEventListenerList);

        return BasicCommandResult.SUCCESS;
    }

    /**
     * Writes a block of firmware to the ARM flash.
     *
     * @param pageNumberHi 8 high order bits of the page number.
     * @param pageNumberLo 8 low order bits of the page number.
     * @param programBlock the block of firmware to write to flash.
     * @return BasicCommandResult indicating success or failure
     */
    @Override
    public BasicCommandResult writeArmFlash(byte pageNumberHi, byte pageNumberLo, byte[] programBlock) {
        log.info("Entering writeArmFlash") ;

        // verifyActiveSession throws an unchecked RuntimeException here, unlike the GENERAL_ERROR
        // return in upgradeARMFirmware.
        verifyActiveSession() ;

        WriteARMFlashCommand command = new WriteARMFlashCommand(pageNumberHi, pageNumberLo, programBlock) ;

        MessagePayload response = null ;
        try
        {
            // Send failures are only logged and response stays null. The outcome is then decided
            // by validateResponse and reported as a result code, never thrown.
            response = deviceCommunication.sendSynchronousCommand(command, 3);
        }
        catch (CommFailedException e)
        {
            log.error(e.getMessage(), e) ;
        }

        byte expectedResponse = command.getExpectedResponse() ;

        if (!CommandUtil.validateResponse(expectedResponse, response, 1))
        {
            log.error("Command failure on writeArmFlash") ;
            return BasicCommandResult.GENERAL_ERROR ;
        }

        // Status byte 0 means the page was written. Any other value gives FAILURE.
        if (response.getPayloadBytes()[0] == 0)
        {
            log.debug("Successfully wrote firmware to flash") ;
            return BasicCommandResult.SUCCESS ;
        } else
        {
            log.error("Error writing firmware to flash") ;
            return BasicCommandResult.FAILURE ;
        }
    }

    /**
     * Checks a block of firmware to verify it was written successfully by the writeArmFlash call.
     *
     * @param pageNumberHi 8 high order bits of the page number.
     * @param pageNumberLo 8 low order bits of the page number.
     * @param crcBytes     The CRC-16-CCITT (high byte and low byte) value for the block of program code contained in page(s) referenced by pageNumberHi, pageNumberLo, and pageCount
     * @return BasicCommandResult indicating success or failure
     */
    @Override
    public BasicCommandResult checkARMSignature(int pageNumberHi, int pageNumberLo, byte[] crcBytes) {

        log.info("Entering checkARMSignature") ;

        verifyActiveSession() ;

        // This overload takes a two-part page number as ints. The one below takes three bytes.
        CheckARMSignatureCommand command = new CheckARMSignatureCommand(pageNumberHi, pageNumberLo, crcBytes) ;

        MessagePayload response = null ;
        try
        {
            response = deviceCommunication.sendSynchronousCommand(command, 3);
        }
        catch (CommFailedException e)
        {
            log.error(e.getMessage(), e) ;
        }

        byte expectedResponse = command.getExpectedResponse() ;

        if (!CommandUtil.validateResponse(expectedResponse, response, 1))
        {
            log.error("Command failure on checkARMSignature") ;
            return BasicCommandResult.GENERAL_ERROR ;
        }

        if (response.getPayloadBytes()[0] == 0)
        {
            log.debug("Successfully Successfully checked firmware CRC") ;
            return BasicCommandResult.SUCCESS ;
        } else
        {
            log.error("Error checking firmware CRC") ;
            return BasicCommandResult.FAILURE ;
        }
    }

   /**
     * Checks a block of firmware to verify it was written successfully by the writeArmFlash call.
     *
     * @param pageNumberHi 8 high order bits of the page number.
     * @param pageNumberMid 8 middle order bits of the page number.
     * @param pageNumberLo 8 low order bits of the page number.
     * @param crcBytes     The CRC-16-CCITT (high byte and low byte) value for the block of program code contained in the referenced page(s)
     * @return BasicCommandResult indicating success or failure
     */
    @Override
    public BasicCommandResult checkARMSignature(byte pageNumberHi, byte pageNumberMid, byte pageNumberLo, byte[] crcBytes) {

        log.info("Entering checkARMSignature") ;

        verifyActiveSession() ;

        CheckARMSignatureCommand command = new CheckARMSignatureCommand(pageNumberHi, pageNumberMid, pageNumberLo, crcBytes) ;

        MessagePayload response = null ;
        try
        {
            response = deviceCommunication.sendSynchronousCommand(command, 3);
        }
        catch (CommFailedException e)
        {
            log.error(e.getMessage(), e) ;
        }

        byte expectedResponse = command.getExpectedResponse() ;

        if (!CommandUtil.validateResponse(expectedResponse, response, 1))
        {
            log.error("Command failure on checkARMSignature") ;
            return BasicCommandResult.GENERAL_ERROR ;
        }

        if (response.getPayloadBytes()[0] == 0)
        {
            log.debug("Successfully checked firmware CRC") ;
            return BasicCommandResult.SUCCESS ;
        } else
        {
            log.error("Error checking firmware CRC") ;
            return BasicCommandResult.FAILURE ;
        }
    }

    @Override
    public BasicCommandResult stopSystem() throws CommFailedException
    {
        log.info("Attempting to execute stopSystem") ;

        verifyActiveSession() ;

        try
        {
            // Any executor failure becomes a CommFailedException with FAILURE. SUCCESS only means
            // the stop command did not throw.
            oserCommandExecutor.executeStopCommand() ;
        }
        catch (Exception e)
        {
            throw new CommFailedException("Communication error calling m_DeviceService.stopSystem().", new CommandResult(BasicCommandResult.FAILURE)) ;
        }

        return BasicCommandResult.SUCCESS ;
    }

    /**
     * Sets the clock on the device.
     *
     * @return the value returned by the set clock command
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public int setClock() throws CommFailedException
    {
        log.info("Attempting to execute setClock") ;

        verifyActiveSession() ;
        int response = 0;
        try
        {
            // Returns the value from the executor's set clock command, the same kind tcpLaunch
            // uses as its load time.
            response = oserCommandExecutor.executeSetClockCommand();
            return response;

        }
        catch (Exception e)
        {
            log.error("Command failure on setClock().") ;
            throw new CommFailedException("Command failure on setClock. " + e.getMessage()) ;
        }
    }

    /**
     * Sends a block of data to the device to write at a specific address. In order to write
     * a larger payload, the caller must make multiple calls to this method.
     *
     * @param lDataAddress        the starting address at which to write the data.
     * @param iDataBytes        total bytes being written with this call.
     * @param byData          byte array of bytes being written to the device
     * @return the result of the command.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public BasicCommandResult writeDataBlock(long lDataAddress, int iDataBytes, byte[] byData) throws CommFailedException
    {
        log.info("Attempting to execute write command");

        verifyActiveSession() ;

        try {
             // Data is passed through unchanged. Callers write larger payloads as several calls at
             // increasing addresses.
             oserCommandExecutor.executeWriteCommand(lDataAddress, iDataBytes, byData);
        }
        catch (Exception e)
        {
            throw new CommFailedException ("Command Failure executeWriteCommand. "  + e.getMessage(), new CommandResult(BasicCommandResult.FAILURE));
        }
        return BasicCommandResult.SUCCESS;
    }


    /**
     * Gets the operational statistics from the device.
     *
     * @param clearAllStatsAfterReporting                 Clears all statistics if <b>true</b>.
     * @param clearUnansweredKnockKnockTotalAfterReporting Clears unanswered knock-knock sequence total if <b>true</b>.
     * @param clearReceivedBytesTotal                     Clears total number of received bytes since last counter reset if <b>true</b>.
     * @param clearTransmittedBytesTotal                  Clears total number of transmitted bytes since last counter reset if <b>true</b>.
     * @return statistics from the device.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public OperationalStatistics getOperationalStatistics(boolean clearAllStatsAfterReporting,
                                                          boolean clearUnansweredKnockKnockTotalAfterReporting,
                                                          boolean clearReceivedBytesTotal,
                                                          boolean clearTransmittedBytesTotal) throws CommFailedException
    {
        log.info("Entering command getOperationalStatistics") ;

        verifyActiveSession() ;

        // A minimum of 11 bytes is required. Longer replies are accepted and passed whole to
        // OperationalStatistics.
        final int MIN_RESPONSE_BYTES_EXPECTED_COUNT = 11 ;
        HoboTalkCommand command = new GetOperationalStatisticsCommand(clearAllStatsAfterReporting,
                                                                      clearUnansweredKnockKnockTotalAfterReporting,
                                                                      clearReceivedBytesTotal,
                                                                      clearTransmittedBytesTotal) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_OPERATIONAL_STATISTICS.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, MIN_RESPONSE_BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on GET_OPERATIONAL_STATISTICS") ;
            throw new CommFailedException("Command failure on GET_OPERATIONAL_STATISTICS") ;
        }

        OperationalStatistics stats = new OperationalStatistics(response.getPayloadBytes()) ;

        return stats ;
    }

    /**
     * Gets the current operational parameters on this session (last set valued).
     *
     * @return current operational parameters.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public OperationalParameters getOperationalParameters() throws CommFailedException
    {
        log.info("Getting operational parameters") ;

        verifyActiveSession() ;

        // A minimum of 8 bytes is required before OperationalParameters parses the reply.
        final int MIN_RESPONSE_BYTES_EXPECTED_COUNT = 8 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_OPERATIONAL_PARAMETERS) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_OPERATIONAL_PARAMETERS.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, MIN_RESPONSE_BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on GET_OPERATIONAL_PARAMETERS") ;
            throw new CommFailedException("Command failure on GET_OPERATIONAL_PARAMETERS") ;
        }

        OperationalParameters params = new OperationalParameters(response.getPayloadBytes()) ;

        return params ;

    }

    public BasicCommandResult oserBlockWrite(int startAddress, byte[] blockData) {

        // wrap the data before sending
        OserBlockWriteCommand command = new OserBlockWriteCommand(startAddress, blockData);

        // No session check is made. Problems are reported as results: GENERAL_ERROR for a send
        // failure or an invalid reply, FAILURE for a nonzero device status.
        MessagePayload response = null;
        try
        {
            response = deviceCommunication.sendSynchronousCommand(command, 3);
       }
        catch (CommFailedException e)
        {
            log.error(e.getMessage(), e) ;
        }

        byte expectedResponse = command.getExpectedResponse() ;

        if (!CommandUtil.validateResponse(expectedResponse, response, 1))
        {
            log.error("Command failure on oserBlockWrite, address:" + startAddress) ;
            return BasicCommandResult.GENERAL_ERROR ;
        }

        if (response.getPayloadBytes()[0] == 0)
        {
            log.debug("OserBlockWrite succeeded at address " + startAddress) ;
            return BasicCommandResult.SUCCESS ;
        } else
        {
            log.error("Error during OserBlockWrite at address: " + startAddress) ;
            return BasicCommandResult.FAILURE;
        }
    }


    /**
     * Maps the sensors, gathers OBUS packets
     *
     * @return string of board number, slot number,sensor number, sensor ID, packet data(time, channel state and data packet),packet stat, hop stats
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public byte[] mapSensorsCommand() throws CommFailedException
    {
        log.debug("Entering method DeviceService.mapSensorsCommand") ;
        verifyActiveSession();

        MessagePayload response = null;
         try
        {
            // Any failure becomes a CommFailedException without the cause. On success the raw
            // payload bytes are returned unparsed.
            response = oserCommandExecutor.executeAttachedSensorsCommand();
        }
        catch (Exception e)
        {
            log.error("Command failure on mapSensorsCommand") ;
            throw new CommFailedException ("Communication error calling mapSensorsCommand(), calling executeAttachedSensorsCommand");
        }
        return response.getPayloadBytes();
    }


    /**
     * Sends the write protection command to the device.
     *
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public void writeProtection() throws CommFailedException
    {
        log.debug("Entering method DeviceService.writeProtection") ;
        verifyActiveSession();

        try
        {
            oserCommandExecutor.executeWriteProtectionCommand();
        }
        catch (Exception e)
        {
            log.error("Command failure on writeProtection") ;
            throw new CommFailedException ("Communication error calling writeProtection()");
        }
    }

    /**
     * Gets the relay default pulse width and relay parameters.
     *
     * @return Default Relay State as a byte array.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public byte[] getDefaultRelayStateAndPulseWidth() throws CommFailedException
    {
        log.debug("Entering method DeviceService.getDefaultRelayStateAndPulseWidth") ;
        verifyActiveSession();

        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_DEFAULT_STATE) ;
        // The reply must have at least 6 bytes. The payload is returned raw, status byte included.
        final int BYTES_EXPECTED_COUNT = 6 ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_DEFAULT_STATE.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on GET_DEFAULT_STATE") ;
            throw new CommFailedException("Communication error calling getDefaultRelayStateAndPulseWidth(); Command failure on GET_DEFAULT_STATE") ;
        }

        return response.getPayloadBytes();
    }

    /**
     * Gets the relay state values.
     * @return Relay State as a byte array.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public byte[] getRelayState() throws CommFailedException
    {
        log.debug("Entering method DeviceService.getRelayState") ;
        verifyActiveSession();

        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_RELAY_STATE) ;
        // The reply must have at least 2 bytes, returned raw.
        final int BYTES_EXPECTED_COUNT = 2 ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_RELAY_STATE.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on GET_RELAY_STATE") ;
            throw new CommFailedException("Communication error calling getRelayState; GET_RELAY_STATE") ;
        }

        return response.getPayloadBytes();
    }

    /**
     * Gets the system ID.
     *
     * @return the system ID as a PipelineSystemId object.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public PipelineSystemId getPipelineSystemId() throws CommFailedException
    {
        // The public interface form always checks the session first.
        return getPipelineSystemId(true) ;
    }

    // overload that allows skipping the active session check
    public PipelineSystemId getPipelineSystemId(boolean needToVerifyActiveSession) throws CommFailedException
    {
        // With false, the GET_SYSID command is sent even when no HOBOtalk session has been opened
        // on this instance.
        if (needToVerifyActiveSession)
            verifyActiveSession() ;

        // The system id reply must have at least 31 bytes.
        final int BYTES_EXPECTED_COUNT = 31 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_SYSID) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_SYSID.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on GET_SYSID") ;
            throw new CommFailedException("Communication error calling getPipelineSystemId(); GET_SYSID") ;
        }

        return new PipelineSystemId(response.getPayloadBytes()) ;
    }

    /**
     * Gets the device information.
     *
     * @return the device info object.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public CommGatewayModuleInfo getCommGatewayModuleInfo() throws CommFailedException
    {
        verifyActiveSession() ;

        // The gateway module info reply must have at least 116 bytes.
        final int BYTES_EXPECTED_COUNT = 116 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_CGM_INFO) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_CGM_INFO.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on getCommGatewayModuleInfo") ;
            throw new CommFailedException("Communication error calling getCommGatewayModuleInfo().") ;
        }

        return new CommGatewayModuleInfo(response.getPayloadBytes()) ;
    }

    /**
     * Sets the system time on the device.
     *
     * @param systemTime  the system time.
     * @param localOffset the local time offset.
     * @return the result of the command.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public BasicCommandResult setPipelineTime(long systemTime, long localOffset) throws CommFailedException
    {
        verifyActiveSession() ;

        BasicCommandResult result = null ;
        SetSystemTimeCommand command = new SetSystemTimeCommand(systemTime, localOffset) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = command.getExpectedResponse();
        if (!CommandUtil.validateResponse(expectedResponse, response, 1))
        {
            log.error("Command failure on set pipeline time") ;
            throw new CommFailedException("Communication error calling m_DeviceService.setPipelineTime()", new CommandResult(BasicCommandResult.GENERAL_ERROR)) ;
        }

        // Status byte 0 means the time was set. Anything else throws CommFailedException with
        // FAILURE.
        if (response.getPayloadBytes()[0] == 0)
        {
            log.debug("Successfully set system time on device") ;
            result = BasicCommandResult.SUCCESS ;
            return result ;
        } else
        {
            log.error("Error setting system time on device") ;
            throw new CommFailedException("Communication error calling m_DeviceService.setPipelineTime()", new CommandResult(BasicCommandResult.FAILURE)) ;
        }
    }

    /**
     * Gets the pipeline time from the device.
     *
     * @return the pipeline time.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public PipelineTime getPipelineTime() throws CommFailedException
    {
        verifyActiveSession() ;

        // The system time reply must have at least 9 bytes.
        final int BYTES_EXPECTED_COUNT = 9 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_SYSTEM_TIME) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_SYSTEM_TIME.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on getSystemTime") ;
            throw new CommFailedException("Communication error calling m_DeviceService.getPipelineTime(); GET_SYSTEM_TIME") ;
        }

        return new PipelineTime(response.getPayloadBytes()) ;
    }

    /**
     * Gets the callTime and interval values for this session.
     *
     * @return the session pipeline call time and repeat interval.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public PipelineTimeInterval getPipelineTimeAndRepeatInterval() throws CommFailedException
    {
        verifyActiveSession() ;
        log.debug("Entering method getPipelineTimeAndRepeatInterval") ;

        // The call time reply must have at least 9 bytes.
        final int BYTES_EXPECTED_COUNT = 9 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_HOST_CALL_TIME) ;

        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_HOST_CALL_TIME.getResponseId();

        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on get host call time") ;
            throw new CommFailedException("Communication error calling m_DeviceService.getPipelineTimeAndRepeatInterval()") ;
        }

        return new PipelineTimeInterval(response.getPayloadBytes()) ;
    }


    /**
     * Sets the session callTime and interval values.
     *
     * @param callTime       the call time.
     * @param repeatInterval the repeat interval.
     * @return the result of the command.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public BasicCommandResult setPipelineCallTimeAndRepeatInterval(long callTime, long repeatInterval) throws CommFailedException
    {
        verifyActiveSession() ;

        SetPipelineCallTimeAndIntervalCommand command = new SetPipelineCallTimeAndIntervalCommand(callTime, repeatInterval) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = command.getExpectedResponse();
        if (!CommandUtil.validateResponse(expectedResponse, response, 1))
        {
            log.error("Command failure on set pipeline call time and repeat interval") ;
            throw new CommFailedException("Communication error calling calling m_DeviceService.setPipelineCallTimeAndRepeatInterval()", new CommandResult(BasicCommandResult.GENERAL_ERROR)) ;
        }

        // Status byte 0 means accepted. Anything else throws CommFailedException with FAILURE.
        if (response.getPayloadBytes()[0] == 0)
        {
            // TODO: when to send RESTART???
            log.debug("Successfully set call time and repeat interval on device") ;
            return BasicCommandResult.SUCCESS ;
        } else
        {
            log.error("Error setting call time and repeat interval on device") ;
            throw new CommFailedException("Communication error calling calling m_DeviceService.setPipelineCallTimeAndRepeatInterval()", new CommandResult(BasicCommandResult.FAILURE)) ;
        }
    }

    /**
     * Sets the session operational parameters for this session.
     *
     * @param command the command with parameters to set.
     * @return the result of the command.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public BasicCommandResult setOperationalParameters(SetOperationalParametersCommand command) throws CommFailedException
    {
        verifyActiveSession() ;

        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = command.getExpectedResponse();
        if (!CommandUtil.validateResponse(expectedResponse, response, 1))
        {
            log.error("Command failure on set operational parameters") ;
            throw new CommFailedException("Command failure on set operational parameters", new CommandResult(BasicCommandResult.GENERAL_ERROR)) ;
        }

        // Status byte 0 means accepted. Anything else throws CommFailedException with FAILURE.
        if (response.getPayloadBytes()[0] == 0)
        {
            log.debug("Successfully set operational parameters on device") ;
            return BasicCommandResult.SUCCESS ;
        } else
        {
            log.error("Error setting operational parameters on device") ;
            throw new CommFailedException("Successfully set operational parameters on device", new CommandResult(BasicCommandResult.FAILURE)) ;
        }
    }

    /**
     * Assigns sensors.
     *
     * @return SUCCESS if the assign sensors command was executed.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public BasicCommandResult assignSensors() throws CommFailedException
    {
        verifyActiveSession()  ;
        try
        {
            // SUCCESS only means the executor did not throw. The reply content is not inspected
            // here.
            oserCommandExecutor.executeAssignSensorsCommand();
        }
        catch (Exception e)
        {
            log.error("Command failure executeAssignSensorsCommand", e) ;
            throw new CommFailedException("Communication error calling DeviceService.assignSensors()") ;
        }

        return BasicCommandResult.SUCCESS ;
    }


    /**
     * Gets the cellular plan index from the device. This index must also be translated
     * into an actual monthly cost by HOBOlink, as this number only refers to an internally-managed
     * data plan number.
     *
     * @return the plan index value.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public Integer getDataPlanValue() throws CommFailedException
    {
        log.debug("Entering method getCellularPayPlanValue") ;
        verifyActiveSession() ;

        // 3 bytes: a status byte followed by the plan index as an unsigned short, giving 0 to
        // 65535.
        final int BYTES_EXPECTED_COUNT = 3 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_PLAN) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_PLAN.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on getPlan") ;
            throw new CommFailedException("Communication error calling getDataPlanValue()") ;
        }

        ByteBuffer buffer = ByteBuffer.wrap(response.getPayloadBytes()) ;
        buffer.get() ;  // skip ACK/NACK
        return BufferUtil.getUnsignedShort(buffer) ;    // plan index is treated as unsigned short - must verify ranges before persisting
    }

    @Override
    public ReceivedSignalStrengthIndication getReceivedSignalStrengthIndication(CommModuleType type, double firmwareVersion) throws CommFailedException
    {
        verifyActiveSession() ;

        final int MIN_RESPONSE_BYTES_EXPECTED_COUNT = 2 ;
        // GSM firmware below 1.012 and every ETHERNET module get a local error result and send
        // nothing. Every other type sends GET_RSSI.
        switch (type)
        {
            case GSM:
                if (firmwareVersion < 1.012)
                {
                    log.debug("RSSI not supported on GSM device for firmware version:" + firmwareVersion) ;
                    byte errorCode = (byte)RSSICommandResult.FW_DOES_NOT_SUPPORT_RSSI.getCode() ;
                    return new ReceivedSignalStrengthIndication(type, new byte[]{errorCode}) ;
                }
                break ;
            case ETHERNET:
                log.error("RSSI is not supported on ETHERNET devices") ;
                byte errorCode = (byte)RSSICommandResult.RSSI_NOT_SUPPORTED_ON_ETHERNET.getCode() ;
                return new ReceivedSignalStrengthIndication(type, new byte[]{errorCode}) ;
            default:
                break ;
        }

        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_RSSI) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_RSSI.getResponseId();
        // A transport or validation failure returns a result carrying GENERAL_COMMAND_FAILURE
        // instead of throwing. A reply whose own result is not SUCCESS throws.
        if (!CommandUtil.validateResponse(expectedResponse, response, MIN_RESPONSE_BYTES_EXPECTED_COUNT))
        {
            byte errorCode = (byte)RSSICommandResult.GENERAL_COMMAND_FAILURE.getCode() ;
            log.error("Command failure on GET_RSSI for comm module type: " + type + " with error code: " + RSSICommandResult.GENERAL_COMMAND_FAILURE.getCode()) ;
            ReceivedSignalStrengthIndication receivedSignalStrengthIndication = new ReceivedSignalStrengthIndication(type, new byte[]{errorCode}) ;
            log.error("New ReceivedSignalStrengthIndication has been successfully created after Command failure, returning: " + receivedSignalStrengthIndication) ;
            return receivedSignalStrengthIndication ;

        } else
        {
            ReceivedSignalStrengthIndication rssi = new ReceivedSignalStrengthIndication(type, response.getPayloadBytes()) ;
            if (rssi.getCommandResult() == RSSICommandResult.SUCCESS)
            {
                return rssi ;
            } else
            {
                String errorMsg = "Communication error calling calling m_DeviceService.getReceivedSignalStrengthIndication()." ;
                log.error(errorMsg + rssi) ;
                throw new CommFailedException(errorMsg + rssi) ;
            }

        }
    }

    /**
     * Sets the data plan index for the device.
     *
     * @param planNumber the plan number index.
     * @return the result of the command.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public BasicCommandResult setDataPlanValue(int planNumber) throws CommFailedException
    {
        verifyActiveSession() ;

        final int BYTES_EXPECTED_COUNT = 1 ;
        // The int is narrowed to short, so only its low 16 bits are sent. Example: 70000 is sent
        // as 4464.
        SetDataPlanCommand command = new SetDataPlanCommand((short) planNumber) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = command.getExpectedResponse();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on setPlan") ;
            throw new CommFailedException("Communication error calling calling m_DeviceService.setDataPlanValue", new CommandResult(BasicCommandResult.GENERAL_ERROR)) ;
        }

        // Status 0 means set, 1 means the device rejected the plan number (ILLEGAL_ARGUMENT), and
        // anything else means FAILURE.
        if (response.getPayloadBytes()[0] == 0)
        {
            log.debug("Successfully set data plan on device") ;
            return BasicCommandResult.SUCCESS ;
        } else if (response.getPayloadBytes()[0] == 1)
        {
            throw new CommFailedException("Communication error calling calling m_DeviceService.setDataPlanValue", new CommandResult(BasicCommandResult.ILLEGAL_ARGUMENT)) ;
        } else
        {
            log.error("Error setting data plan on device") ;
            throw new CommFailedException("Communication error calling calling m_DeviceService.setDataPlanValue", new CommandResult(BasicCommandResult.FAILURE)) ;
        }
    }


    /**
     * Sets the last configuration timestamp.
     *
     * @return the result of the command.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public BasicCommandResult setLastConfigTimestamp() throws CommFailedException
    {
        verifyActiveSession() ;

        final int BYTES_EXPECTED_COUNT = 1 ;
        // Only the reply's id and length are checked. The status byte is not read, so SUCCESS
        // follows any valid reply.
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.SET_TIMESTAMP) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.SET_TIMESTAMP.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on setLastConfigTimestamp") ;
            throw new CommFailedException("Communication error calling calling m_DeviceService.setLastConfigTimestamp().", new CommandResult(BasicCommandResult.FAILURE)) ;
        }
        return BasicCommandResult.SUCCESS ;
    }

    /**
     * Gets the HOBOtalk device table from the device.
     *
     * @return the device table.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public HtDeviceTable getHoboTalkDeviceTable() throws CommFailedException
    {
        verifyActiveSession() ;

        // The device table reply must have at least 37 bytes.
        final int BYTES_EXPECTED_COUNT = 37 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_HTDAT) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_HTDAT.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on getHoboTalkDeviceTable") ;
            throw new CommFailedException("Communication error calling getHoboTalkDeviceTable()") ;
        }

        HtDeviceTable table = new HtDeviceTable(response.getPayloadBytes()) ;
        return table ;
    }

    /**
     * Reads multiple blocks from the device.
     *
     * @param startByteAddress     the starting address at which to read the blocks.
     * @param numberOf256kBlocks the number of blocks to read.
     * @return a multi block read response object with all the retrieved blocks.
     * @throws CommFailedException if an unexpected error occurs while sending the command.
     */
    @Override
    public MultiBlockReadResponse readMultipleBlocks(int startByteAddress, int numberOf256kBlocks)
            throws CommFailedException
    {
        verifyActiveSession() ;

        // The reply is cast to MultiBlockReadResponse. A null reply becomes a CommFailedException,
        // while missing blocks are left for the caller to read through the response status.
        MultiBlockReadCommand command = new MultiBlockReadCommand(startByteAddress, numberOf256kBlocks) ;
        MultiBlockReadResponse response = (MultiBlockReadResponse) deviceCommunication.sendSynchronousCommand(command, 3);
        if (response == null)
        {
            throw new CommFailedException("Communication error calling readMultipleBlocks()") ;
        }
        return response ;
    }

    /**
     * Simple method to verify that the session is active (open system was executed).
     * Throws a RuntimeException if there is no active session.
     */
    @Override
    public void verifyActiveSession() {
          // The exception is unchecked, so methods calling this need not declare it.
          if(! sessionActive) {
            log.error("Cannot execute command, no active session") ;
            throw new RuntimeException("Cannot execute command, no active session") ;
        }
    }

    /**
     * Writes the default header to the logger, updated to have the given serial number,
     * and then reads the header back from the logger.
     *
     * The 415-byte length and the serial number position are specific to the default
     * header resource and may not apply to other devices.
     *
     * @param serialNumber the serial number of the gateway.
     * @return the header read back from the logger.
     * @throws Exception if writing header fails.
     *
     */
    public Header writeDefaultHeaderToLogger(int serialNumber) throws Exception
    {

        // The template is 415 bytes and is read from the classpath resource into this array.
        byte[] buffer = new byte[415] ;

        BufferedInputStream bis = new BufferedInputStream(this.getClass().getResourceAsStream("/DefaultU30Header.hdr")) ;
        bis.read(buffer) ;
        bis.close() ;

        // format serial number to be inserted into header
        ByteBuffer snBuffer = ByteBuffer.allocate(4) ;
        // ByteBuffer is big-endian by default. Example: serial 0x01020304 puts bytes 01 02 03 04
        // at indexes 6 to 9.
        snBuffer.putInt(serialNumber) ;
        snBuffer.rewind();
        
        // copy the big endian bytes into the header template that will be written to the logger
        buffer[6] = snBuffer.get();
        buffer[7] = snBuffer.get();
        buffer[8] = snBuffer.get();
        buffer[9] = snBuffer.get();

        int iBlockIndex = 0 ;
        int iIndex = 0;
        byte[] byData = new byte[10] ;
        log.info("Writing default header to logger") ;


        // Written from address 0 in 10-byte chunks. 415 bytes take 41 full writes and a last write
        // of 5.
        while (iBlockIndex < buffer.length)
        {
            int iWriteSize = 10 ;
            for (int i = 0 ; i < 10 ; i++)
            {
                if (iBlockIndex >= buffer.length)
                {
                    iWriteSize = i ;
                    break ;
                }
                byData[i] = buffer[iBlockIndex] ;
                iBlockIndex++ ;
            }

            // write to the logger
            try
            {
                // A write protection command is sent before every chunk. Any failure aborts with a
                // plain Exception after some chunks may already be written.
                oserCommandExecutor.executeWriteProtectionCommand() ;
                oserCommandExecutor.executeWriteCommand(iIndex, iWriteSize, byData);
                iIndex += iWriteSize ;
            }
            catch (Exception e)
            {
                log.error("Write command failed while writing default header") ;
                throw new Exception("Write command failed while writing default header: " + e.getMessage()) ;
            }
        }

        log.info("Default header written sucessfully") ;
        
        // get header from logger now and return from that
        log.info("Reading header from logger") ;        
        // The header is read back from the device, not built from the template, so the result
        // reflects what the logger actually holds.
        return getHeader();
    }

    public Integer getLogInfo() throws CommFailedException{

        log.debug("Entering method DeviceService.getLogInfo") ;
        verifyActiveSession();

        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_LOG_INFO);
        final int BYTES_EXPECTED_COUNT = 3;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_LOG_INFO.getResponseId();

        // Uses the per-device logger when one has been set, otherwise the class logger.
        Logger lgr = this.log;
        if (this.deviceLogWriter != null)
            lgr = this.deviceLogWriter;
        lgr.error("Expected response to GET_LOG_INFO: " + CommandUtil.byteToHexString(expectedResponse));
        lgr.error("Actual response to GET_LOG_INFO: " + CommandUtil.byteToHexString(response.getResponseId()));

        if(!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            lgr.error("Command failure on GET_LOG_INFO");
            throw new CommFailedException( "Command failure on GET_LOG_INFO");
        }

        lgr.error("Payload response to GET_LOG_INFO: " + ParserUtility.getFormattedHexStringForBytes(response.getPayloadBytes(), response.getPayloadBytes().length));
        ByteBuffer buffer = ByteBuffer.wrap(response.getPayloadBytes());
        // The status byte is skipped, and the next 2 bytes are read as an unsigned short, giving 0
        // to 65535.
        buffer.get() ; // skip ACK/NACK
        return BufferUtil.getUnsignedShort(buffer) ;    // log info value is treated as unsigned short
    }

    /**
     * Gets logged data from the device.
     *
     * @param startBlock                the starting block at which to read.
     * @param numberOf512kBlocks        the number of 512k blocks to read from the device.
     * @return a get log data response object, or null if the command failed.
     */
    public GetLogDataResponse getLogData(int startBlock, int numberOf512kBlocks){

        verifyActiveSession();


        // a start block of 1 is decremented once so that reading starts at block 0
        if (startBlock == 1)
        {
            // Only a start block of 1 is remapped, to 0. A start of 0 or any other value is sent
            // unchanged, so 0 and 1 request the same block.
            log.debug("Decrementing starting block by 1.");
            startBlock = startBlock - 1;
        }

        GetLogDataCommand command = new GetLogDataCommand(startBlock,numberOf512kBlocks);
        byte[] payloadBytes = command.getCommandPayload() ;
        log.debug("Get_Log_Data command bytes: " + ByteUtilities.logByteArrayAsHex(payloadBytes, 0, payloadBytes.length, 16, true)) ;

        // stays null if the command fails
        GetLogDataResponse response = null;
        try
        {
            // The reply is cast to GetLogDataResponse. A send failure is logged and null is
            // returned instead of throwing.
            response = (GetLogDataResponse)deviceCommunication.sendSynchronousCommand(command,3) ;
        }
        catch (CommFailedException e)
        {
            log.error(e.getMessage(), e) ;
        }

        return response;
    }



    /**
     * Configures system alarms on the device.
     *
     * @param systemAlarmSettings the system alarm settings.
     * @return the command result.
     */
    @Override
    public BasicCommandResult configureSystemAlarms(SystemAlarmSettings systemAlarmSettings) throws CommFailedException
    {
        log.debug("Setting system alarms on logger") ;
        verifyActiveSession() ;

        // Only the reply's id and length are checked. SUCCESS follows any valid reply.
        final int BYTES_EXPECTED_COUNT = 1 ;
        ConfigureSystemAlarmsCommand command = new ConfigureSystemAlarmsCommand(systemAlarmSettings) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.CONFIGURE_SYSTEM_ALARMS.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on setSystemAlarms") ;
            throw new CommFailedException("Communication error calling m_DeviceService.configureSystemAlarms()") ;
        }
       return BasicCommandResult.SUCCESS ;
    }

    /**
     * Configures a sensor alarm in the device.
     *
     * @param alarmDefinition the sensor alarm definition.
     * @return the sensor alarms response.
     */
    @Override
    public SensorAlarmsResponse configureNewAlarm(Map alarmDefinition) throws CommFailedException
    {
        log.debug("Setting new sensor alarm on logger") ;
        verifyActiveSession() ;

        final int BYTES_EXPECTED_COUNT = 2 ;
        ConfigureSensorAlarmsCommand command = new ConfigureSensorAlarmsCommand(alarmDefinition) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.CONFIGURE_NEW_ALARM.getResponseId();

        log.info("Alarm table sent to logger:") ;
        // The table is logged before the reply is validated, so it appears in the log even when
        // the command fails.
        ConfigureSensorAlarmsCommand.logAlarmTable(command.getBytes(),log);

        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on setSystemAlarms") ;
            throw new CommFailedException("Command Failure on ConfigureSensorAlarmsCommand, CommandUtil.validateResponse failed.") ;
        }

        // The alarm number the device assigned is at index 1, after the status byte.
        int alarmNumber = response.getPayloadBytes()[1] ;
        SensorAlarmsResponse alarmsResponse = new SensorAlarmsResponse(BasicCommandResult.SUCCESS, alarmNumber) ;
        return alarmsResponse ;
    }

    /**
     * Gets the alarm state definition from the device.
     *
     * @return the alarm state response.
     */
    @Override
    public AlarmStateResponse getAlarmState() throws CommFailedException
    {
        verifyActiveSession() ;

        final int BYTES_EXPECTED_COUNT = 33 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_ALARM_STATE) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_ALARM_STATE.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on getAlarmState") ;
            throw new CommFailedException("Command Failure on getAlarmInfo.") ;
        }

        // the payload bytes are returned with the status on the front.
        // we need to strip that off so we can interpret the remaining payload as starting at index 0
        byte[] payloadResponse = response.getPayloadBytes() ;
        log.info("Bytes returned by GET_ALARM_STATE: " + ByteUtilities.logByteArrayAsHex(payloadResponse, 0, BYTES_EXPECTED_COUNT, 16, true)) ;
        
        // 33 expected bytes minus the leading status byte leaves 32 for AlarmStateResponse.
        int bytesInPayload = 32; // subtract status byte
        byte[] payloadOnly = new byte[bytesInPayload];
        System.arraycopy(payloadResponse, 1, payloadOnly, 0, bytesInPayload);
        AlarmStateResponse alarmStateResponse = new AlarmStateResponse(payloadOnly) ;
        return alarmStateResponse ;
    }

    /**
     * Gets the alarm configuration definition from the device.
     *
     * @return the alarm info response.
     */
    @Override
    public AlarmInfoResponse getAlarmInfo() throws CommFailedException
    {
        verifyActiveSession() ;

        final int BYTES_EXPECTED_COUNT = 34 ;

        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_ALARM_INFO) ;
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);

        byte expectedResponse = HoboTalkCommandDefinition.GET_ALARM_INFO.getResponseId();

        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on getAlarmInfo") ;
            throw new CommFailedException("Command Failure on getAlarmInfo.") ;
        }

        // the payload bytes are returned with the status on the front.
        // we need to strip that off so we can interpret the remaining payload as starting at index 0
        byte[] payloadResponse = response.getPayloadBytes() ;
        
        log.info("Bytes returned by GET_ALARM_INFO: " + ByteUtilities.logByteArrayAsHex(payloadResponse, 0, BYTES_EXPECTED_COUNT, 16, true)) ;

        // 34 expected bytes minus the leading status byte leaves 33 for AlarmInfoResponse.
        int bytesInPayload = 33; // subtract status byte
        byte[] payloadOnly = new byte[bytesInPayload];
        System.arraycopy(payloadResponse, 1, payloadOnly, 0, bytesInPayload);
        AlarmInfoResponse alarmInfoResponse = new AlarmInfoResponse(payloadOnly) ;
        return alarmInfoResponse ;
    }

    /**
     * Gets the current alarm values from the device.
     *
     * @return the alarm value response.
     */
    @Override
    public AlarmValueResponse getAlarmValues() throws CommFailedException
    {
        verifyActiveSession() ;

        final int BYTES_EXPECTED_COUNT = 33 ;
        HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_ALARM_VALUE) ;        
        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
        byte expectedResponse = HoboTalkCommandDefinition.GET_ALARM_VALUE.getResponseId();
        if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT))
        {
            log.error("Command failure on getAlarmValues") ;
            throw new CommFailedException("Command Failure on getAlarmValues.") ;
        }

        // the payload bytes are returned with the status on the front.
        // we need to strip that off so we can interpret the remaining payload as starting at index 0
        byte[] payloadResponse = response.getPayloadBytes() ;
        
        log.info("Bytes returned by GET_ALARM_VALUE: " + ByteUtilities.logByteArrayAsHex(payloadResponse, 0, BYTES_EXPECTED_COUNT, 16, true)) ;

        // 33 expected bytes minus the leading status byte leaves 32 for AlarmValueResponse.
        int bytesInPayload = 32; // subtract status byte
        byte[] payloadOnly = new byte[bytesInPayload];
        System.arraycopy(payloadResponse, 1, payloadOnly, 0, bytesInPayload);
        AlarmValueResponse alarmValueResponse = new AlarmValueResponse(payloadOnly,log) ;
        return alarmValueResponse ;
    }


    /**
     * Sends Get Sensor header command to request sensor header and status.
     *
     * @param  channelNumber channel of analog core
     * @return The sensor header for the physical sensor is returned in the response.
     */
    @Override
    public byte[] getSensorHeader(byte channelNumber) throws CommFailedException
    {
        log.debug("Entering method DeviceService.getSensorHeader") ;
        verifyActiveSession();

        MessagePayload response = null;
         try
        {
            // Any failure becomes a CommFailedException without the cause. The payload is returned
            // raw.
            response = oserCommandExecutor.executeGetSensorCommand(channelNumber);
        }
        catch (Exception e)
        {
            throw new CommFailedException ("Communication error calling executeGetSensorCommand in getSensorHeader()");
        }

        return response.getPayloadBytes();

    }
    /**
     * Read value for status byte table, which contains error count and board status.
     *
     * @return the status bytes returned in the response.
     */
    @Override
    public byte[] getSensorHeaderErrors() throws CommFailedException
    {
        log.debug("Entering method DeviceService.getSensorHeaderErrors") ;
        verifyActiveSession();

        MessagePayload response = null;
        try
        {
            // Any failure becomes a CommFailedException without the cause. The payload is returned
            // raw.
            response = oserCommandExecutor.executeOBUSErrorCommand();
        }
        catch (Exception e)
        {
            throw new CommFailedException ("Communication error calling getSensorHeaderErrors()");
        }

        return response.getPayloadBytes();

    }

    @Override
    public boolean isSessionActive(){
        // True after a successful openSystem, or from construction with isHtSystemOpen. It stays
        // true after a failed closeSystem.
        return sessionActive ;
    }

    protected void setOSERCommandExecutor(OSERCommandExecutor oserCommandExecutor) {
        // Replaces only the OSER executor. HOBOtalk commands still go through the
        // deviceCommunication built in the constructor.
        this.oserCommandExecutor = oserCommandExecutor;
    }
}
