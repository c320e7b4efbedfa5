/*
 * Holds the decoded contents of a knock-knock message that a device sends to open a session. The
 * message covers its identity, relay and alarm flags, launch state, power-reset reason, data file
 * pointers and logger clock. The constructor only hands the raw bytes to the superclass, so every
 * decoded field starts at its Java default (null, false or zero) or its declared default, and is
 * filled in afterwards through the setters. toString builds a multi-line report whose data section
 * depends on three status flags. equals is derived entirely from hashCode, so the fields folded
 * into hashCode decide equality.
 */
package com.quanora.dil.communication.payload.message;

import com.quanora.dil.communication.CommModuleType;
import com.quanora.dil.communication.DateUtil;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.payload.PowerResetReason;
import com.quanora.dil.communication.payload.ReceivedSignalStrengthIndication;

import java.text.SimpleDateFormat;
import java.util.Arrays;

public class KnockKnock
    extends MessagePayload
    implements SessionOpenResponse
{

    /**
     * Launch state as reported by the device; this class only stores it and prints it in toString,
     * and no logic here branches on it.
     */
    public enum LaunchState
    {
        NOT_LAUNCHED,
        LOGGING,
        WAITING_TRIGGER_START,
        WAITING_INTERVAL_START
    };
    
    private String serialNumber;
    /**
     * Stored as one signed byte; hashCode adds it sign-extended, so 0x80 contributes -128, not
     * 128.
     */
    private byte armFwVersionAndCommPlanHash;
    private Long configTimestamp;
    /**
     * Only ever assigned by setRssi, which always tags the reading with the GSM module type.
     */
    private ReceivedSignalStrengthIndication rssi;
    private LaunchState launchState;
    /**
     * Starts at NO_RESET_OCCURRED so that isPowerReset reports false until a parser sets a real
     * reason.
     */
    private PowerResetReason.Reason powerResetReason = PowerResetReason.Reason.NO_RESET_OCCURRED;
    
    /**
     * All status flags default to false. dataTransferSuspended, the excessive-connection-failures
     * flag and generalError together decide whether toString prints the data section.
     */
    private boolean defaultRelayStateIsOn;
    private boolean currentRelayStateIsOn;
    private boolean hasAlarmTriggered;
    private boolean dataTurnedOffDueToExceessinveConnectionFailures;
    private boolean dataTransferSuspended;
    private boolean generalError;
    private boolean newDataFilePointerWrappedAroundOldDataFilePointer;
    private boolean bogusDataFilePointer;
    private boolean dataFilePointerOutOfRange;
    
    /**
     * The alarm fields, launchState, powerResetReason and loggerSecondsSince2000 are not folded
     * into hashCode, so they never affect equals. toString prints the alarm fields only while
     * hasAlarmTriggered is true.
     */
    private Integer alarmReportId;
    private byte[] alarmInfo;
    private byte[] alarmState;
    private byte[] alarmValues;
    private Long oldDataFilePointer;
    private Long newDataFilePointer;
    private Integer wrapCount;
    private Integer dataLength;
    /**
     * Compared by content through Arrays.hashCode in hashCode, not by array identity.
     */
    private byte[] loggerData;
    /**
     * Logger clock in seconds counted from 2000; toString converts it to a calendar date through
     * DateUtil.
     */
    private Long loggerSecondsSince2000;

    /**
     * The ids and raw bytes go straight to MessagePayload; no decoding happens here, so
     * getSerialNumber and the other getters return null or false until their setters run.
     */
    public KnockKnock(byte sourceId,
                      byte responseId,
                      byte[] knockKnockBytes)
    {
        super(sourceId, responseId, knockKnockBytes);
    }
    
    /**
     * The identity and flag lines always print. Firmware, timestamp, RSSI, alarm and pointer
     * details print only when transfer is neither suspended, turned off nor in general error.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName()).append("{\n");
        sb.append("  Serial number: ").append(getSerialNumber()).append("\n");
        sb.append("  Default relay state is on: ").append(defaultRelayStateIsOn).append("\n");
        sb.append("  Current relay state is on: ").append(currentRelayStateIsOn).append("\n");
        sb.append("  Alarms triggered: ").append(hasAlarmTriggered).append("\n");
        sb.append("  Power was reset: ").append(isPowerReset()).append("\n");
        // The reason line appears only when isPowerReset is true, so a null reason is never
        // printed.
        if(isPowerReset()) sb.append("  Power reset reason: ").append(powerResetReason).append("\n");
        sb.append("  Launch state: ").append(launchState).append("\n");
        sb.append("  Data turned off due to exceessive connection failures: ").append(dataTurnedOffDueToExceessinveConnectionFailures).append("\n");
        sb.append("  General Error: ").append(generalError).append("\n");
        sb.append("  Current DFP wrapped old DFP: ").append(newDataFilePointerWrappedAroundOldDataFilePointer).append("\n");
        sb.append("  Bogus DFP: ").append(bogusDataFilePointer).append("\n");
        sb.append("  DFP out of range: ").append(dataFilePointerOutOfRange).append("\n");
        sb.append("  Data transfer is suspended: ").append(dataTransferSuspended).append("\n");
       
        // If any one of these three flags is set, the whole data section is skipped. The note
        // below has no indent and no newline, so the closing brace follows it on the same line.
        if(dataTransferSuspended
                || this.isDataTurnedOffDueToExceessiveConnectionFailures()
                || this.isGeneralError())
        {
            sb.append("Data is not included in this knock knock");
        }
        else
        {
            sb.append("  ARM Fw version/comm plan hash: ").append(this.armFwVersionAndCommPlanHash).append("\n");
            sb.append("  Config timestamp: ").append(this.getConfigTimestamp()).append("\n");
            // Stays empty when the logger time is null, so that line then reads "null ()".
            String lgrTime = "";
            if (loggerSecondsSince2000 != null) {
                // The pattern gives month/day/year with milliseconds, rendered in the JVM's
                // default time zone because SimpleDateFormat uses it unless told otherwise.
                lgrTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS").format(DateUtil.getDateForSecondsSince2000(loggerSecondsSince2000.longValue()));
            }
            sb.append("  Logger seconds since 2000: ").append(loggerSecondsSince2000).append(" (").append(lgrTime).append(")").append("\n");
            sb.append("  RSSI: ").append(this.rssi).append("\n");

            if(hasAlarmTriggered)
            {
                sb.append("Alarm Report Id: ").append(alarmReportId).append("\n");
                // A null alarm array prints as an empty line rather than failing in the hex
                // formatter.
                sb.append("Alarm info:\n").append(alarmInfo == null ? "" : ParserUtility.getFormattedHexStringForBytes(alarmInfo, 1)).append("\n");
                sb.append("Alarm state:\n").append(alarmState == null ? "" : ParserUtility.getFormattedHexStringForBytes(alarmState, 1)).append("\n");
                sb.append("Alarm values:\n").append(alarmValues == null ? "" : ParserUtility.getFormattedHexStringForBytes(alarmValues, 1)).append("\n");
            }

            sb.append("  Old data file pointer: ").append(this.oldDataFilePointer).append("\n");
            sb.append("  New data file pointer: ").append(this.newDataFilePointer).append("\n");
            sb.append("  Wrap count: ").append(this.wrapCount).append("\n");
            sb.append("  Data length: ").append(this.dataLength).append("\n");
        }
        sb.append("}");

        return sb.toString();
    }
    
    @Override
    public String getSerialNumber()
    {
        return serialNumber;
    }

    @Override
    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public byte getArmFwVersionAndCommPlanHash()
    {
        return armFwVersionAndCommPlanHash;
    }

    public void setArmFwVersionAndCommPlanHash(byte armFwVersionAndCommPlanHash)
    {
        this.armFwVersionAndCommPlanHash = armFwVersionAndCommPlanHash;
    }

    @Override
    public Long getConfigTimestamp()
    {
        return configTimestamp;
    }

    @Override
    public void setConfigTimestamp(Long configTimestamp)
    {
        this.configTimestamp = configTimestamp;
    }

    @Override
    public ReceivedSignalStrengthIndication getRssi()
    {
        return rssi;
    }

    @Override
    public void setRssi(Integer rssi)
    {
        // A null reading is ignored and keeps the previous value. A non-null one is always wrapped
        // with CommModuleType.GSM, whatever link actually delivered the message.
        if(rssi != null)
            this.rssi = new ReceivedSignalStrengthIndication(CommModuleType.GSM, rssi);
    }

    public boolean isDefaultRelayStateOn()
    {
        return defaultRelayStateIsOn;
    }

    public void setDefaultRelayStateIsOn(boolean defaultRelayStateIsOn)
    {
        this.defaultRelayStateIsOn = defaultRelayStateIsOn;
    }

    public boolean isCurrentRelayStateOn()
    {
        return currentRelayStateIsOn;
    }

    public void setCurrentRelayStateIsOn(boolean currentRelayStateIsOn)
    {
        this.currentRelayStateIsOn = currentRelayStateIsOn;
    }

    public boolean isAlarmTriggered()
    {
        return hasAlarmTriggered;
    }

    public void setHasAlarmTriggered(boolean hasAlarmTriggered)
    {
        this.hasAlarmTriggered = hasAlarmTriggered;
    }

    @Override
    public boolean isPowerReset()
    {
        // True only when a reason is present and differs from NO_RESET_OCCURRED. Passing null to
        // setPowerResetReason therefore also reads as "no reset".
        if(this.powerResetReason != null && !this.powerResetReason.equals(PowerResetReason.Reason.NO_RESET_OCCURRED))
        {
            return true;
        }
        return false;
    }

    public boolean isDataTurnedOffDueToExceessiveConnectionFailures()
    {
        return dataTurnedOffDueToExceessinveConnectionFailures;
    }

    public void setDataTurnedOffDueToExceessiveConnectionFailures(boolean dataTurnedOffDueToExceessiveConnectionFailures)
    {
        this.dataTurnedOffDueToExceessinveConnectionFailures = dataTurnedOffDueToExceessiveConnectionFailures;
    }

    public boolean isGeneralError()
    {
        return generalError;
    }

    public void setGeneralError(boolean generalError)
    {
        this.generalError = generalError;
    }

    public boolean isNewDataFilePointerWrappedAroundOldDataFilePointer()
    {
        return newDataFilePointerWrappedAroundOldDataFilePointer;
    }

    public void setNewDataFilePointerWrappedAroundOldDataFilePointer(boolean newDataFilePointerWrappedAroundOldDataFilePointer)
    {
        this.newDataFilePointerWrappedAroundOldDataFilePointer = newDataFilePointerWrappedAroundOldDataFilePointer;
    }

    public boolean isBogusDataFilePointer()
    {
        return bogusDataFilePointer;
    }

    public void setBogusDataFilePointer(boolean bogusDataFilePointer)
    {
        this.bogusDataFilePointer = bogusDataFilePointer;
    }

    public boolean isDataFilePointerOutOfRange()
    {
        return dataFilePointerOutOfRange;
    }

    public void setDataFilePointerOutOfRange(boolean dataFilePointerOutOfRange)
    {
        this.dataFilePointerOutOfRange = dataFilePointerOutOfRange;
    }

    @Override
    public boolean isDataTransferSuspended()
    {
        return dataTransferSuspended;
    }

    public void setDataTransferSuspended(boolean dataTransferSuspended)
    {
        this.dataTransferSuspended = dataTransferSuspended;
    }

    public Integer getAlarmReportId()
    {
        return alarmReportId;
    }

    public byte[] getAlarmInfo()
    {
        return alarmInfo;
    }

    public byte[] getAlarmState()
    {
        return alarmState;
    }

    public byte[] getAlarmValues()
    {
        return alarmValues;
    }
    
    @Override
    public Long getOldDataFilePointer()
    {
        return oldDataFilePointer;
    }

    public void setOldDataFilePointer(Long oldDataFilePointer)
    {
        this.oldDataFilePointer = oldDataFilePointer;
    }

    @Override
    public Long getNewDataFilePointer()
    {
        return newDataFilePointer;
    }

    public void setNewDataFilePointer(Long newDataFilePointer)
    {
        this.newDataFilePointer = newDataFilePointer;
    }

    @Override
    public Integer getWrapCount()
    {
        return wrapCount;
    }

    public void setWrapCount(Integer wrapCount)
    {
        this.wrapCount = wrapCount;
    }

    public Integer getDataLength()
    {
        return dataLength;
    }

    public void setDataLength(Integer dataLength)
    {
        this.dataLength = dataLength;
    }

    public byte[] getLoggerData()
    {
        return loggerData;
    }

    public void setLoggerData(byte[] loggerData)
    {
        this.loggerData = loggerData;
    }
    
    /**
     * Two KnockKnock objects count as equal when their hashCode values match. Equality therefore
     * covers exactly the fields hashCode folds in and ignores the inherited ids and raw bytes.
     */
    @Override
    public boolean equals(Object that)
    {
        if(this == that) return true;
        if(that instanceof KnockKnock) 
        {
            KnockKnock thatKnock = (KnockKnock)that;
            return this.hashCode() == thatKnock.hashCode();
        }
        return false;
    }
 
    @Override
    public int hashCode()
    {
        // Seed 7 and multiplier 29, with each field folded in turn and int overflow wrapping
        // silently. For example, a null serial gives 29*7+0=203, then a hash byte of 5 gives
        // 29*203+5=5892. Reordering these lines changes every hash and so every equals result.
        int hash = 7;
        hash = 29 * hash + (this.serialNumber != null ? this.serialNumber.hashCode() : 0);
        hash = 29 * hash + this.armFwVersionAndCommPlanHash;
        hash = 29 * hash + (this.configTimestamp != null ? this.configTimestamp.hashCode() : 0);
        hash = 29 * hash + (this.rssi != null ? this.rssi.hashCode() : 0);
        hash = 29 * hash + (this.defaultRelayStateIsOn ? 1 : 0);
        hash = 29 * hash + (this.currentRelayStateIsOn ? 1 : 0);
        hash = 29 * hash + (this.hasAlarmTriggered ? 1 : 0);
        hash = 29 * hash + (this.dataTurnedOffDueToExceessinveConnectionFailures ? 1 : 0);
        hash = 29 * hash + (this.generalError ? 1 : 0);
        hash = 29 * hash + (this.newDataFilePointerWrappedAroundOldDataFilePointer ? 1 : 0);
        hash = 29 * hash + (this.bogusDataFilePointer ? 1 : 0);
        hash = 29 * hash + (this.dataFilePointerOutOfRange ? 1 : 0);
        hash = 29 * hash + (this.dataTransferSuspended ? 1 : 0);
        hash = 29 * hash + (this.oldDataFilePointer != null ? this.oldDataFilePointer.hashCode() : 0);
        hash = 29 * hash + (this.newDataFilePointer != null ? this.newDataFilePointer.hashCode() : 0);
        hash = 29 * hash + (this.wrapCount != null ? this.wrapCount.hashCode() : 0);
        hash = 29 * hash + (this.dataLength != null ? this.dataLength.hashCode() : 0);
        // Arrays.hashCode returns 0 for a null array, so a missing payload hashes the same way as
        // a null boxed field.
        hash = 29 * hash + Arrays.hashCode(this.loggerData);
        return hash;
    }

    public LaunchState getLaunchState()
    {
        return launchState;
    }

    public void setLaunchState(LaunchState launchState)
    {
        this.launchState = launchState;
    }

    public PowerResetReason.Reason getPowerResetReason() {
        return powerResetReason;
    }

    public void setPowerResetReason(PowerResetReason.Reason powerResetReason) {
        this.powerResetReason = powerResetReason;
    }

    public void setAlarmReportId(Integer alarmReportId)
    {
        this.alarmReportId = alarmReportId;
    }

    public void setAlarmInfo(byte[] alarmInfo)
    {
        this.alarmInfo = alarmInfo;
    }

    public void setAlarmState(byte[] alarmState)
    {
        this.alarmState = alarmState;
    }

    public void setAlarmValues(byte[] alarmValues)
    {
        this.alarmValues = alarmValues;
    }

    public Long getLoggerSecondsSince2000() {
        return loggerSecondsSince2000;
    }

    public void setLoggerSecondsSince2000(Long loggerSecondsSince2000) {
        this.loggerSecondsSince2000 = loggerSecondsSince2000;
    }
    
}
