/*
 * Wraps the device's single-letter OSER commands so callers get plain values or exceptions instead
 * of raw messages. Each method builds an OserCommand, usually through OSERCommandGenerator, sends
 * it synchronously over the shared DeviceCommunication with the retry count fixed at construction,
 * and checks the reply with CommandUtil.validateResponse. The third argument to validateResponse
 * is 0 for most commands, 1 for the batch command and the requested byte count for the block read.
 * A failed check throws CommFailedException, except in executeOserBatchCommand, which returns a
 * BasicCommandResult code instead. The instance keeps no per-call state, so the methods can be
 * called in any order.
 */
package com.quanora.dil.communication.services;

import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.command.OserBatchCommand;
import com.quanora.dil.communication.command.OserCommand;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.util.FilePointerConverter;
import com.quanora.dil.communication.util.Converter;
import com.quanora.dil.exception.CommFailedException;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class OSERCommandExecutor {

   /**
    * One static logger shared by every executor instance; it only records method entry and errors
    * and does not affect control flow.
    */
   private static Logger log = Logger.getLogger(OSERCommandExecutor.class);
   /**
    * Every command in this class is sent through this object; it is never null-checked here, so a
    * null passed to the constructor fails on the first command.
    */
   private DeviceCommunication deviceCommunication;
   /**
    * Passed unchanged to each sendSynchronousCommand call; the retrying happens there, and this
    * class never resends a command itself.
    */
   private int maxRetries;

   /**
    * Instantiates a new oSER command executor.
    *
    * @param deviceCommunication the device communication
    * @param maxRetries the max retries
    */
   public OSERCommandExecutor(
         DeviceCommunication deviceCommunication, int maxRetries) {

      this.deviceCommunication = deviceCommunication;
      this.maxRetries = maxRetries;

   }

   /**
    * executeConfigurationCommand(int iSlot, int iSubCommand,
    *                                                  int iChannelNum, byte[] byData )
    * sends '^' byte sequence
    *
    * @param iSlot int
    * @param iSubCommand int
    * @param iChannelNum int
    * @param byData byte[]
    * @return byte[]
    * @throws CommFailedException
    *
    */
   public byte[] executeConfigurationCommand(int iSlot, int iSubCommand,
         int iChannelNum, byte[] byData) throws CommFailedException {

      log.debug("Entering method executeConfigurationCommand(), the '^' command");
      // The generator packs slot, sub-command, channel and data into the '^' command; the data
      // array is handed over as is.
      OserCommand oserCommand = OSERCommandGenerator.createConfigurationCommand(
            iSlot, iSubCommand, iChannelNum, byData);
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);

      // This command is checked only for a null reply, not with validateResponse, so any reply
      // that arrives has its payload bytes returned to the caller.
      if (response == null) {
         throw new CommFailedException(
               "executeConfigurationCommand command failed");
      }

      return response.getPayloadBytes();

   }

   /**
    * Executes an IDLE command on the device.
    *
    * @throws CommFailedException
    */
   public void executeIdleCommand() throws CommFailedException {

      log.debug("Entering method executeIdleCommand(), the '@' command");
      OserCommand oserCommand = OSERCommandGenerator.createIdleCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      // A CommFailedException from the send itself propagates directly; this throw covers a reply
      // that arrives but fails validation.
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("ExecuteIdleCommand failed");
      }

   }

   /**
    * executeWriteCommand( long lDataAddress, int iDataBytes, byte[] byData )
    * performs a 'B' command
    *
    * @param lDataAddress long
    * @param iDataBytes int
    * @param byData byte[]
    * @throws CommFailedException
    */
   public void executeWriteCommand(long lDataAddress, int iDataBytes,
         byte[] byData) throws CommFailedException {

      log.debug("Entering method executeWriteCommand(), the 'B' command");
      // The address, byte count and data are passed separately, so the count is not derived here
      // from the array length.
      OserCommand oserCommand =
            OSERCommandGenerator.createWriteCommand(lDataAddress, iDataBytes,
                  byData);

      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("ExecuteWriteCommand failed");
      }

   }

   /**
    * Executes a STOP command on the device.
    *
    * @return The response id of the STOP command.
    * @throws CommFailedException
    */
   public int executeStopCommand() throws CommFailedException {

      log.debug("Entering method executeStopCommand(), the 'D' command");
      OserCommand oserCommand = OSERCommandGenerator.createOSERStopCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("ExecuteStopCommand failed");
      }

      // Returns the response id carried by the reply rather than any payload bytes.
      return response.getResponseId();

   }

   /**
    * Executes a Low Power command on the device.
    *
    * @throws CommFailedException
    */
   public void executeLowPowerCommand() throws CommFailedException {

      log.debug("Entering method executeLowPowerCommand(), the 'H' command");
      OserCommand oserCommand = OSERCommandGenerator.createLowPowerCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);

      // Same send-then-validate pattern as the other void commands: nothing is returned, and
      // success is simply the absence of an exception.
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("ExecuteLowPowerCommand failed");
      }

   }

   /**
    * executeTerminateCommCommand()
    * executes the 'I' command
    *
    * @throws CommFailedException
    */
   public void executeTerminateCommCommand() throws CommFailedException {

      log.debug("Entering method executeTerminateCommCommand(), the 'I' command");
      OserCommand oserCommand =
            OSERCommandGenerator.createTerminateCommCommand();
      // Shares the send-and-validate steps of the other void commands and throws if the reply does
      // not match the expected response.
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("ExecuteTerminateCommCommand failed");
      }

   }

   /**
    * executeGetLoggerStatusCommand
    * executes the 'O' command
    *
    * @throws CommFailedException
    */
   public void executeGetLoggerStatusCommand() throws CommFailedException {

      log.debug("Entering method executeGetLoggerStatusCommand(), the 'O' command");
      OserCommand oserCommand =
            OSERCommandGenerator.createOSERGetLoggerStatusCommand();
      // The reply is only validated and then discarded, so this method confirms the device
      // answered the status request but returns nothing.
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("ExecuteGetLoggerStatusCommand failed");
      }

   }

   /**
    * Executes the '[' command on the device to check the system status.
    *
    * @throws CommFailedException
    */
   public void executeGetSystemStatusCommand() throws CommFailedException {

      log.debug("Entering method executeGetSystemStatusCommand(), the '[' command");
      OserCommand oserCommand =
            OSERCommandGenerator.createOSERGetSystemStatusCommand();
      // The system status reply is validated and then discarded; the caller learns only whether
      // the check passed.
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("ExecuteGetSystemStatusCommand failed");
      }

   }

   /**
    * executeGetFilePointerCommand
    *
    * @return long
    * @throws CommFailedException
    */
   public long executeGetFilePointerCommand() throws CommFailedException {

      log.debug("Entering method executeGetFilePointerCommand(), the 'M' command");
      OserCommand oserCommand =
            OSERCommandGenerator.createOSERGetDatafilePointerCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("executeGetFilePointerCommand failed");
      }

      // The raw pointer bytes from the payload are converted by FilePointerConverter, and that
      // long is what callers receive.
      byte[] eofByteArray = response.getPayloadBytes();
      long eofPointer =
            FilePointerConverter.convertDeviceDfpToBitAddress(eofByteArray);
      return eofPointer;

   }

   /**
    * executeGetStatusCommand
    * executes the 'O' command
    *
    * @return byte
    * @throws CommFailedException
    */
   public byte executeGetStatusCommand() throws CommFailedException {

      log.debug("Entering method executeGetStatusCommand(), the 'O' command");
      OserCommand oserCommand =
            OSERCommandGenerator.createOSERGetStatusCommand();
      // Builds its command with createOSERGetStatusCommand, which differs from the generator
      // method used by executeGetLoggerStatusCommand even though both log 'O'.
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {

         throw new CommFailedException(
               "Communication error calling executeGetStatusCommand()");
      }
      byte[] loggerStatusBytes = response.getPayloadBytes();
      // Only the first payload byte is returned; any further bytes in the reply are ignored.
      return loggerStatusBytes[0];

   }

   /**
    * executeGetClockCommand()
    *
    * sends down the K command. Returns the TS for time since
    * origin (1/1/2000).
    *
    * @return int
    * @throws CommFailedException
    *
    */
   public int executeGetClockCommand() throws CommFailedException {

      log.debug("Entering method executeGetClockCommand(), the 'K' command");
      OserCommand oserCommand =
            OSERCommandGenerator.createGetClockCommandCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException(
               "Command error while executing GetClock command.");
      }
      long clockTime = 0;
      byte[] clockBytesArray = response.getPayloadBytes();
      // The first four payload bytes are combined into the int result by
      // Converter.convertToInteger; the byte order is whatever that converter applies.
      return Converter.convertToInteger(clockBytesArray, 0, 4);

   }

   /**
    * Sends the 'L' command. It gets the current system time and converts
    * it to a TS for seconds since origin (1/1/2000) in UTC, then sends the
    * SetClock command.
    *
    * @return seconds since origin
    * @throws CommFailedException
    */
   public int executeSetClockCommand() throws CommFailedException {

      log.debug("Entering method executeSetClockCommand(), the 'L' command");

      // getTimeInMillis counts from the Unix epoch whatever the zone, so setting UTC here does not
      // change the number computed below.
      Calendar myCal = Calendar.getInstance();
      TimeZone myTimeZone = TimeZone.getTimeZone("UTC");
      myCal.setTimeZone(myTimeZone);

      // Milliseconds are divided down to whole seconds since 1970 before the cast to int.
      int iTS = (int) (myCal.getTimeInMillis() / 1000);
      // Subtracts the seconds from 1970 to 1/1/2000 UTC to move to the device origin; for example,
      // 1,000,000,000 seconds since 1970 gives 1,000,000,000 − 946,684,800 = 53,315,200.
      iTS = (int) (iTS - 946684800L);

      // The generator gets a new Calendar in the default time zone, a second reading of the clock,
      // not myCal.
      OserCommand oserCommand =
            OSERCommandGenerator.createSetClockCommand(Calendar.getInstance());

      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException(
               "Command error while executing SetClock command.");
      }

      // The value returned was computed before the command was sent, from myCal, and not from the
      // calendar handed to the generator.
      return iTS;

   }

   /**
    * Sends the given oserBatchCommand.
    *
    * @param command the batch command to send
    *
    * @return the command result
    */
   public BasicCommandResult executeOserBatchCommand(OserBatchCommand command) {

      MessagePayload response = null;
      try {
         // A send failure is logged and not rethrown, so response stays null and the outcome is
         // decided by the validation below.
         response = deviceCommunication.sendSynchronousCommand(command,
               maxRetries);
      } catch (CommFailedException e) {
         log.error(e.getMessage(), e);
      }
      final byte expectedResponse = command.getExpectedResponse();
      // Validation failure maps to GENERAL_ERROR; this method never throws CommFailedException to
      // its caller.
      if (!CommandUtil.validateResponse(expectedResponse, response, 1)) {
         log.error("Command failure on oserBatchCommand");
         return BasicCommandResult.GENERAL_ERROR;
      }

      // After validation, the first payload byte is the status: 0 gives SUCCESS and any other
      // value gives FAILURE, so the caller can tell a rejected batch from a failed exchange.
      if (response.getPayloadBytes()[0] == 0) {
         log.debug("OserBatchCommand succeeded");
         return BasicCommandResult.SUCCESS;
      } else {
         log.error("Error executing OserBatchCommand");
         return BasicCommandResult.FAILURE;
      }

   }

   /**
    * Sends the Fire 'F' command
    *
    * @throws CommFailedException
    */
   public void executeLaunchCommand() throws CommFailedException {

      log.debug("Entering method executeLaunchCommand(), the 'F' command");
      // Follows the same send-and-validate steps as the other void commands; a reply that fails
      // validation makes the launch throw.
      OserCommand oserCommand = OSERCommandGenerator.createLaunchCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("Execute launch command failed");
      }

   }

   /**
    * Send Get Sensor Header 'P' Command to device.
    *
    * @param channelNumber The channel of the sensor.
    * @return Sensor header block
    * @throws CommFailedException
    */
   public MessagePayload executeGetSensorCommand(byte channelNumber)
         throws CommFailedException {

      log.debug("Entering method executeLaunchCommand(), the 'P' command");
      // The channel byte is passed straight to the generator; the full reply is returned so the
      // caller can parse the sensor header block itself.
      OserCommand oserCommand =
            OSERCommandGenerator.createGetSensorHeaderCommand(channelNumber);
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);

      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("Execute GetSensorHeader command failed");
      }

      // Returns the whole MessagePayload rather than its bytes, so the caller can also read reply
      // fields other than the payload.
      return response;

   }

   /**
    * Send Attached Sensors 'Q' command to device.
    *
    * @return Summary of attached sensors.
    * @throws CommFailedException
    */
   public MessagePayload executeAttachedSensorsCommand()
         throws CommFailedException {

      log.debug("Entering method executeAttachedSensorsCommand(), the 'Q' command");
      // Like executeGetSensorCommand, this returns the validated reply object unparsed and leaves
      // decoding the attached-sensor summary to the caller.
      OserCommand oserCommand = OSERCommandGenerator.createAttachedSensorsCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);

      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("Execute AttachedSensors command failed");
      }

      return response;

   }

   /**
    * Send Assign Sensors 'R' command to device.
    *
    * @throws CommFailedException
    */
   public MessagePayload executeAssignSensorsCommand()
         throws CommFailedException {

      log.debug("Entering method executeAssignSensorsCommand(), the 'R' command");
      // The validated reply is returned whole; no check of what it reports about the assignment is
      // done here.
      OserCommand oserCommand = OSERCommandGenerator.createAssignSensorsCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);

      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("Execute AssignSensors command failed");
      }

      return response;

   }

   /**
    * Send 1-wire bus error 'S' command to device.
    *
    * @throws CommFailedException
    *
    * @return the response
    */
   public MessagePayload executeOBUSErrorCommand() throws CommFailedException {

      log.debug("Entering method executeOBUSErrorCommand(), the 'S' command");
      // Returns the validated reply whole; how the bus error data is laid out is left to the
      // caller.
      OserCommand oserCommand = OSERCommandGenerator.createOBUSErrorCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);

      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("Execute OBUSError command failed");
      }

      return response;

   }

   /**
    * executeBlinkTestCommand()
    *
    * send down the T command
    *
    * @throws CommFailedException
    */
   public void executeBlinkTestCommand() throws CommFailedException {

      log.debug("Entering method executeBlinkTestCommand(), the 'T' command");
      // Fire-and-check: only a successful validation of the reply is required, and nothing is
      // returned.
      OserCommand oserCommand = OSERCommandGenerator.createBlinkTestCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);

      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("Execute BlinkTest command failed");
      }

   }

   /**
    * executeCalibrateRTCCommand()
    *
    * send down the U command
    *
    * @throws CommFailedException
    */
   public void executeCalibrateRTCCommand() throws CommFailedException {

      log.debug("Entering method executeCalibrateRTCCommand(), the 'U' command");
      // Like the blink test, this returns nothing and throws when the reply fails validation.
      OserCommand oserCommand = OSERCommandGenerator.createCalibrateRTCCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);

      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("Execute CalibrateRTC command failed");
      }

   }

   /**
    * Executes the V command (normal mode).
    *
    * @param channel the sensor channel number
    * @return byte array of the data received
    * @throws CommFailedException
    *
    */
   public byte[] executeGetASCIICommand(int channel)
         throws CommFailedException {

      log.debug("Entering method executeGetASCIICommand(), the 'V' command -  normal mode");
      // Built by hand rather than through OSERCommandGenerator: two bytes, the ASCII 'V' and the
      // channel.
      byte[] byCmd = new byte[2];
      // 'V'
      byCmd[0] = 86;
      // The cast keeps only the low 8 bits of the channel, so for example channel 300 would be
      // sent as 44.
      byCmd[1] = (byte) channel;
      OserCommand oserCommand =
            new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd);
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("Execute GetASCII command failed");
      }

      return response.getPayloadBytes();

   }

   /**
    * executeRestartCommand()
    *
    * send down the X command
    *
    * @throws CommFailedException
    */
   public void executeRestartCommand() throws CommFailedException {

      log.debug("Entering method executeRestartCommand(), the 'X' command");
      OserCommand oserCommand =
            OSERCommandGenerator.createOSERRestartCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      // Validates the restart reply the same way as the other void commands and throws when it
      // fails.
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("ExecuteStopCommand failed");
      }

   }

   /**
    * Issue the write protection command, the "J" command.
    *
    * @throws CommFailedException
    *            if there was a problem
    */
   public void executeWriteProtectionCommand()
         throws CommFailedException {

      log.debug("Entering method executeWriteProtectionCommand(), the 'J' command");
      // Uses the same send-and-validate path as the other void commands; nothing is read from the
      // reply.
      OserCommand oserCommand =
            OSERCommandGenerator.createWriteProtectionCommand();
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, 0)) {
         throw new CommFailedException("Execute Write Protect command failed");
      }

   }

   /**
    * Performs a Block Read command.
    *
    * @param startAddress
    *           - start address of data to be read
    * @param numberOfBytesToRead
    *           - number of bytes to read
    *
    * @return byte array of the data received
    * @throws CommFailedException
    *
    */
   public byte[] executeReadCommand(int startAddress,
         int numberOfBytesToRead) throws CommFailedException {

      log.debug("Entering method executeReadCommand(), the 'E' command");
      // The read command is five bytes: the ASCII 'E', a 24-bit start address and a one-byte
      // count.
      byte[] byCmd = new byte[5];
      // 'E'
      byCmd[0] = 69;
      // The address is sent high byte first; for example, 0x012345 becomes 0x01, 0x23, 0x45, and
      // bits above bit 23 are dropped by the byte cast.
      byCmd[1] = (byte) (startAddress >> 16);
      byCmd[2] = (byte) (startAddress >> 8 & 0xFF);
      byCmd[3] = (byte) (startAddress & 0xFF);
      // The count fits in one byte, so 0 to 255 are sent as is; for example, 256 would be sent as
      // 0.
      byCmd[4] = (byte) numberOfBytesToRead;

      OserCommand oserCommand =
            new OserCommand(HoboTalkCommandDefinition.OSER_CMD, byCmd);
      MessagePayload response =
            deviceCommunication.sendSynchronousCommand(oserCommand, maxRetries);
      // Unlike the other commands, the requested byte count is passed to validateResponse, so the
      // reply is checked against the amount asked for.
      if (!CommandUtil.validateResponse(oserCommand.getExpectedResponse(),
            response, numberOfBytesToRead)) {
         throw new CommFailedException("Execute Read command failed");
      }

      return response.getPayloadBytes();

   }

}
