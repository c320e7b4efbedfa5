/*
 * Provides the host-side command set for a logger that exchanges protocol-buffer payloads over an
 * Apache MINA session, and builds on DeviceServiceOSER. Nearly every operation builds a command
 * object and sends it through the shared DeviceCommunication helper with sendSynchronousCommand.
 * It then checks the reply with CommandUtil.validateResponse and decodes the payload bytes into a
 * protobuf CommandResponse or a dedicated response class. Two paths bypass that helper and write
 * straight to the IoSession: closeSession without a requested reply, and resetSystem. Each times
 * its write against commandTimeoutSeconds and reports it to the listener list as a COMMAND_SENT
 * event. The sessionActive flag is shared state: most protobuf operations clear it when a reply
 * fails validation, and upgradeModuleFirmware, getDFPFromDevice and resetSystem refuse to send
 * while it is false.
 */
package com.quanora.dil.communication.services;

import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.CommandEvent;
import com.quanora.dil.communication.CommandEventListener;
import com.quanora.dil.communication.KeepAliveTimer;
import com.quanora.dil.communication.command.CheckModuleSignatureCommand;
import com.quanora.dil.communication.command.CloseSessionCommand;
import com.quanora.dil.communication.command.CommandTimeoutException;
import com.quanora.dil.communication.command.DeleteAlarmsCommand;
import com.quanora.dil.communication.command.DeleteConfigCommand;
import com.quanora.dil.communication.command.EnumerateCommand;
import com.quanora.dil.communication.command.GetAlarmsCommand;
import com.quanora.dil.communication.command.GetConfigCommand;
import com.quanora.dil.communication.command.GetSensorHeaderCommand;
import com.quanora.dil.communication.command.HoboTalkCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.command.MultiBlockReadCommand;
import com.quanora.dil.communication.command.SelectPicNodeCommand;
import com.quanora.dil.communication.command.SessionExpiredException;
import com.quanora.dil.communication.command.SessionOpenCommand;
import com.quanora.dil.communication.command.SetAlarmsCommand;
import com.quanora.dil.communication.command.SetConfigAtCommand;
import com.quanora.dil.communication.command.SetConfigCommand;
import com.quanora.dil.communication.command.SetRelayStateCommand;
import com.quanora.dil.communication.command.SetSystemTimeCommand;
import com.quanora.dil.communication.command.StartCommand;
import com.quanora.dil.communication.command.WriteModuleFlashCommand;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.command.result.CommandResult;
import com.quanora.dil.communication.command.result.GPBCommandResponse;
import com.quanora.dil.communication.payload.CloseSessionResponse;
import com.quanora.dil.communication.payload.DataBlock;
import com.quanora.dil.communication.payload.GetAlarmsResponse;
import com.quanora.dil.communication.payload.GetConfigResponse;
import com.quanora.dil.communication.payload.GetSensorHeaderResponse;
import com.quanora.dil.communication.payload.ManufacturingData;
import com.quanora.dil.communication.payload.SetAlarmConfigResponse;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.message.MultiBlockReadResponse;
import com.quanora.dil.communication.payload.message.SORPayload;
import com.quanora.dil.exception.CommFailedException;
import com.quanora.payload.proto.AlarmPb;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.payload.proto.RelayPb;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * Keeps its own references to the session, the timeout and the session flag next to those passed
 * to DeviceServiceOSER, and the direct-write paths here use them.
 */
public class DeviceServiceGPB extends DeviceServiceOSER 
{
  /**
   * MINA session that closeSession and resetSystem write to directly and whose cumulative byte
   * counter they read; setDeviceLogger also looks up the keep-alive timer on it by attribute name.
   */
  private IoSession session;
  public final static int MAX_LOG_BLOCKS = 1024;
  /**
   * Address stride between consecutive data blocks: getNumberOfContiguousBlocks treats two
   * addresses as adjacent only when they differ by exactly this value, and getMissingBlocks uses
   * it to compute the end address of a run.
   */
  public final static int BLOCK_SIZE = 512;
  /**
   * Reserved UID; deleteConfig sends nothing for any list that contains it.
   */
  public final static int DEVICE_UID = 0x00;
  public final static int BATTERY_SENSOR_UID = 0x01;

  private Logger log = Logger.getLogger(DeviceServiceGPB.class);

  private Logger deviceLogWriter = null;

  /**
   * Starts as the constructor's isHtSystemOpen value. Most protobuf command methods clear it when
   * a reply fails validation, and upgradeModuleFirmware, getDFPFromDevice and resetSystem return
   * an error result instead of sending while it is false.
   */
  protected boolean sessionActive = false;

