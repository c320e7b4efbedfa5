package com.quanora.dil.communication.services;

import com.quanora.dil.communication.CommModuleType;
import com.quanora.dil.communication.CommandEventListener;
import com.quanora.dil.communication.command.CloseSessionCommand;
import com.quanora.dil.communication.command.SetOperationalParametersCommand;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.command.result.OpenSystemCommandResult;
import com.quanora.dil.communication.payload.AlarmInfoResponse;
import com.quanora.dil.communication.payload.AlarmStateResponse;
import com.quanora.dil.communication.payload.AlarmValueResponse;
import com.quanora.dil.communication.payload.CloseSessionResponse;
import com.quanora.dil.communication.payload.CommGatewayModuleInfo;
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
import com.quanora.dil.communication.payload.header.Header;
import com.quanora.dil.communication.payload.message.MultiBlockReadResponse;
import com.quanora.dil.exception.CommFailedException;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * This interface defines all the commands that can be sent to the physical device.
 *
 */
public interface DeviceService {

   /** Device status: stopped. */
   public static final byte DEVICE_STATUS_STOPPED = 0;
   /** Device status: started. */
   public static final byte DEVICE_STATUS_LAUNCHED = 1;
   /** Device status: on hold. */
   public static final byte DEVICE_STATUS_ON_HOLD = 2;
   /** Device status: triggered. */
   public static final byte DEVICE_STATUS_TRIGGER = 3;
   /** Device status: delay. */
   public static final byte DEVICE_STATUS_DELAY = 5;

   /**
    * Retry count shared by implementations. OSERCommandExecutor does not read this constant; it
    * takes its retry count through its constructor, so changing this value alone does not change
    * that class.
    */
   public static final int MAX_RETRIES = 3;

   public void setDeviceLogger(Logger logger);

   /**
    * The unit is seconds, per the name; a caller that needs milliseconds must convert, so 5
    * becomes 5000.
    */
   public int getCommandTimeoutSeconds();

   public IoSession getSession();

   /**
    * Close the session with the device.
    *
    * @param closeSessionCommand
    * @return
    * @throws CommFailedException
    */
   public CloseSessionResponse closeSession(CloseSessionCommand closeSessionCommand)
         throws CommFailedException;

   public ManufacturingData getManufacturingData() throws CommFailedException;

   public MultiBlockReadResponse getMissingBlocks(
         MultiBlockReadResponse multiBlockRead) throws CommFailedException;

   /**
    * Unlike most methods here, this reports failure through its boolean result and declares no
    * CommFailedException, so callers must check the return value.
    */
   public boolean launchLogger(Header header);

   public BasicCommandResult deleteAlarmDefinitions() throws CommFailedException;

   public long getFilepointerFromLogger() throws CommFailedException;

   /**
    * The status is a single byte, the same type as the DEVICE_STATUS_ constants above. No constant
    * is defined for the value 4.
    */
   public byte getStatus() throws CommFailedException;

   public BasicCommandResult setHostIPAddress(String address)
         throws CommFailedException;

   public String getHostIPAddress() throws CommFailedException;

   public byte[] read(int startAddress, int numberOfBytes)
         throws CommFailedException;

   public byte[] configure(int sensorType, int command, int channel, byte[] data)
         throws CommFailedException;

   public int getWrapCount() throws CommFailedException;

   /**
    * GetClock commands gets the date and time from the device. Return type is
    * long/epoch.
    *
    * @throws CommFailedException
    */
   public long getClock() throws CommFailedException;

   /**
    * Open system
    *
    * @return
    * @throws CommFailedException
    */
   public OpenSystemCommandResult openSystem() throws CommFailedException;

   /**
    * Close system
    *
    * @return
    * @throws CommFailedException
    */
   public BasicCommandResult closeSystem() throws CommFailedException;

   /**
    * Upgrade ARM firmware of device.
    *
    * @return the result
    */
   public BasicCommandResult upgradeARMFirmware();

   /**
    * Write data to ARM flash.
    *
    * @param region
    *           the region
    * @param page
    *           the page
    * @param data
    *           the data
    * @return the result
    */
   public BasicCommandResult writeArmFlash(byte region, byte page, byte[] data);

   /**
    * checkARMSignature
    *
    * @param offset
    *           integer
    * @param length
    *           integer
    * @param signature
    *           as a byte array
    * @return the result
    */
   public BasicCommandResult checkARMSignature(int offset, int length,
         byte[] signature);

   /**
    * checkARMSignature
    *
    * @param major
    *           byte
    * @param minor
    *           byte
    * @param patch
    *           byte
    * @param signature
    *           as a byte array
    * @return the result
    */
   public BasicCommandResult checkARMSignature(byte major, byte minor,
         byte patch, byte[] signature);

   /**
    * Stop device logger.
    *
    * @return the result
    * @throws CommFailedException
    */
   public BasicCommandResult stopSystem() throws CommFailedException;

   /**
    * Sets clock on device.
    *
    * @return the time that was set
    * @throws CommFailedException
    */
   public int setClock() throws CommFailedException;

