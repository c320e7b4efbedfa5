package com.quanora.stub.device;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.dil.communication.BufferUtil;
import com.quanora.dil.communication.DateUtil;
import com.quanora.dil.communication.codec.HoboTalkCRC;
import com.quanora.dil.communication.codec.HoboTalkMessage;
import com.quanora.dil.communication.codec.HoboTalkMessageConstants;
import com.quanora.dil.communication.codec.parser.HoboTalkMessageParser;
import com.quanora.dil.communication.command.GetLogDataCommand;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;
import com.quanora.dil.communication.command.MultiBlockReadCommand;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.dil.communication.payload.util.FilePointerConverter;
import com.quanora.dil.communication.services.DeviceServiceGPB;
import com.quanora.dil.communication.services.DeviceServiceOSER;
import com.quanora.dil.communication.services.OSERCommandGenerator;
import com.quanora.payload.proto.AlarmPb;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.payload.proto.RelayPb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

/**
 * Stand-in for a HoboTalk data logger: not a simulator of real firmware, only what the DIL's calls
 * need. It calls in to a DIL server over TCP or UDP, sends a V2 knock knock (0x42) or a V3 session
 * open response (0x4C), then answers each command from its own state, in the layout that the DIL's
 * code parses. Frames are made with the DIL's HoboTalkCRC and read with its HoboTalkMessageParser.
 * <p>
 * Run: {@code StandInDevice [tcp|udp] [v2|v3] [host] [port] [serialNumber]}, defaults
 * tcp v2 localhost 54325 20012345.
 */
public class StandInDevice {

	private static Logger log = Logger.getLogger(StandInDevice.class);

	/** The session id the device assigns (V2 open system, UDP knock knock) */
	public static final byte SESSION_ID = 0x21;

	private static final Map<Integer, HoboTalkCommandDefinition> DEFINITIONS = new HashMap<Integer, HoboTalkCommandDefinition>();
	static {
		// where definitions share a destination and command id, the first one names the command
		for (HoboTalkCommandDefinition definition : HoboTalkCommandDefinition.values()) {
			DEFINITIONS.putIfAbsent(key(definition.getDestinationId(), definition.getCommandId()), definition);
		}
	}

	private final boolean udp;
	private final boolean v3;
	private final String host;
	private final int port;
	private final long serialNumber;
	private final ExtensionRegistry registry = MessagePayload.initPbExtensions();

	// --- the device's state ---
	/** device clock minus host clock, seconds */
	public volatile long clockOffsetSeconds;
	/** keep alives answered */
	public final AtomicInteger keepAlivesAnswered = new AtomicInteger();
	/** whether keep alives are answered */
	public volatile boolean answerKeepAlives = true;
	/** local time offset and next host call time (seconds since 2000) and interval (seconds) */
	public volatile long localOffset;
	public volatile long hostCallTime;
	public volatile long hostCallInterval;
	/** OSER command letters the device fails, as a test asks */
	public final Set<Character> failingOserCommands = ConcurrentHashMap.newKeySet();
	/** the logger's memory: its header from address 0 (the wrap count at 54), then its data */
	public final byte[] memory = new byte[128 * 1024];
	/** logger status: 0 stopped, 1 logging (DeviceService.DEVICE_STATUS_*) */
	public volatile byte status = 1;
	/** block addresses that the next multi block reads leave out, each once, as a test asks */
	public final Set<Integer> blocksToLeaveOut = ConcurrentHashMap.newKeySet();
	/** the device's own log, read in 512-byte blocks (GET_LOG_INFO, GET_LOG_DATA) */
	public volatile byte[] systemLog = new byte[0];
	/** the sensor headers by channel (OSER 'P'); assigned by OSER 'R' */
	public final Map<Integer, byte[]> sensorHeaders = new ConcurrentHashMap<Integer, byte[]>();
	public volatile boolean sensorsAssigned;
	/** configuration memory and EEPROM of each slot (OSER '^') */
	public final Map<Integer, byte[]> configMemory = new ConcurrentHashMap<Integer, byte[]>();
	public final Map<Integer, byte[]> eeprom = new ConcurrentHashMap<Integer, byte[]>();
	/** two relays: current and default states (bit 0 relay 1, bit 1 relay 2) and pulse widths */
	public volatile byte relayStates = 0x01;
	public volatile byte defaultRelayStates = 0x02;
	public volatile short[] relayPulseWidths = {100, 250};
	/** identity and communication settings */
	public volatile String modelNumber = "RX3003";
	public volatile String hardwareVersion = "B";
	public volatile String firmwareVersion = "v1.020";
	public volatile int rssi = 20;
	public volatile String hostIPAddress = "127.0.0.1";
	public volatile int dataPlan = 1;
	/** the data plans the device takes */
	public static final int MAX_DATA_PLAN = 8;
	public volatile long configTimestamp;
	/** operational parameters as SET_OPERATIONAL_PARAMETERS sends them, and statistics */
	public volatile byte[] operationalParameters = {0, 0x02, 0x40, 0x02, 0x00, 5, (byte) 0x94};
	public volatile int unansweredKnockKnocks = 3;
	public final AtomicLong receivedBytes = new AtomicLong();
	public final AtomicLong transmittedBytes = new AtomicLong();
	/**
	 * Alarms: the system alarms enabled, the sensor alarm definitions (alarm n is definition n - 1,
	 * alarm 0 the system alarm), their state bits and the sticky bits of those that changed, alarm n
	 * at bit n % 8 of byte 31 - n / 8, and the raw values of slots 1 to 15.
	 */
	public volatile byte systemAlarms;
	public final List<byte[]> alarmDefinitions = new CopyOnWriteArrayList<byte[]>();
	public final byte[] alarmStateBits = new byte[32];
	public final byte[] alarmStickyBits = new byte[32];
	public final short[] alarmValues = new short[16];
	public volatile byte systemAlarmFlags;
	public volatile int alarmReportId;
	/**
	 * Firmware: the flash pages written, by page number. A signature check names the last page and
	 * carries the CRC-32 (big endian) of pages 0 to that page; it passes when the pages held match.
	 */
	public final Map<Integer, byte[]> armFlash = new ConcurrentHashMap<Integer, byte[]>();
	public volatile boolean firmwareUpgraded;
	/** module firmware: flash pages, the PIC node selected for them */
	public final Map<Integer, byte[]> moduleFlash = new ConcurrentHashMap<Integer, byte[]>();
	public volatile String selectedPicNode;
	public volatile boolean moduleFirmwareUpgraded;
	/** V3: configuration records and alarm definitions held, by uid and alarm id; relay actions by uid */
	public final Map<Integer, ConfigPb.ConfigRecord> configRecords = new ConcurrentSkipListMap<Integer, ConfigPb.ConfigRecord>();
	public final Map<Integer, AlarmPb.AlarmConfig> alarmConfigs = new ConcurrentSkipListMap<Integer, AlarmPb.AlarmConfig>();
	public final Map<Integer, RelayPb.RelayAction> relayActions = new ConcurrentHashMap<Integer, RelayPb.RelayAction>();
	/** V3: logging start time (seconds since 2000) and resets asked for */
	public volatile long loggingStartTime;
	public volatile int resets;
	/** data file pointers (bit addresses) */
	public volatile long oldDataFilePointer = 0;
	public volatile long newDataFilePointer = 1024 * 8;