  /**
   * Receives COMMAND_SENT events through CommandUtil.fireCommandEvent when closeSession or
   * resetSystem write a command directly. The copy-on-write list can be iterated while another
   * thread changes it.
   */
  private CopyOnWriteArrayList<CommandEventListener> commandEventListenerList = new CopyOnWriteArrayList<CommandEventListener>();

  /**
   * Seconds allowed for a direct session write to complete; multiplied by 1000 at each use because
   * awaitUninterruptibly takes milliseconds.
   */
  private int commandTimeoutSeconds;
  
  /**
   * Request/response channel used by every synchronous command in this class; it is built around
   * this service in the constructor.
   */
  private DeviceCommunication deviceCommunication;
  private OSERCommandExecutor oserCommandExecutor;

  /**
   * Passes the same arguments up to DeviceServiceOSER and keeps local copies. It then builds the
   * DeviceCommunication that wraps this service and an OSERCommandExecutor on top of that channel.
   */
  public DeviceServiceGPB(IoSession session, boolean isHtSystemOpen, int commandTimeoutSeconds) 
  {
    super(session, isHtSystemOpen, commandTimeoutSeconds);
    this.session = session;
    this.sessionActive = isHtSystemOpen;
    this.commandTimeoutSeconds =  commandTimeoutSeconds;
    
    deviceCommunication = new DeviceCommunication(this);
    oserCommandExecutor = new OSERCommandExecutor(deviceCommunication, 
                                                  3);
  }

  /**
  * This method sets the log writer
  *
  * @param logger The logger to set
  */
  @Override
  public void setDeviceLogger(Logger logger) 
  {
    // Both loggers are replaced, so all later debug and error output from this service goes to the
    // supplied logger.
    this.deviceLogWriter = logger;
    this.log = logger;
    
    // When a keep-alive timer is stored on the session under this attribute name, it is switched
    // to the same logger; a null session or a missing attribute skips this step.
    if (session != null && session.containsAttribute("KEEP_ALIVE_TIMER"))
    {
      KeepAliveTimer kaTimer = (KeepAliveTimer)session.getAttribute("KEEP_ALIVE_TIMER");
      kaTimer.setLogWriter(logger);
    }
  }