   /**
    * Write data block to device at the given address.
    *
    * @param address
    *           the address
    * @param numBytesFromOffset
    *           the number of bytes
    * @param data
    *           data to write
    *
    * @return the result
    * @throws CommFailedException
    */
   public BasicCommandResult writeDataBlock(long address,
         int numBytesFromOffset, byte[] data) throws CommFailedException;

   /**
    * Get the operational statistics from the device.
    *
    * @param counts
    *           - include error counts
    * @param times
    *           - include time counts
    * @param currentStatus
    *           - include error status
    * @param resetTimers
    *           - reset all of the timers
    * @return operational statistics response
    * @throws CommFailedException
    */
   public OperationalStatistics getOperationalStatistics(boolean counts,
         boolean times, boolean currentStatus, boolean resetTimers)
         throws CommFailedException;

   /**
    * Get the operational parameters for the device.
    *
    * @return operational parameters response
    * @throws CommFailedException
    */
   public OperationalParameters getOperationalParameters()
         throws CommFailedException;

   /**
    * getDefaultRelayStateAndPulseWidth
    *
    * @return byte[]
    * @throws CommFailedException
    */
   public byte[] getDefaultRelayStateAndPulseWidth() throws CommFailedException;

   /**
    * Returns the current output relay states.
    *
    * @return byte[]
    * @throws CommFailedException
    */
   public byte[] getRelayState() throws CommFailedException;

   /**
    * Get the pipeline system ids.
    *
    * @return
    * @throws CommFailedException
    */
   public PipelineSystemId getPipelineSystemId() throws CommFailedException;

   /**
    * Get the comm gateway info.
    *
    * @return
    * @throws CommFailedException
    */
   public CommGatewayModuleInfo getCommGatewayModuleInfo()
         throws CommFailedException;

   /**
    * This takes the same argument pair, time then repeatCallTime, as
    * setPipelineCallTimeAndRepeatInterval. Both are long, so the compiler cannot catch a swapped
    * order in either call.
    */
   public BasicCommandResult setPipelineTime(long time, long repeatCallTime)
         throws CommFailedException;

   public PipelineTime getPipelineTime() throws CommFailedException;

   public PipelineTimeInterval getPipelineTimeAndRepeatInterval()
         throws CommFailedException;

   public BasicCommandResult setPipelineCallTimeAndRepeatInterval(
         long time, long repeatCallTime)
         throws CommFailedException;

   /**
    * Sets the operational parameters of the device.
    *
    * @param setOpModeCommand
    * @throws CommFailedException
    */
   public BasicCommandResult setOperationalParameters(
         SetOperationalParametersCommand setOpModeCommand)
         throws CommFailedException;

   /**
    * Assigns the sensors attached to the device.
    *
    * @return
    * @throws CommFailedException
    */
   public BasicCommandResult assignSensors() throws CommFailedException;

   /**
    * This returns a boxed Integer, unlike the int taken by setDataPlanValue, so a caller must
    * handle a null return before unboxing it.
    */
   public Integer getDataPlanValue() throws CommFailedException;

   /**
    * The frequency is in megahertz, per the parameter name. It is a double, so fractional values
    * such as 915.5 can be passed.
    */
   public ReceivedSignalStrengthIndication getReceivedSignalStrengthIndication(
         CommModuleType type, double carrierFrequencyMHz)
         throws CommFailedException;

   public BasicCommandResult setDataPlanValue(int dataPlanValue)
         throws CommFailedException;

   public BasicCommandResult setLastConfigTimestamp()
         throws CommFailedException;

   public HtDeviceTable getHoboTalkDeviceTable() throws CommFailedException;

   public MultiBlockReadResponse readMultipleBlocks(
         int deviceBlockAddress, int deviceBlockCount)
         throws CommFailedException;

   public BasicCommandResult configureSystemAlarms(
         SystemAlarmSettings systemAlarmSettings) throws CommFailedException;

   /**
    * This is a raw Map, so the compiler checks neither key nor value types; the entries must match
    * what the implementation reads.
    */
   public SensorAlarmsResponse configureNewAlarm(
         Map alarmConfiguration) throws CommFailedException;

   public AlarmStateResponse getAlarmState() throws CommFailedException;

   public AlarmInfoResponse getAlarmInfo() throws CommFailedException;

   public AlarmValueResponse getAlarmValues() throws CommFailedException;

   /**
    * The channel is a signed byte, so channel numbers above 127 arrive as negative values; for
    * example, 200 becomes -56.
    */
   public byte[] getSensorHeader(byte channelNumber)
         throws CommFailedException;

   public byte[] getSensorHeaderErrors() throws CommFailedException;

   /**
    * mapSensorsCommand
    *
    * @return byte[]
    * @throws CommFailedException
    *
    */
   public byte[] mapSensorsCommand() throws CommFailedException;

   /**
    * Performs the Write Protect command.
    *
    * @throws CommFailedException
    *            if there was a problem
    */
   public void writeProtection() throws CommFailedException;

   public boolean isSessionActive();

   /**
    * CopyOnWriteArrayList lets listeners be added or removed while another thread iterates the
    * list. Each iteration sees a snapshot, and every change copies the whole array, so it suits a
    * list that is read far more often than it changes.
    */
   public CopyOnWriteArrayList<CommandEventListener>
         getCommandEventListenerList();

   public CountDownLatch createCountDownLatch();

   public void verifyActiveSession();

}