	// --- the connection ---
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	private DatagramSocket datagramSocket;
	private boolean knockKnockSent;
	private int correlationId;
	private volatile boolean closed;

	public StandInDevice(boolean udp, boolean v3, String host, int port, long serialNumber) {
		this.udp = udp;
		this.v3 = v3;
		this.host = host;
		this.port = port;
		this.serialNumber = serialNumber;
		// two sensors: a sensor tag holding its serial number tag
		sensorHeaders.put(1, new byte[] {0x27, 6, 0x01, 4, 0, 0, 0x10, 0x01});
		sensorHeaders.put(2, new byte[] {0x27, 6, 0x01, 4, 0, 0, 0x10, 0x02});
	}

	public static void main(String[] args) throws Exception {
		StandInDevice device = new StandInDevice(
				args.length > 0 && args[0].equalsIgnoreCase("udp"),
				args.length > 1 && args[1].equalsIgnoreCase("v3"),
				args.length > 2 ? args[2] : "localhost",
				args.length > 3 ? Integer.parseInt(args[3]) : 54325,
				args.length > 4 ? Long.parseLong(args[4]) : 20012345L);
		device.callIn().join();
	}

	private static int key(int destination, int commandId) {
		return ((destination & 0xFF) << 8) | (commandId & 0xFF);
	}

	/**
	 * Connects, sends the knock knock and answers commands on a thread of its own until the
	 * session is closed.
	 * @return the thread that answers
	 */
	public Thread callIn() throws IOException {
		if (udp) {
			datagramSocket = new DatagramSocket();
			datagramSocket.connect(new InetSocketAddress(host, port));
		} else {
			socket = new Socket(host, port);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}
		if (v3) {
			send(0, SESSION_ID, HoboTalkMessageConstants.NEXT_GEN_KNOCK_KNOCK_RESPONSE_ID, sessionOpenResponse().toByteArray());
		} else {
			send(0, SESSION_ID, HoboTalkMessageConstants.KNOCK_KNOCK_RESPONSE_ID, knockKnock());
		}
		knockKnockSent = true;
		Thread thread = new Thread(this::answer, "StandInDevice-" + serialNumber);
		thread.start();
		return thread;
	}

	/**
	 * Hangs up.
	 */
	public void close() {
		closed = true;
		try {
			if (socket != null) {
				socket.close();
			}
			if (datagramSocket != null) {
				datagramSocket.close();
			}
		} catch (IOException e) {
			log.debug("Closing: " + e.getMessage());
		}
	}

	/** hangs up after a session close, once the host has closed the connection or a second has passed */
	private void hangUp() {
		if (socket != null) {
			try {
				socket.setSoTimeout(1000);
				while (in.read() != -1) {
					// nothing more is answered
				}
			} catch (IOException e) {
				log.debug("Hanging up: " + e.getMessage());
			}
		}
		close();
	}

	public boolean isClosed() {
		return closed;
	}

