/*
 * Catalogues the HoboTalk commands, each constant fixing a destination id, a command id and a
 * reply id. Command ids are scoped by destination: id 1 means GET_SYSID under destination 0 but
 * SET_SYSTEM_TIME under destination 1, so only the destination and command pair identifies a
 * request. Command classes hand a constant to their base constructor and read the expected reply
 * back through getResponseId. The constants take their destination bytes from the nested
 * Destination holder.
 */
package com.quanora.dil.communication.command;

public enum HoboTalkCommandDefinition {

    //HT Core commands
    GET_SYSID (Destination.SYSID, (byte)1, (byte)2),
    /**
     * In this group the reply id is the command id plus one, e.g. GET_HTDAT sends 3 and expects 4.
     */
    GET_HTDAT (Destination.SYSID, (byte)3, (byte)4),
    OPEN_HT_SYS(Destination.SYSID, (byte)5, (byte)6),
    CLOSE_HT_SYS(Destination.SYSID, (byte)7, (byte)8),
    /**
     * Numbered outside its neighbours (108 and 109) but still sent to destination 0.
     */
    WRITE_SERIAL_NUMBER(Destination.SYSID, (byte)108, (byte)109),
    SET_TIMESTAMP(Destination.SYSID, (byte)9, (byte)10),
    GET_DFP(Destination.SYSID, (byte)11, (byte)12),
    SET_PLAN(Destination.SYSID, (byte)13, (byte)14),
    GET_PLAN(Destination.SYSID, (byte)15, (byte)16),
    /**
     * Ids here jump to 51 and 52, and to 67 through 72 below, so a new constant cannot take its
     * ids from its position in the list.
     */
    GET_RSSI(Destination.SYSID, (byte)51, (byte)52),
    SET_OPERATIONAL_PARAMETERS(Destination.SYSID, (byte)67, (byte)68),
    GET_OPERATIONAL_STATISTICS(Destination.SYSID, (byte)69, (byte)70),
    GET_OPERATIONAL_PARAMETERS(Destination.SYSID, (byte)71, (byte)72),

    //Host Commands
    SET_SYSTEM_TIME(Destination.COMM, (byte)1, (byte)2),
    /**
     * Destination 1 starts command ids again at 1, reusing values already used under destination
     * 0.
     */
    GET_SYSTEM_TIME(Destination.COMM, (byte)3, (byte)4),
    SET_HOST_CALL_TIME(Destination.COMM, (byte)5, (byte)6),
    GET_HOST_CALL_TIME(Destination.COMM, (byte)7, (byte)8),
    SET_DEVICE_WAKEUP_TIME(Destination.COMM, (byte)9, (byte)10),
    GET_DEVICE_WAKEUP_TIME(Destination.COMM, (byte)11, (byte)12),
    WAKEUP_HT_DEVICE(Destination.COMM, (byte)13, (byte)14),
    PUSH_SMS_MESSAGE(Destination.COMM, (byte)15, (byte)16),
    SESSION_CLOSE(Destination.COMM, (byte)17, (byte)18),
    
    //OSER Commands
    OSER_CMD(Destination.OSER, (byte)1, (byte)2),
    OSER_SET_RETRIES(Destination.OSER, (byte)4, (byte)5),
    OSER_GET_RETRIES(Destination.OSER, (byte)6, (byte)7),
    /**
     * The reply skips one: command 8 expects 10, not 9; MultiBlockReadCommand also reports 10 as
     * its expected response for this constant.
     */
    OSER_MULTI_READ(Destination.OSER, (byte)8, (byte)10),
    /**
     * The hex literals are 11 and 12.
     */
    OSER_BLOCK_WRITE(Destination.OSER, (byte)(0x0B), (byte)(0x0C)),
    /**
     * OserBatchCommand uses this constant to wrap several OSER commands.
     */
    OSER_BATCH(Destination.OSER, (byte)(0x0D), (byte)(0x0E)),
    
    //CGM Commands
    GET_CGM_INFO(Destination.CGM, (byte)1, (byte)2),
    SET_CGM_POWER_STATE(Destination.CGM, (byte)3, (byte)4),
    GET_CGM_POWER_STATE(Destination.CGM, (byte)5, (byte)6),
    SET_HOST_IP_ADDR(Destination.CGM, (byte)7, (byte)8),
    GET_HOST_IP_ADDR(Destination.CGM, (byte)9, (byte)10),
    SEND_CGM_MESSAGE(Destination.CGM, (byte)11, (byte)12),
    GET_MANUFACTURING_DATA(Destination.CGM, (byte)51, (byte)52),