  /**
   * Sends GET_PLAN and requires a three-byte reply carrying the GET_PLAN response id. A failed
   * check throws CommFailedException and, unlike the protobuf commands below, leaves sessionActive
   * unchanged.
   */
  @Override
  public Integer getDataPlanValue() throws CommFailedException 
  {
    log.debug("Entering method getCellularPayPlanValue");
    verifyActiveSession();
    
    final int BYTES_EXPECTED_COUNT = 3;
    HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_PLAN);
    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 3);
    byte expectedResponse = HoboTalkCommandDefinition.GET_PLAN.getResponseId();
    if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT)) 
    {
      log.error("Command failure on getPlan");
      throw new CommFailedException("Communication error calling getDataPlanValue()");
    }

    // The result comes from the two bytes after the first, read as an unsigned short by
    // BufferUtil.
    ByteBuffer buffer = ByteBuffer.wrap(response.getPayloadBytes());
    buffer.get(); // discard first byte of 3 byte response
    return BufferUtil.getUnsignedShort(buffer);

  }
  /**
   * Queries nothing from the device. It returns a fixed record with model number RX3000, calling
   * plan 1 and every other text field set to an empty string.
   */
  @Override
  public ManufacturingData getManufacturingData() throws CommFailedException 
  {
    ManufacturingData mfgData = new ManufacturingData();
    mfgData.setArmFwVersionNumber("");
    mfgData.setCallingPlan((short) 1);
    mfgData.setHwVersionNumber("");
    mfgData.setImei("");
    mfgData.setImsi("");
    mfgData.setModelNumber("RX3000");
    mfgData.setModemFwRevision("");
    mfgData.setModemJava("");
    mfgData.setModemMfg("");
    mfgData.setModemModel("");
    mfgData.setPhoneNumber("");
    mfgData.setSerialNumber("");

    return mfgData;
  }
  
  
  /**
   * Throws SessionExpiredException once MINA reports the session is closing. With a requested
   * response, it sends synchronously, accepts a reply with no payload bytes and returns an empty
   * CloseSessionResponse; otherwise it writes the command straight to the session and returns
   * null.
   */
  @Override
  public CloseSessionResponse closeSession(CloseSessionCommand command) throws CommFailedException
  {
    if (session.isClosing())
    {
      log.info("Cannot send command, session has expired.");
      throw new SessionExpiredException();
    }
   
    CloseSessionResponse closeSessionResponse = null;

    log.debug(command);
    if (command.isResponseRequested()) {
      final int BYTES_EXPECTED_COUNT = 0;
      MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                        3);
      byte expectedResponse = HoboTalkCommandDefinition.SESSION_CLOSE_GPB.getResponseId();
      if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT)) 
      {
        log.error("Command failure on closeSession");
        throw new CommFailedException("Command Failure on closeSession, " 
                                        + "CommandUtil.validateResponse failed",
                                         CommFailedException.Reason.RESPONSE_ERROR);
      }

      closeSessionResponse = new CloseSessionResponse();
    } else {
      // The byte count in the event is the difference in the session's cumulative written-bytes
      // counter around the write; for example, 1200 before and 1216 after reports 16 bytes.
      long bytesWrittenBeforeCommand = session.getWrittenBytes();
      WriteFuture wf = session.write(command);

      // A write that does not complete in time is only logged; the event is still fired and the
      // method still returns null.
      if (!wf.awaitUninterruptibly(commandTimeoutSeconds * 1000)) 
      {
        log.error("Error, closeSession bytes not sent.");
      }
      CommandUtil.fireCommandEvent(new CommandEvent(CommandEvent.EventType.COMMAND_SENT, command,
              session.getWrittenBytes() - bytesWrittenBeforeCommand, new Date()),
              commandEventListenerList);
    }

    return closeSessionResponse;
  }
  
  /**
   * Opens the protobuf session. An invalid reply clears sessionActive and throws; a valid one is
   * returned as the SORPayload object DeviceCommunication produced, so a reply of another payload
   * type raises ClassCastException.
   */
  public SORPayload openSystemwithGPB() throws CommFailedException 
  {
    SessionOpenCommand command = new SessionOpenCommand();

    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    // The 2 fills the same byte-count parameter that other methods name BYTES_EXPECTED_COUNT; the
    // protobuf-reply methods from here through getSensorHeader all pass this value.
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling openSystem()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    return (SORPayload) response;
  }

  /**
   * Sends STOP, and on a valid reply decodes the payload with GPBCommandResponse into the device's
   * protobuf CommandResponse. A device-side error is visible only inside that response, not as an
   * exception.
   */
  public CommandPb.CommandResponse stopLogging() throws CommFailedException 
  {

    HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.STOP);
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling stopLogging()"
                                    + ". Result is:", 
                                     CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    GPBCommandResponse stopLoggingCommandResponse = 
                       new GPBCommandResponse(response.getPayloadBytes());
    return stopLoggingCommandResponse.getCommandResponse();
  }

  /**
  * This method issues an enumerate command to the logger
  *
  * @return CommandResponse object that contains data per the value of the "param" field
  * 
  * @throws CommFailedException
  */
  public CommandPb.CommandResponse enumerate() throws CommFailedException 
  {
    // Built as EnumerateCommand but held as a HoboTalkCommand, since only the base-class methods
    // are used.
    HoboTalkCommand command = new EnumerateCommand();
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling enumerate()"
                                    + ". Result is:", 
                                     CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    GPBCommandResponse enumerateCommandResponse = 
                                            new GPBCommandResponse(response.getPayloadBytes());
    return enumerateCommandResponse.getCommandResponse();
  }
  
  /**
   * startTime goes unchanged into StartCommand, which builds the request; the reply handling is
   * the same as in stopLogging.
   */
  public CommandPb.CommandResponse startLogging(long startTime) throws CommFailedException 
  {
    StartCommand command = new StartCommand(startTime);
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling startLogging()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    GPBCommandResponse startCommandResponse = new GPBCommandResponse(response.getPayloadBytes());
    return startCommandResponse.getCommandResponse();
  }
  
  /**
   * getAll and uids are passed as given to GetConfigCommand. The reply is cast to
   * GetConfigResponse, so DeviceCommunication must produce that type for this command or the cast
   * throws.
   */
  public HOBOPb.MessageBlock getConfig(boolean getAll, List<Integer> uids) throws CommFailedException 
  {
    GetConfigCommand command = new GetConfigCommand(getAll, uids);
    log.debug(command);

    GetConfigResponse response = (GetConfigResponse) deviceCommunication
                                  .sendSynchronousCommand(command, 3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling getConfig()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // merge all of the config responses into one
    HOBOPb.MessageBlock mergedResponse = response.mergeConfigResponses();

    return mergedResponse;
  }
  
  /**
   * Writes one ConfigRecord and returns the device's CommandResponse. A reply that fails
   * validation clears sessionActive and throws, while a device-side error appears only inside the
   * returned response.
   */
  public CommandPb.CommandResponse setConfig(ConfigPb.ConfigRecord configRecord) throws CommFailedException
  {
    SetConfigCommand command = new SetConfigCommand(configRecord);
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling getConfig()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    GPBCommandResponse setConfigCommandResponse = new GPBCommandResponse(response.getPayloadBytes());
    return setConfigCommandResponse.getCommandResponse();
  }
  
  /**
   * Same flow as setConfig, except that the request is built by SetConfigAtCommand from the same
   * ConfigRecord.
   */
  public CommandPb.CommandResponse setConfigAt(ConfigPb.ConfigRecord configRecord) throws CommFailedException
  {
    SetConfigAtCommand command = new SetConfigAtCommand(configRecord);
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling getConfig()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    GPBCommandResponse setConfigCommandResponse = new GPBCommandResponse(response.getPayloadBytes());
    return setConfigCommandResponse.getCommandResponse();
  }
  
  /**
   * Sends the relay action for one UID and returns the decoded CommandResponse; the failure
   * handling matches setConfig.
   */
  public CommandPb.CommandResponse setRelayState(Integer uid, RelayPb.RelayAction action) throws CommFailedException 
  {
    SetRelayStateCommand command = new SetRelayStateCommand(uid, action);
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling setRelayState()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    GPBCommandResponse setRelayStateCommandResponse = new GPBCommandResponse(response.getPayloadBytes());
    return setRelayStateCommandResponse.getCommandResponse();
  }
  
  /**
   * Returns null without sending anything when the list contains DEVICE_UID, so callers must allow
   * for a null result. Otherwise it sends DeleteConfigCommand with its first flag false and the
   * given UIDs.
   */
  public CommandPb.CommandResponse deleteConfig(List<Integer> uidList) throws CommFailedException 
  {
    if (checkForDeleteDevice(uidList))
    {
        return null;
    }
    else
    {
        DeleteConfigCommand command = new DeleteConfigCommand(false, uidList);
        log.debug(command);

        MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                             3);
        if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
                2)) 
        {
          this.sessionActive = false;
          throw new CommFailedException("Communication error calling getConfig()"
                                        + ". Result is:", 
                                        CommFailedException.Reason.RESPONSE_ERROR);
        }

        log.debug(response);

        // parse the response to command
        GPBCommandResponse setRelayStateCommandResponse = new GPBCommandResponse(response.getPayloadBytes());
        return setRelayStateCommandResponse.getCommandResponse();
    }
  }
  
  /* Scans the UID list for the reserved DEVICE_UID. If it is
   * present, deleteConfig sends nothing and returns null. */

  private boolean checkForDeleteDevice(List<Integer> uidList)
  {
      // Each Integer is unboxed for the comparison, so a null element throws NullPointerException;
      // an empty list returns false and lets the delete go ahead.
      for (Integer ints : uidList)
      {
          if (ints == DEVICE_UID)
          {
              return true;
          }
      }
      return false;
  }
  
  /**
   * Wraps the raw payload in GetAlarmsResponse, which does the decoding, instead of returning a
   * CommandResponse.
   */
  public GetAlarmsResponse getAlarms(boolean getAll, List<Integer> uids) throws CommFailedException 
  {
    GetAlarmsCommand command = new GetAlarmsCommand(getAll, uids);
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling getConfig()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    return new GetAlarmsResponse(response.getPayloadBytes());
  }
  
  /**
   * Sends the whole AlarmConfig in one command and wraps the reply payload in
   * SetAlarmConfigResponse for decoding.
   */
  public SetAlarmConfigResponse setAlarms(AlarmPb.AlarmConfig alarmsConfig) throws CommFailedException 
  {
    SetAlarmsCommand command = new SetAlarmsCommand(alarmsConfig);
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling getConfig()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    return new SetAlarmConfigResponse(response.getPayloadBytes());
  }
  
  /**
   * deleteAll and uids go unchanged into DeleteAlarmsCommand; the reply is decoded into a
   * CommandResponse as in setConfig.
   */
  public CommandPb.CommandResponse deleteAlarms(boolean deleteAll, List<Integer> uids) throws CommFailedException 
  {
    DeleteAlarmsCommand command = new DeleteAlarmsCommand(deleteAll, uids);
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling getConfig()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    // parse the response to command
    GPBCommandResponse deleteAlarmsCommandResponse = new GPBCommandResponse(response.getPayloadBytes());
    return deleteAlarmsCommandResponse.getCommandResponse();
  }

  /**
   * Calls deleteAlarms with deleteAll true and a null UID list. Any error entry in the response
   * gives FAILURE, while a communication failure propagates as CommFailedException instead of a
   * result code.
   */
  @Override
  public BasicCommandResult deleteAlarmDefinitions() throws CommFailedException 
  {
    CommandPb.CommandResponse response = deleteAlarms(true, null);
    if (response.getErrorCount() > 0)
    {
      return BasicCommandResult.FAILURE;
    }

    return BasicCommandResult.SUCCESS;
  }
  
  /**
   * Requests the header of a single sensor UID and wraps the reply payload in
   * GetSensorHeaderResponse.
   */
  public GetSensorHeaderResponse getSensorHeader(int uid) throws CommFailedException 
  {
    GetSensorHeaderCommand command = new GetSensorHeaderCommand(uid);
    log.debug(command);

    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                                         3);
    if (!CommandUtil.validateResponse(command.getExpectedResponse(), response,
            2)) 
    {
      this.sessionActive = false;
      throw new CommFailedException("Communication error calling getSensorHeader()"
                                    + ". Result is:", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    log.debug(response);

    return new GetSensorHeaderResponse(response.getPayloadBytes());
  }
  
  /**
   * Sends one DATA_MULTI_READ for the given start and end byte addresses and block count. Unlike
   * the protobuf commands above, it does not call validateResponse or clear sessionActive, and
   * only a null reply counts as a failure.
   */
  public MultiBlockReadResponse readMultipleBlocks(int startByteAddress, int endByteAddress, 
      int numberOf512kBlocks) throws CommFailedException 
  {

    verifyActiveSession();

    log.debug("End address in readMultipleBlocks is: " + endByteAddress);

    MultiBlockReadCommand command = new MultiBlockReadCommand(
        HoboTalkCommandDefinition.DATA_MULTI_READ, startByteAddress, endByteAddress,
        numberOf512kBlocks);

    // The cast requires DeviceCommunication to return a MultiBlockReadResponse for this command.
    MultiBlockReadResponse response = (MultiBlockReadResponse) deviceCommunication
                                        .sendSynchronousCommand(command, 3);

    if (response == null)
    {
      throw new CommFailedException("Communication error "
                                    + "calling readMultipleBlocks()", 
                                    CommFailedException.Reason.RESPONSE_ERROR);
    }

    return response;
  }

  /**
   * Refills the gaps in an earlier multi-block read. The missing addresses are walked in order,
   * each contiguous run is fetched with one readMultipleBlocks call, and the received blocks are
   * added to the response object passed in, which is also returned; currentDFP caps the end
   * address of each read.
   */
  public MultiBlockReadResponse getMissingBlocks(MultiBlockReadResponse responseWithMissingBlocks,
                                                 int currentDFP) throws CommFailedException 
  {

    List<Integer> missingBlocks = responseWithMissingBlocks.getListOfMissingBlockAddresses();
    // This is the same object as the argument, so the caller's reference also sees every block
    // added here.
    MultiBlockReadResponse originalResponse = responseWithMissingBlocks;
    // walk across the list of missing blocks and find the contiguous segments, run a multi block
    // read
    // for each one and add the resulting DataBlock objects to the responseWithMissingBlocks object.
    // 
        
        int missingBlockIndex = 0;
        log.info("Missing: " + missingBlocks.size() + " block(s).");
        while (missingBlockIndex < missingBlocks.size()) 
        {
          int startingAddress = missingBlocks.get(missingBlockIndex);
          // For missing addresses [0, 512, 1024, 4096], index 0 yields a run of 3 starting at 0;
          // after the index advances by 3, the next run is 1 block at 4096.
          int blockCount = getNumberOfContiguousBlocks(missingBlocks, missingBlockIndex);

          // ok there are some contiguous blocks, request from that starting address
          MultiBlockReadResponse newResponse;
          // For the 3-block run at 0, endAddress is 0 + 3 * 512 - 1 = 1535; if currentDFP is 1200,
          // the next line clips it to 1199, so the read stops just before currentDFP.
          int endAddress = startingAddress + (blockCount * BLOCK_SIZE) - 1;
          endAddress = (endAddress >= currentDFP) ? currentDFP - 1 : endAddress;

          try 
          {
            log.info("Requesting " + blockCount + " missing block(s) starting at address "
                + startingAddress);
            newResponse = readMultipleBlocks(startingAddress, endAddress, blockCount);

            log.info("Missing block MBR response: " + newResponse.getResponseStatus());

          } catch (CommandTimeoutException cte) 
          {
            // Every failure, whether timeout or other, is rethrown as CommFailedException carrying
            // only the cause's message. Blocks added from earlier runs stay in the argument
            // object.
            log.info("Command timeout while requesting missing blocks.");
            throw new CommFailedException("Communication error "
                                          + "calling getMissingBlocks()" 
                                          + cte.getMessage());
          } catch (Exception e) 
          {
            log.info("Exception while requesting missing blocks.");
            throw new CommFailedException("Communication error "
                                          + "calling getMissingBlocks()" 
                                          + e.getMessage());
          }
          int numBlocksRecvd = newResponse.getSortedDataBlockSet().size();
          log.info("Received " + numBlocksRecvd + " block(s), adding them to original request");
          for (DataBlock block : newResponse.getSortedDataBlockSet()) 
          {
            log.info("Adding block address: " + block.getAddress());
            originalResponse.addDataBlock(block);
            // Besides merging the block, this overwrites the argument's command result with the
            // latest reply's, so after the loop it holds the one from the last run that returned
            // blocks.
            originalResponse.setCommandResultResponse(newResponse.getCommandResultResponse());
          }

          // A run that returns fewer blocks than requested ends the whole loop. Later runs are not
          // attempted, and the partly filled response is returned without an exception.
          if (numBlocksRecvd != blockCount) 
          {
            // Arg, still missing blocks.
            log.error("Unable to get all missing blocks in segment.");
            break;
          }

          // move past the blocks that were just requested
          missingBlockIndex = missingBlockIndex + blockCount;
        }
    return originalResponse;
  }

  /**
   * Counts how many entries from startIndex onward form an unbroken sequence of addresses exactly
   * BLOCK_SIZE apart, starting at 1 for the entry at startIndex. For [0, 512, 1024, 4096] it
   * returns 3 from index 0 and 1 from index 3. A gap or a repeated address ends the run, and
   * startIndex must be a valid index or list.get throws.
   */
  @Override
  protected int getNumberOfContiguousBlocks(List<Integer> list, int startIndex) 
  {
    int x = 1;
    int numCurBlock = list.get(startIndex);
    for (int y = startIndex + 1; y < list.size(); y++) 
    {
      int numNextBlock = list.get(y);
      if (numNextBlock != ((numCurBlock + BLOCK_SIZE))) 
      {
        break;
      }
      x++;
      numCurBlock = numNextBlock;
    }

    return x;
  }
  
  /**
   * Sets the device clock with the GPB variant of SET_SYSTEM_TIME, passing systemTime and
   * localOffset unchanged. An invalid reply throws with GENERAL_ERROR inside the exception, and an
   * op status other than SUCCESS throws with FAILURE inside it, so any returned value is SUCCESS.
   */
  @Override
  public BasicCommandResult setPipelineTime(long systemTime, long localOffset)
                            throws CommFailedException 
  {
    verifyActiveSession();

    BasicCommandResult result = null;
    final int BYTES_EXPECTED_COUNT = 1;
    SetSystemTimeCommand command = new SetSystemTimeCommand(systemTime, localOffset,
                                                            HoboTalkCommandDefinition.SET_SYSTEM_TIME_GPB);
    log.debug(command);
    MessagePayload response = deviceCommunication.sendSynchronousCommand(command, 
                                                      3);
    byte expectedResponse = command.getExpectedResponse();
    
    if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT)) 
    {
      log.error("Command failure on set pipeline time");
      throw new CommFailedException("Communication error "
                                       + "calling m_DeviceService.setPipelineTime()", 
                                       new CommandResult(BasicCommandResult.GENERAL_ERROR),
                                       CommFailedException.Reason.RESPONSE_ERROR);
    }
    // The payload is decoded only after the one-byte validation has passed.
    GPBCommandResponse gpbCommandResponse = new GPBCommandResponse(response.getPayloadBytes());
    
    if (gpbCommandResponse.getCommandResponse().getOpStatus() == 
        CommandPb.OperationStatus.SUCCESS)
    {
        log.debug("Successfully set system time on device");
        result = BasicCommandResult.SUCCESS;
    }
    else
    {
        log.error("Error setting system time on device");
        throw new CommFailedException("Communication error "
                                      + "calling m_DeviceService.setPipelineTime()", 
                                      new CommandResult(BasicCommandResult.FAILURE),
                                      CommFailedException.Reason.RESPONSE_ERROR);
    }
    
    log.debug(response);
    
    return result;
  }
  
  /**
   * Reports problems through result codes rather than exceptions. It returns GENERAL_ERROR when
   * sessionActive is false or the reply fails validation, FAILURE when the first payload byte is
   * non-zero, and SUCCESS when that byte is zero.
   */
  public BasicCommandResult upgradeModuleFirmware() 
  {
    log.info("Attempting to execute upgradeModuleFirmware");
    if (!sessionActive) 
    {
      log.error("Cannot finalize the upgrade ARM firmware, no active session");
      return BasicCommandResult.GENERAL_ERROR;
    }    
    
    final int BYTES_EXPECTED_COUNT = 1;
    HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.UPGRADE_MODULE_FIRMWARE);
    MessagePayload response = null;
    try 
    {
        response = deviceCommunication.sendSynchronousCommand(command, 
                3);
    }
    catch (CommFailedException e) 
    {    
        // A send failure is only logged, so response is still null when it reaches
        // validateResponse.
        log.error(e.getMessage(),e);
    }
    
    byte expectedResponse = command.getExpectedResponse();
    if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT)) 
    {
      log.error("Command failure on writeModuleFlash");
      return BasicCommandResult.GENERAL_ERROR;
    }
    
    // The first payload byte is the device's status: zero maps to SUCCESS, and any other value
    // maps to FAILURE.
    if(response.getPayloadBytes()[0] == 0)
    {
        log.debug("Successfully wrote firmware to flash");
        return BasicCommandResult.SUCCESS;
    }
    else
    {
        log.error("Error writing firmware to flash");
        return BasicCommandResult.FAILURE;
    }
  }
  
  /**
   * Writes one program block to the page given by the high and low page bytes. The result mapping
   * is the same as in upgradeModuleFirmware, but the session is checked through
   * verifyActiveSession instead of the sessionActive flag.
   */
  public BasicCommandResult writeModuleFlash(byte pageNumberHi, byte pageNumberLo, byte[] programBlock)
  {
    log.info("Entering writeModuleFlash");
    verifyActiveSession();
    
    final int BYTES_EXPECTED_COUNT = 1;
    WriteModuleFlashCommand command = new WriteModuleFlashCommand(pageNumberHi, pageNumberLo, programBlock);
    MessagePayload response = null;
    try 
    {
        response = deviceCommunication.sendSynchronousCommand(command, 
                3);
    }
    catch (CommFailedException e) 
    {    
        log.error(e.getMessage(),e);
    }
    
    byte expectedResponse = command.getExpectedResponse();
    if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT)) 
    {
      log.error("Command failure on writeModuleFlash");
      return BasicCommandResult.GENERAL_ERROR;
    }
    
    if(response.getPayloadBytes()[0] == 0)
    {
        log.debug("Successfully wrote firmware to flash");
        return BasicCommandResult.SUCCESS;
    }
    else
    {
        log.error("Error writing firmware to flash");
        return BasicCommandResult.FAILURE;
    }
  }
  
  /**
   * Sends three page bytes and the CRC bytes through CheckModuleSignatureCommand. A status byte of
   * zero gives SUCCESS, and a send or validation failure gives GENERAL_ERROR.
   */
  public BasicCommandResult checkModuleSignature(byte pageNumberHi, byte pageNumberMid, byte pageNumberLo, byte[] crcBytes)
  {
    log.info("Entering checkModuleSignature");
    verifyActiveSession();
    
    final int BYTES_EXPECTED_COUNT = 1;
    CheckModuleSignatureCommand command = new CheckModuleSignatureCommand(pageNumberHi, pageNumberMid, 
                                pageNumberLo, crcBytes);
    MessagePayload response = null;
    try 
    {
        response = deviceCommunication.sendSynchronousCommand(command, 
                3);
    }
    catch (CommFailedException e) 
    {    
        log.error(e.getMessage(),e);
    }
    
    byte expectedResponse = command.getExpectedResponse();
    if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT)) 
    {
      log.error("Command failure on checkModuleSignature");
      return BasicCommandResult.GENERAL_ERROR;
    }
    
    if(response.getPayloadBytes()[0] == 0)
    {
        log.debug("Successfully checked firmware CRC");
        return BasicCommandResult.SUCCESS;
    }
    else
    {
        log.error("Error checking firmware CRC");
        return BasicCommandResult.FAILURE;
    }
  }
  
  /**
   * Sends four page bytes and a name through SelectPicNodeCommand; the result mapping matches
   * writeModuleFlash and checkModuleSignature.
   */
  public BasicCommandResult selectPicNode(byte pageNumberHi, byte pageNumberMid1, byte pageNumberMid2, byte pageNumberLo, String name)
  {
    log.info("Entering selectPicNode");
    verifyActiveSession();
    
    final int BYTES_EXPECTED_COUNT = 1;
    SelectPicNodeCommand command = new SelectPicNodeCommand(pageNumberHi, pageNumberMid1,
                                             pageNumberMid2, pageNumberLo,name);
    MessagePayload response = null;
    try 
    {
        response = deviceCommunication.sendSynchronousCommand(command, 
                3);
    }
    catch (CommFailedException e) 
    {    
        log.error(e.getMessage(),e);
    }
    
    byte expectedResponse = command.getExpectedResponse();
    if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT)) 
    {
      log.error("Command failure on selectPicNode");
      return BasicCommandResult.GENERAL_ERROR;
    }
    
    if(response.getPayloadBytes()[0] == 0)
    {
        log.debug("Successfully set pic node.");
        return BasicCommandResult.SUCCESS;
    }
    else
    {
        log.error("Error setting pic node.");
        return BasicCommandResult.FAILURE;
    }
  }
  
  /**
   * Returns -1 instead of throwing when sessionActive is false or the reply fails validation, but
   * throws CommFailedException when the payload cannot be decoded. A send failure is only logged
   * and leaves response null before validation.
   */
  public int getDFPFromDevice() throws CommFailedException
  {
    log.info("Attempting to execute upgradeModuleFirmware");
    if (!sessionActive) 
    {
      log.error("Cannot finalize the upgrade ARM firmware, no active session");
      return -1;
    }    
    
    final int BYTES_EXPECTED_COUNT = 1;
    HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.GET_DFP_FROM_DEVICE);
    MessagePayload response = null;
    try 
    {
        response = deviceCommunication.sendSynchronousCommand(command, 
                3);
    }
    catch (CommFailedException e) 
    {    
        log.error(e.getMessage(),e);
    }
    
    byte expectedResponse = command.getExpectedResponse();
    if (!CommandUtil.validateResponse(expectedResponse, response, BYTES_EXPECTED_COUNT)) 
    {
      log.error("Command failure on getDFPFromDevice");
      return -1;
    }
    
    try 
    {
        // The payload is parsed as a protobuf MessageBlock, and the DFP comes from the first
        // command response's GetDfpResp. An empty response list raises IndexOutOfBoundsException,
        // which the catch turns into a CommFailedException carrying only its message.
        HOBOPb.MessageBlock msgBlock = HOBOPb.MessageBlock.parseFrom(response.getPayloadBytes());
        CommandPb.CommandResponse commandResponse = msgBlock.getCmdResponseList().get(0);
        int dfp = commandResponse.getGetDfpResp().getDfp();
        return dfp;
    }
    catch (Exception ex)
    {
        throw new CommFailedException(ex.getMessage());
    }
  }
  
  /**
   * Writes RESET_SYSTEM straight to the session and waits for no reply, like the no-response path
   * of closeSession. It returns GENERAL_ERROR when the write is not completed within
   * commandTimeoutSeconds, and fires COMMAND_SENT only after a completed write.
   */
  public BasicCommandResult resetSystem()
  {
    log.info("Attempting to execute resetSystem");
    if (!sessionActive) 
    {
      log.error("Cannot finalize the upgrade ARM firmware, no active session");
      return BasicCommandResult.GENERAL_ERROR;
    }    
    
    HoboTalkCommand command = new HoboTalkCommand(HoboTalkCommandDefinition.RESET_SYSTEM);
    
    long bytesWrittenBeforeCommand = session.getWrittenBytes();
    WriteFuture wf = session.write(command);

    if (!wf.awaitUninterruptibly(commandTimeoutSeconds * 1000)) 
    {
      log.error("Error, resetSystem bytes not sent.");
      return BasicCommandResult.GENERAL_ERROR;
    }
    CommandUtil.fireCommandEvent(new CommandEvent(CommandEvent.EventType.COMMAND_SENT, command,
            session.getWrittenBytes() - bytesWrittenBeforeCommand, new Date()),
            commandEventListenerList);
    
    return BasicCommandResult.SUCCESS;
  }
}