	private void answer() {
		try {
			while (!closed) {
				HoboTalkMessage message = receive();
				int destination = message.getDestinationAddress() & 0xFF;
				HoboTalkCommandDefinition definition = DEFINITIONS.get(key(destination, message.getResponseId()));
				log.debug("Command " + definition + " received");
				if (definition == null) {
					log.warn("Unknown command " + message.getResponseId() + " for destination " + destination);
				} else {
					handle(definition, message.getPayloadBytes());
				}
			}
		} catch (IOException e) {
			log.info("Device " + serialNumber + " disconnected: " + e.getMessage());
		} finally {
			close();
		}
	}

	private HoboTalkMessage receive() throws IOException {
		byte[] frame;
		if (udp) {
			DatagramPacket packet = new DatagramPacket(new byte[70000], 70000);
			datagramSocket.receive(packet);
			correlationId = packet.getData()[0] & 0xFF;
			frame = Arrays.copyOfRange(packet.getData(), 1, packet.getLength());
		} else {
			if (v3) {
				correlationId = in.readUnsignedByte();
			}
			byte[] header = new byte[7];
			in.readFully(header);
			int payloadLength = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
			frame = Arrays.copyOf(header, 7 + payloadLength + 2);
			in.readFully(frame, 7, payloadLength + 2);
		}
		receivedBytes.addAndGet(frame.length);
		return new HoboTalkMessageParser().parse(ByteBuffer.wrap(frame));
	}

	/**
	 * Sends one HoboTalk frame, behind the correlation id of the command it answers where the
	 * session uses them (UDP, and V3 after the knock knock).
	 */
	private synchronized void send(int source, int destination, byte responseId, byte[] payload) throws IOException {
		int payloadLength = 1 + payload.length;
		byte[] frame = new byte[7 + payloadLength + 2];
		frame[0] = HoboTalkMessageConstants.BOF1;
		frame[1] = HoboTalkMessageConstants.BOF2;
		frame[2] = (byte) source;
		frame[3] = (byte) destination;
		frame[4] = (byte) (payloadLength >> 8);
		frame[5] = (byte) payloadLength;
		frame[6] = (byte) (frame[2] + frame[3] + frame[4] + frame[5]);
		frame[7] = responseId;
		System.arraycopy(payload, 0, frame, 8, payload.length);
		HoboTalkCRC.appendCRCToBuffer(ByteBuffer.wrap(frame));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (udp || (v3 && knockKnockSent)) {
			bytes.write(correlationId);
		}
		bytes.write(frame);
		transmittedBytes.addAndGet(frame.length);
		if (udp) {
			datagramSocket.send(new DatagramPacket(bytes.toByteArray(), bytes.size()));
		} else {
			out.write(bytes.toByteArray());
			out.flush();
		}
	}

	/** answers the command of the given definition from the module it was sent to */
	private void reply(HoboTalkCommandDefinition definition, byte[] payload) throws IOException {
		send(definition.getDestinationId(), SESSION_ID, definition.getResponseId(), payload);
	}