    //PM Commands
    SET_PM_PARAMETERS(Destination.PMM, (byte)1, (byte)2),
    GET_PM_PARAMETERS(Destination.PMM, (byte)3, (byte)4),
    GET_PM_READINGS(Destination.PMM, (byte)5, (byte)6),
    BLINK_SYS_LED(Destination.PMM, (byte)7, (byte)8),

    //Log Module
    SET_LOG_LEVEL (Destination.LOG, (byte)1, (byte)2),
    GET_LOG_LEVEL (Destination.LOG, (byte)3, (byte)4),
    CLEAR_LOGS (Destination.LOG, (byte)5, (byte)6),
    GET_LOG_INFO(Destination.LOG, (byte)7, (byte)8),
    /**
     * Reply 11 rather than 10 for command 9.
     */
    GET_LOG_DATA(Destination.LOG, (byte)9, (byte)11),

    //Firmware Loader Commands
    WRITE_PAGE_ON_CHIP(Destination.OFFSET_FLASH, (byte)1, (byte)2),
    CHECK_SIGNATURE(Destination.OFFSET_FLASH, (byte)3, (byte)4),
    UPGRADE_FW(Destination.OFFSET_FLASH, (byte)5, (byte)6),

    //Alarm Module Commands
    CONFIGURE_NEW_ALARM (Destination.ALARM, (byte)1, (byte)2),
    DELETE_ALARM_DEFINITIONS (Destination.ALARM, (byte)3, (byte)4),
    ENABLE_ALARM (Destination.ALARM, (byte)5, (byte)6),
    DISABLE_ALARM (Destination.ALARM, (byte)7, (byte)8),
    GET_ALARM_INFO (Destination.ALARM, (byte)9, (byte)10),
    GET_ALARM_DEFINITION (Destination.ALARM, (byte)11, (byte)12),
    GET_ALARM_STATE (Destination.ALARM, (byte)13, (byte)14),
    GET_ALARM_VALUE (Destination.ALARM, (byte)15, (byte)16),
    CONFIGURE_SYSTEM_ALARMS(Destination.ALARM, (byte)17, (byte)18),

    //Relay Commands
    SET_DEFAULT_STATE(Destination.PR, (byte)1, (byte)2),
    GET_DEFAULT_STATE(Destination.PR, (byte)3, (byte)4),
    PERFORM_RELAY_ACTION(Destination.PR, (byte)5, (byte)6),
    GET_RELAY_STATE(Destination.PR, (byte)7, (byte)8),
    /**
     * The parentheses around 10 change nothing; relay ids then jump to 17 and 18 for
     * SET_RELAY_STATE.
     */
    SET_RELAY_PULSE_WIDTH(Destination.PR, (byte)9, (byte)(10)),
    SET_RELAY_STATE(Destination.PR, (byte)17, (byte)(18)),

    //Arm Flash Updater Commands
    WRITE_ARM_FLASH(Destination.ARM_FLASH, (byte)1, (byte)2),
    CHECK_ARM_SIGNATURE(Destination.ARM_FLASH, (byte)3, (byte)4),
    UPGRADE_ARM_FIRMWARE(Destination.ARM_FLASH, (byte)5, (byte)6),

    //Arm Firmware Keep Alive Commands
    KEEP_ALIVE(Destination.ARM_KEEPALIVE, (byte)1, (byte)2),

    //Pico Configuration Commands
    START_PICO_CONFIGURE(Destination.MX2216, (byte)38, (byte)39),
    /**
     * Destination 12 numbers its commands from 38 to 49, not from 1.
     */
    SEND_PICO_CONFIG_MESSAGE(Destination.MX2216, (byte)40, (byte)41),
    END_PICO_CONFIGURE(Destination.MX2216, (byte)48, (byte)49),



    //GPB commands

    OPEN_SYSTEM(Destination.SYSID, (byte)5, (byte)6),
    /**
     * GPB constants reuse destinations and ids from the groups above, e.g. OPEN_SYSTEM has the
     * same triple as OPEN_HT_SYS (0, 5, 6), so the ids alone do not tell such constants apart;
     * SessionOpenCommand sends this one.
     */
    SESSION_OPEN_WITH_PROTOCOL_DATA(Destination.SYSID, (byte)75, (byte)76),
    SESSION_CLOSE_GPB(Destination.COMM, (byte)75, (byte)76),
    SET_SYSTEM_TIME_GPB(Destination.COMM, (byte)19, (byte)20),
    WRITE_ARM_FLASH_NEW(Destination.ARM_FLASH, (byte)1, (byte)2),
    CHECK_ARM_SIGNATURE_NEW(Destination.ARM_FLASH, (byte)6, (byte)7),
    UPGRADE_ARM_SIGNATURE(Destination.ARM_FLASH, (byte)5, (byte)6),
    /**
     * Destination 11 carries the configuration commands; SetConfigCommand uses 3 and 4, and
     * SetConfigAtCommand uses 19 and 20.
     */
    GET_CONFIGURATION(Destination.CONFIG, (byte)1, (byte)2),
    SET_CONFIGURATION(Destination.CONFIG, (byte)3, (byte)4),
    SET_CONFIGURATION_AT(Destination.CONFIG, (byte)19, (byte)20),
    DELETE_CONFIGURATION(Destination.CONFIG, (byte)12, (byte)13),
    /**
     * These share destination 7 with the alarm module but start at 21, after the ids 1 to 18 used
     * above; SetAlarmsCommand sends 23 and expects 24.
     */
    GET_ALARMS(Destination.ALARM, (byte)21, (byte)22),
    SET_ALARMS(Destination.ALARM, (byte)23, (byte)24),
    DELETE_ALARMS(Destination.ALARM, (byte)25, (byte)26),
    ENUMERATE_SENSORS(Destination.CONFIG, (byte)5, (byte)6),
    START(Destination.CONFIG, (byte)7, (byte)8),
    STOP (Destination.CONFIG, (byte)9, (byte)10),
    /**
     * Command and reply ids are both 11 here.
     */
    RESET_SYSTEM (Destination.CONFIG, (byte)11, (byte)11),
    GET_LATEST_MEASUREMENTS (Destination.MEASUREMENT, (byte)1, (byte)2),
    GET_SENSOR_HEADER (Destination.MEASUREMENT, (byte)3, (byte)4),

    /**
     * Reply 4 for command 2 under destination 13.
     */
    DATA_MULTI_READ(Destination.DATA, (byte)2, (byte)4),
    GET_DFP_FROM_DEVICE(Destination.DATA, (byte)8, (byte)9),
    
    //new page on chip commands 
    WRITE_MODULE_FLASH(Destination.ARM_FLASH, (byte)7, (byte)8),
	/**
	 * Module flash commands continue destination 6 from id 7, after the ids 1 to 6 of the ARM
	 * flash and firmware loader constants.
	 */
	CHECK_MODULE_SIGNATURE(Destination.ARM_FLASH, (byte)9, (byte)10),
	UPGRADE_MODULE_FIRMWARE(Destination.ARM_FLASH, (byte)11, (byte)12),
	/**
	 * The semicolon closes the constant list; anything declared after it is a member, not a
	 * constant.
	 */
	SELECT_PIC_NODE(Destination.ARM_FLASH, (byte)13, (byte)14);



    /**
     * All three ids are set only in the constructor and never change afterwards.
     */
    private byte commandId;

    private byte destinationId;

    private byte responseId;

    // Destination ids, held in a nested class so the enum constants can refer to them
    private static final class Destination {

        /**
         * Values 0 to 8 run in order; 9 is not used, and the rest take 10 to 14 out of declaration
         * order.
         */
        private static final byte SYSID = (byte)0;

        private static final byte COMM = (byte)1;

        private static final byte OSER = (byte)2;

        private static final byte LOG= (byte)3;

        private static final byte PMM = (byte)4;

        private static final byte CGM = (byte)5;

        private static final byte ARM_FLASH = (byte)6;

        private static final byte ALARM = (byte)7;

        private static final byte PR = (byte)8;

        private static final byte CONFIG = (byte)11;

        /**
         * Same value 6 as ARM_FLASH, so firmware loader and ARM flash constants share one
         * destination, and WRITE_PAGE_ON_CHIP and WRITE_ARM_FLASH carry the identical triple (6,
         * 1, 2).
         */
        private static final byte OFFSET_FLASH = (byte)6;

        private static final byte ARM_KEEPALIVE = (byte)10;

        private static final byte MEASUREMENT = (byte)14;

        private static final byte MX2216 = (byte)12;

        private static final byte DATA = (byte)13;
    }

    /**
     * Arguments come in the order the constants list them: destination, command, reply. This
     * differs from the field order, so swapping two values in a new constant mislabels its ids
     * without any error.
     */
    HoboTalkCommandDefinition(byte destinationId, byte commandId, byte responseId){
        this.commandId = commandId;
        this.responseId = responseId;
        this.destinationId = destinationId;
    }

    /**
     * Ids are signed bytes; every id in this list is at most 109, so each reads back as the
     * positive number written.
     */
    public byte getCommandId(){
        return this.commandId;
    }

    public byte getDestinationId(){
        return this.destinationId;
    }

    public byte getResponseId(){
        return this.responseId;
    }

}