	private void handle(HoboTalkCommandDefinition definition, byte[] payload) throws IOException {
		switch (definition) {
			case OPEN_HT_SYS:
				reply(definition, new byte[] {0, SESSION_ID});
				break;
			case CLOSE_HT_SYS:
				reply(definition, new byte[] {0});
				break;
			case SESSION_CLOSE:
				// the last flag bit asks for a response
				if ((payload[1] & 0x01) != 0) {
					reply(definition, ByteBuffer.allocate(5).put((byte) 0).putInt((int) clock()).array());
				}
				hangUp();
				break;
			case SESSION_CLOSE_GPB:
				CommandPb.SessionCloseCmd sessionClose = command(payload).getExtension(CommandPb.SessionCloseCmd.sessionClose);
				if (sessionClose.getResponseRequested()) {
					reply(definition, commandResponse().toByteArray());
				}
				hangUp();
				break;
			case SESSION_OPEN_WITH_PROTOCOL_DATA:
				reply(definition, sessionOpenResponse().toByteArray());
				break;
			case SET_SYSTEM_TIME:
				ByteBuffer time = ByteBuffer.wrap(payload);
				setClock(BufferUtil.getUnsignedInt(time));
				localOffset = BufferUtil.getUnsignedInt(time);
				reply(definition, new byte[] {0});
				break;
			case GET_SYSTEM_TIME:
				reply(definition, ByteBuffer.allocate(9).put((byte) 0).putInt((int) clock()).putInt((int) localOffset).array());
				break;
			case SET_HOST_CALL_TIME:
				ByteBuffer call = ByteBuffer.wrap(payload);
				hostCallTime = BufferUtil.getUnsignedInt(call);
				hostCallInterval = BufferUtil.getUnsignedInt(call);
				reply(definition, new byte[] {0});
				break;
			case GET_HOST_CALL_TIME:
				reply(definition, ByteBuffer.allocate(9).put((byte) 0).putInt((int) hostCallTime).putInt((int) hostCallInterval).array());
				break;
			case OSER_MULTI_READ:
				ByteBuffer read = ByteBuffer.wrap(payload);
				int readStart = threeByteAddress(read);
				multiBlockRead(definition, readStart, readStart + (read.getShort() & 0xFFFF) * DeviceServiceOSER.BLOCK_SIZE - 1, DeviceServiceOSER.BLOCK_SIZE, 3);
				break;
			case OSER_BATCH:
				reply(definition, new byte[] {batch(payload)});
				break;
			case OSER_BLOCK_WRITE:
				ByteBuffer blockWrite = ByteBuffer.wrap(payload);
				int blockAddress = threeByteAddress(blockWrite);
				blockWrite.get(memory, blockAddress, blockWrite.getShort() & 0xFFFF);
				reply(definition, new byte[] {0});
				break;
			case GET_LOG_INFO:
				reply(definition, ByteBuffer.allocate(3).put((byte) 0).putShort((short) logBlocks()).array());
				break;
			case GET_LOG_DATA:
				ByteBuffer logRead = ByteBuffer.wrap(payload);
				int firstBlock = logRead.getShort() & 0xFFFF;
				int lastBlock = firstBlock + (logRead.getShort() & 0xFFFF);
				for (int block = firstBlock; block < lastBlock && block < logBlocks(); block++) {
					send(definition.getDestinationId(), SESSION_ID, GetLogDataCommand.BLOCK_RESPONSE_BYTE, ByteBuffer.allocate(514)
							.putShort((short) block).put(Arrays.copyOfRange(systemLog, block * 512, block * 512 + 512)).array());
				}
				// status 3: pages not in range
				reply(definition, new byte[] {(byte) (lastBlock > logBlocks() ? 3 : 0)});
				break;
			case GET_RELAY_STATE:
				reply(definition, new byte[] {0, relayStates});
				break;
			case GET_DEFAULT_STATE:
				reply(definition, ByteBuffer.allocate(6).put((byte) 0).put(defaultRelayStates)
						.putShort(relayPulseWidths[0]).putShort(relayPulseWidths[1]).array());
				break;
			case GET_SYSID:
				reply(definition, ByteBuffer.allocate(31).put((byte) 0).putInt((int) configTimestamp).put(text(modelNumber, 8))
						.putInt((int) serialNumber).put(text(hardwareVersion, 6)).put(text(firmwareVersion, 6)).putShort((short) 0).array());
				break;
			case GET_MANUFACTURING_DATA:
				reply(definition, ByteBuffer.allocate(141).put(definition.getResponseId()).put(text(modelNumber, 8)).putInt((int) serialNumber)
						.put(text(hardwareVersion, 6)).put(text(firmwareVersion, 6)).putShort((short) dataPlan).put(text("Quectel", 16))
						.put(text("EG91", 10)).put(text("EG91NAXGAR07", 18)).put(text("1.0", 8)).put(text("356000000000001", 18))
						.put(text("310000000000001", 22)).put(text("+15085550100", 22)).array());
				break;
			case GET_CGM_INFO:
				// the fields at their offsets: manufacturer, model, firmware, java application, IMEI, IMSI, phone number
				ByteBuffer info = ByteBuffer.allocate(116).put((byte) 0);
				info.position(1).put(text("Quectel", 14)).position(17).put(text("EG91", 8)).position(27).put(text("EG91NAXGAR07", 16))
						.position(45).put(text("1.0", 6)).position(53).put(text("356000000000001", 16)).position(71)
						.put(text("310000000000001", 20)).position(93).put(text("+15085550100", 20));
				reply(definition, info.array());
				break;
			case GET_HTDAT:
				// an entry for each HoboTalk module type 0 to 8: address, type, status (GSM for the gateway module)
				ByteBuffer table = ByteBuffer.allocate(37).put((byte) 0);
				for (int type = 0; type <= 8; type++) {
					table.put((byte) type).putShort((short) type).put((byte) (type == 5 ? 1 : 0));
				}
				reply(definition, table.array());
				break;
			case GET_RSSI:
				reply(definition, new byte[] {0, (byte) rssi});
				break;
			case SET_HOST_IP_ADDR:
				hostIPAddress = new String(payload);
				reply(definition, ("\0" + hostIPAddress).getBytes());
				break;
			case GET_HOST_IP_ADDR:
				reply(definition, ("\0" + hostIPAddress).getBytes());
				break;
			case SET_PLAN:
				int plan = ByteBuffer.wrap(payload).getShort() & 0xFFFF;
				// status 1: an illegal plan
				if (plan >= 1 && plan <= MAX_DATA_PLAN) {
					dataPlan = plan;
				}
				reply(definition, new byte[] {(byte) (dataPlan == plan ? 0 : 1)});
				break;
			case GET_PLAN:
				reply(definition, ByteBuffer.allocate(3).put((byte) 0).putShort((short) dataPlan).array());
				break;
			case SET_TIMESTAMP:
				configTimestamp = clock();
				reply(definition, new byte[] {0});
				break;
			case SET_OPERATIONAL_PARAMETERS:
				operationalParameters = payload;
				reply(definition, new byte[] {0});
				break;
			case GET_OPERATIONAL_PARAMETERS:
				reply(definition, ByteBuffer.allocate(8).put((byte) 0).put(operationalParameters).array());
				break;
			case GET_OPERATIONAL_STATISTICS:
				// flags: clear all (1), unanswered knock knocks (2), received (4), transmitted (8) after reporting
				int clear = ByteBuffer.wrap(payload).getShort();
				reply(definition, ByteBuffer.allocate(11).put((byte) 0).putShort((short) unansweredKnockKnocks)
						.putInt((int) receivedBytes.get()).putInt((int) transmittedBytes.get()).array());
				if ((clear & 0x03) != 0) {
					unansweredKnockKnocks = 0;
				}
				if ((clear & 0x05) != 0) {
					receivedBytes.set(0);
				}
				if ((clear & 0x09) != 0) {
					transmittedBytes.set(0);
				}
				break;
			case CONFIGURE_SYSTEM_ALARMS:
				systemAlarms = payload[0];
				reply(definition, new byte[] {0});
				break;
			case CONFIGURE_NEW_ALARM:
				alarmDefinitions.add(payload);
				reply(definition, new byte[] {0, (byte) alarmDefinitions.size()});
				break;
			case DELETE_ALARM_DEFINITIONS:
				alarmDefinitions.clear();
				Arrays.fill(alarmStateBits, (byte) 0);
				Arrays.fill(alarmStickyBits, (byte) 0);
				reply(definition, new byte[] {0});
				break;
			case GET_ALARM_STATE:
				reply(definition, ByteBuffer.allocate(33).put((byte) 0).put(alarmStateBits).array());
				break;
			case GET_ALARM_INFO:
				reply(definition, ByteBuffer.allocate(34).put((byte) 0).put(alarmInfo()).array());
				break;
			case GET_ALARM_VALUE:
				reply(definition, ByteBuffer.allocate(33).put((byte) 0).put(alarmValues()).array());
				break;
			case WRITE_PAGE_ON_CHIP: // WRITE_ARM_FLASH
				armFlash.put((payload[0] & 0xFF) << 8 | payload[1] & 0xFF, Arrays.copyOfRange(payload, 2, payload.length));
				reply(definition, new byte[] {0});
				break;
			case CHECK_SIGNATURE: // CHECK_ARM_SIGNATURE
				reply(definition, new byte[] {checkSignature(armFlash, payload)});
				break;
			case UPGRADE_FW: // UPGRADE_ARM_FIRMWARE
				firmwareUpgraded = true;
				break;
			case WRITE_MODULE_FLASH:
				moduleFlash.put((payload[0] & 0xFF) << 8 | payload[1] & 0xFF, Arrays.copyOfRange(payload, 2, payload.length));
				reply(definition, new byte[] {0});
				break;
			case CHECK_MODULE_SIGNATURE:
				reply(definition, new byte[] {checkSignature(moduleFlash, payload)});
				break;
			case SELECT_PIC_NODE:
				// four page number bytes, then the node's name, null terminated
				selectedPicNode = new String(payload, 4, payload.length - 5);
				reply(definition, new byte[] {0});
				break;
			case UPGRADE_MODULE_FIRMWARE:
				moduleFirmwareUpgraded = true;
				reply(definition, new byte[] {0});
				break;
			case DATA_MULTI_READ:
				ByteBuffer dataRead = ByteBuffer.wrap(payload);
				multiBlockRead(definition, dataRead.getInt(), dataRead.getInt(), DeviceServiceGPB.BLOCK_SIZE, 4);
				break;
			case ENUMERATE_SENSORS:
				// the sensors attached (their channels are their uids) get a configuration record, uid 0 asks for all
				List<Integer> enumerated = command(payload).getExtension(CommandPb.EnumerateCmd.enumerate).getUidList();
				HOBOPb.MessageBlock.Builder sensors = commandResponse().toBuilder();
				for (int uid : sensorHeaders.keySet()) {
					if (enumerated.contains(0) || enumerated.contains(uid)) {
						configRecords.putIfAbsent(uid, ConfigPb.ConfigRecord.newBuilder().setUid(uid).build());
						sensors.addConfig(configRecords.get(uid));
					}
				}
				reply(definition, sensors.build().toByteArray());
				break;
			case GET_CONFIGURATION:
				// one message a record: [response number][responses still to come][the record]
				CommandPb.GetConfigCmd getConfig = command(payload).getExtension(CommandPb.GetConfigCmd.getConfig);
				List<ConfigPb.ConfigRecord> records = new ArrayList<ConfigPb.ConfigRecord>();
				configRecords.forEach((uid, record) -> {
					if (getConfig.getGetAll() || getConfig.getUidList().contains(uid)) {
						records.add(record);
					}
				});
				for (int i = 0; i == 0 || i < records.size(); i++) {
					HOBOPb.MessageBlock.Builder block = HOBOPb.MessageBlock.newBuilder();
					if (i < records.size()) {
						block.addConfig(records.get(i));
					}
					ByteArrayOutputStream response = new ByteArrayOutputStream();
					response.write(i + 1);
					response.write(Math.max(0, records.size() - i - 1));
					response.write(block.build().toByteArray());
					reply(definition, response.toByteArray());
				}
				break;
			case SET_CONFIGURATION:
			case SET_CONFIGURATION_AT:
				for (ConfigPb.ConfigRecord record : HOBOPb.MessageBlock.parseFrom(payload, registry).getConfigList()) {
					configRecords.put(record.getUid(), record);
				}
				reply(definition, commandResponse().toByteArray());
				break;
			case DELETE_CONFIGURATION:
				CommandPb.CommandResponse.Builder deleted = CommandPb.CommandResponse.newBuilder();
				for (int uid : command(payload).getExtension(CommandPb.DeleteConfigCmd.deleteConfig).getUidList()) {
					if (configRecords.remove(uid) == null) {
						deleted.addError("no configuration for uid " + uid);
					}
				}
				reply(definition, commandResponse(deleted).toByteArray());
				break;
			case GET_SENSOR_HEADER:
				int sensorUid = command(payload).getExtension(CommandPb.GetSensorHeaderCmd.getSensorHeader).getUid();
				CommandPb.CommandResponse.Builder header = CommandPb.CommandResponse.newBuilder();
				if (sensorHeaders.containsKey(sensorUid)) {
					header.setGetSensorHeaderResp(CommandPb.GetSensorHeaderResp.newBuilder().setHeader(ByteString.copyFrom(sensorHeaders.get(sensorUid))));
				} else {
					header.addError("no sensor with uid " + sensorUid);
				}
				reply(definition, commandResponse(header).toByteArray());
				break;
			case SET_SYSTEM_TIME_GPB:
				CommandPb.SetTimeCmd setTime = command(payload).getExtension(CommandPb.SetTimeCmd.setTime);
				setClock(setTime.getUtcTime() & 0xFFFFFFFFL);
				localOffset = setTime.getLocalTimeOffset();
				reply(definition, commandResponse().toByteArray());
				break;
			case START:
				loggingStartTime = command(payload).getExtension(CommandPb.StartCmd.start).getTime() & 0xFFFFFFFFL;
				status = 1;
				reply(definition, commandResponse().toByteArray());
				break;
			case STOP:
				status = 0;
				reply(definition, commandResponse().toByteArray());
				break;
			case RESET_SYSTEM:
				resets++;
				break;
			case SET_RELAY_STATE:
				CommandPb.SetRelayStateCmd relay = command(payload).getExtension(CommandPb.SetRelayStateCmd.setRelayState);
				relayActions.put(relay.getUid(), relay.getState());
				reply(definition, commandResponse().toByteArray());
				break;
			case SET_ALARMS:
				HOBOPb.MessageBlock.Builder setAlarms = commandResponse().toBuilder();
				for (AlarmPb.AlarmConfig alarm : HOBOPb.MessageBlock.parseFrom(payload, registry).getAlarmConfigList()) {
					alarmConfigs.put(alarm.getAlarmId(), alarm);
					setAlarms.addAlarmConfig(alarm);
				}
				reply(definition, setAlarms.build().toByteArray());
				break;
			case GET_ALARMS:
				// [response number][responses still to come][the alarm definitions]
				CommandPb.GetAlarmConfigCmd getAlarms = command(payload).getExtension(CommandPb.GetAlarmConfigCmd.getAlarmConfig);
				HOBOPb.MessageBlock.Builder alarms = HOBOPb.MessageBlock.newBuilder();
				alarmConfigs.forEach((id, alarm) -> {
					if (getAlarms.getGetAll() || getAlarms.getAlarmIdList().contains(id)) {
						alarms.addAlarmConfig(alarm);
					}
				});
				ByteArrayOutputStream alarmsResponse = new ByteArrayOutputStream();
				alarmsResponse.write(1);
				alarmsResponse.write(0);
				alarmsResponse.write(alarms.build().toByteArray());
				reply(definition, alarmsResponse.toByteArray());
				break;
			case DELETE_ALARMS:
				CommandPb.DeleteAlarmConfigCmd deleteAlarms = command(payload).getExtension(CommandPb.DeleteAlarmConfigCmd.deleteAlarm);
				CommandPb.CommandResponse.Builder alarmsDeleted = CommandPb.CommandResponse.newBuilder();
				if (deleteAlarms.getDeleteAll() && alarmConfigs.isEmpty()) {
					alarmsDeleted.addError("no alarms defined");
				} else if (deleteAlarms.getDeleteAll()) {
					alarmConfigs.clear();
				}
				for (int id : deleteAlarms.getAlarmIdList()) {
					if (alarmConfigs.remove(id) == null) {
						alarmsDeleted.addError("no alarm " + id);
					}
				}
				reply(definition, commandResponse(alarmsDeleted).toByteArray());
				break;
			case GET_DFP_FROM_DEVICE:
				reply(definition, commandResponse(CommandPb.CommandResponse.newBuilder().setGetDfpResp(
						CommandPb.GetDfpResp.newBuilder().setDfp((int) newDataFilePointer))).toByteArray());
				break;
			case KEEP_ALIVE:
				if (answerKeepAlives) {
					keepAlivesAnswered.incrementAndGet();
					reply(definition, new byte[] {0});
				}
				break;
			case OSER_CMD:
				oser(definition, Arrays.copyOfRange(payload, 1, 1 + (payload[0] & 0xFF)));
				break;
			default:
				log.warn("Command " + definition + " is not answered by this stand-in");
		}
	}

	/** answers an OSER command: pass 0x02, the command letter, the data; or fail 0x03 */
	private void oser(HoboTalkCommandDefinition definition, byte[] command) throws IOException {
		byte[] data = oserData(command);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(data == null ? HoboTalkMessageConstants.OSER_CMD_FAIL : HoboTalkMessageConstants.OSER_CMG_PASS);
		reply.write(command[0]);
		if (data != null) {
			reply.write(data);
		}
		reply(definition, reply.toByteArray());
	}

	/** carries out an OSER command; returns the reply's data, or null when it fails */
	private byte[] oserData(byte[] command) {
		ByteBuffer arguments = ByteBuffer.wrap(command, 1, command.length - 1);
		switch (failingOserCommands.contains((char) command[0]) ? 0 : command[0]) {
			case 'K':
				return ByteBuffer.allocate(4).putInt((int) clock()).array();
			case 'L':
				setClock(BufferUtil.getUnsignedInt(arguments));
				return new byte[0];
			case 'O':
				return new byte[] {status};
			case 'D':
				status = 0;
				return new byte[0];
			case 'F':
				status = 1;
				return new byte[0];
			case 'J':
				return new byte[0];
			case 'P':
				return sensorHeaders.get((int) arguments.get());
			case 'Q':
				// the channels of the attached sensors
				ByteArrayOutputStream channels = new ByteArrayOutputStream();
				new TreeSet<Integer>(sensorHeaders.keySet()).forEach(channels::write);
				return channels.toByteArray();
			case 'R':
				sensorsAssigned = true;
				return new byte[] {(byte) sensorHeaders.size()};
			case 'S':
				// an error code for each sensor, 0 for none
				return new byte[sensorHeaders.size()];
			case '^':
				return configure(arguments.get() & 0xFF, arguments);
			case 'M':
				return FilePointerConverter.convertFilePointerToByteArray(newDataFilePointer);
			case 'E':
				int address = threeByteAddress(arguments);
				return Arrays.copyOfRange(memory, address, address + (arguments.get() & 0xFF));
			case 'B':
				int writeAddress = threeByteAddress(arguments);
				arguments.get(memory, writeAddress, arguments.get() & 0xFF);
				return new byte[0];
			default:
				return null;
		}
	}

	/** a configuration command ('^') for a slot: [length][sub-command][its data] */
	private byte[] configure(int slot, ByteBuffer arguments) {
		int length = arguments.get() & 0xFF;
		int subCommand = arguments.get() & 0xFF;
		switch (subCommand) {
			case OSERCommandGenerator.SUB_WRITE_CONFIGMEM:
				byte[] data = new byte[length - 1];
				arguments.get(data);
				configMemory.put(slot, data);
				return new byte[0];
			case OSERCommandGenerator.SUB_READ_CONFIGMEM:
				return configMemory.getOrDefault(slot, new byte[0]);
			case OSERCommandGenerator.SUB_WRITE_EEPROM:
				byte[] word = new byte[4];
				arguments.get(word);
				eeprom.put(slot, word);
				return new byte[0];
			case OSERCommandGenerator.SUB_READ_EEPROM:
				return eeprom.getOrDefault(slot, new byte[4]);
			default:
				return new byte[0];
		}
	}

	private static int threeByteAddress(ByteBuffer buffer) {
		return (buffer.get() & 0xFF) << 16 | buffer.getShort() & 0xFFFF;
	}

	/** carries out the OSER commands of a batch, each behind its length; status 0 when all pass */
	private byte batch(byte[] payload) {
		ByteBuffer buffer = ByteBuffer.wrap(payload);
		buffer.get();
		int commands = buffer.get() & 0xFF;
		byte status = 0;
		for (int i = 0; i < commands; i++) {
			byte[] packet = new byte[buffer.get() & 0xFF];
			buffer.get(packet);
			if (oserData(Arrays.copyOfRange(packet, 1, 1 + (packet[0] & 0xFF))) == null) {
				status = 1;
			}
		}
		return status;
	}

	/**
	 * Sends each block of memory from the start address through the end address (the last may be
	 * short), its address first, but those a test leaves out; then the command's own reply.
	 */
	private void multiBlockRead(HoboTalkCommandDefinition definition, int start, int end, int blockSize, int addressBytes) throws IOException {
		byte blockResponseId = blockSize == DeviceServiceOSER.BLOCK_SIZE ? MultiBlockReadCommand.BLOCK_RESPONSE_BYTE : MultiBlockReadCommand.BLOCK_RESPONSE_BYTE_GPB;
		for (int address = start; address <= end; address += blockSize) {
			if (!blocksToLeaveOut.remove(address)) {
				int length = Math.min(blockSize, end + 1 - address);
				byte[] addressed = ByteBuffer.allocate(4 + length).putInt(address).put(memory, address, length).array();
				send(definition.getDestinationId(), SESSION_ID, blockResponseId, Arrays.copyOfRange(addressed, 4 - addressBytes, addressed.length));
			}
		}
		reply(definition, new byte[] {0});
	}

	private int logBlocks() {
		return (systemLog.length + 511) / 512;
	}

	/** trips (or clears) alarm n: its state bit follows, its sticky bit marks the change */
	public synchronized void setAlarm(int alarm, boolean tripped) {
		int bit = 1 << (alarm % 8);
		alarmStateBits[31 - alarm / 8] = (byte) (tripped ? alarmStateBits[31 - alarm / 8] | bit : alarmStateBits[31 - alarm / 8] & ~bit);
		alarmStickyBits[31 - alarm / 8] |= bit;
		alarmReportId++;
	}

	private boolean isAlarmTripped() {
		for (byte b : alarmStateBits) {
			if (b != 0) {
				return true;
			}
		}
		return false;
	}

	/** the number of alarms configured and the sticky bits */
	private byte[] alarmInfo() {
		return ByteBuffer.allocate(33).put((byte) alarmDefinitions.size()).put(alarmStickyBits).array();
	}

	/** the system alarm flags at byte 1, slot n's value at byte 2n */
	private byte[] alarmValues() {
		ByteBuffer values = ByteBuffer.allocate(32);
		for (int slot = 1; slot <= 15; slot++) {
			values.putShort(slot * 2, alarmValues[slot]);
		}
		return values.put(1, systemAlarmFlags).array();
	}

	/** a signature check: a two or three byte last page number, then the CRC; status 0 when it matches */
	private static byte checkSignature(Map<Integer, byte[]> pages, byte[] payload) {
		int pageBytes = payload.length - 4;
		int lastPage = 0;
		for (int i = 0; i < pageBytes; i++) {
			lastPage = lastPage << 8 | payload[i] & 0xFF;
		}
		return (byte) (Arrays.equals(signature(pages, lastPage), Arrays.copyOfRange(payload, pageBytes, payload.length)) ? 0 : 1);
	}

	/** the CRC-32 of the pages held from page 0 to the last page, big endian */
	public static byte[] signature(Map<Integer, byte[]> pages, int lastPage) {
		CRC32 crc = new CRC32();
		for (int page = 0; page <= lastPage; page++) {
			crc.update(pages.getOrDefault(page, new byte[0]));
		}
		return ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
	}

	/** a text field of the given length, padded with spaces */
	private static byte[] text(String value, int length) {
		byte[] field = new byte[length];
		Arrays.fill(field, (byte) ' ');
		System.arraycopy(value.getBytes(), 0, field, 0, Math.min(length, value.length()));
		return field;
	}

	/** the wrap count the header holds at address 54 */
	public int wrapCount() {
		return (memory[54] & 0xFF) << 8 | memory[55] & 0xFF;
	}

	private void setClock(long secondsSince2000) {
		clockOffsetSeconds = secondsSince2000 - DateUtil.getSecsSince2000(Calendar.getInstance());
	}

	/** the device's clock, seconds since 2000 */
	public long clock() {
		return DateUtil.getSecsSince2000(Calendar.getInstance()) + clockOffsetSeconds;
	}

	private CommandPb.Command command(byte[] payload) throws InvalidProtocolBufferException {
		return HOBOPb.MessageBlock.parseFrom(payload, registry).getCommand(0);
	}

	/** a message block with the command response, its status FAILURE when it carries errors */
	private HOBOPb.MessageBlock commandResponse(CommandPb.CommandResponse.Builder response) {
		return HOBOPb.MessageBlock.newBuilder().addCmdResponse(response.setOpStatus(
				response.getErrorCount() == 0 ? CommandPb.OperationStatus.SUCCESS : CommandPb.OperationStatus.FAILURE)).build();
	}

	private HOBOPb.MessageBlock commandResponse() {
		return commandResponse(CommandPb.CommandResponse.newBuilder());
	}

	private HOBOPb.MessageBlock sessionOpenResponse() {
		return commandResponse(CommandPb.CommandResponse.newBuilder().setSessionOpenResp(
				CommandPb.SessionOpenResp.newBuilder()
						.setSerialNumber(Long.toString(serialNumber))
						.setCurrentTime((int) clock())
						.setRssi(-70)
						.setPowerResetReason(CommandPb.PowerResetReason.NO_RESET)
						.setWrapCount(wrapCount())
						.setCurrentDfp((int) newDataFilePointer)
						.setLastDfp((int) oldDataFilePointer)
						.setSuspendMode(false)
						.setSessionOpenDfp((int) newDataFilePointer)));
	}

	/** the V2 knock knock, laid out as KnockKnockParser reads it */
	private byte[] knockKnock() {
		ByteBuffer buffer = ByteBuffer.allocate(200 + 1024);
		buffer.put((byte) 0);                          // response status
		// flags: relay states (bits 0, 1), launch state (bits 2, 3), alarm (bit 4)
		buffer.put((byte) ((defaultRelayStates & 0x01) | (relayStates & 0x01) << 1 | status << 2 | (isAlarmTripped() ? 0x10 : 0)));
		buffer.putInt((int) serialNumber);
		buffer.put((byte) 0);                          // ARM firmware version and comm plan hash
		buffer.putInt((int) configTimestamp);
		buffer.putInt((int) clock());                  // logger time
		buffer.put((byte) rssi);
		if (isAlarmTripped()) {
			buffer.putShort((short) alarmReportId).put(alarmInfo()).put(alarmStateBits).put(alarmValues());
		}
		buffer.put(FilePointerConverter.convertFilePointerToByteArray(oldDataFilePointer));
		buffer.put(FilePointerConverter.convertFilePointerToByteArray(newDataFilePointer));
		buffer.put((byte) wrapCount());
		// the logger data between the data file pointers, at most 1024 bytes of it
		int start = (int) (oldDataFilePointer / 8);
		byte[] loggerData = Arrays.copyOfRange(memory, start, Math.max(start, Math.min((int) (newDataFilePointer / 8), start + 1024)));
		buffer.putShort((short) loggerData.length);
		buffer.put(loggerData);
		return Arrays.copyOf(buffer.array(), buffer.position());
	}
}
