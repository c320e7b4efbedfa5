/*
 * Decodes a protobuf MessageBlock from raw payload bytes as soon as the object is built, then
 * exposes either the whole block or the header bytes of its first command response. A parse
 * failure is logged with a hex dump of the input and rethrown, so no instance ever holds an
 * unparsed block.
 */
package com.quanora.dil.communication.payload;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.quanora.dil.communication.codec.parser.ParserUtility;
import com.quanora.dil.communication.codec.parser.exception.PayloadParseException;
import com.quanora.dil.communication.payload.message.MessagePayload;
import com.quanora.payload.proto.HOBOPb;

import org.apache.log4j.Logger;

public class GetSensorHeaderResponse {

	private Logger	        logWriter	= Logger.getLogger(GetSensorHeaderResponse.class);
	private HOBOPb.MessageBlock	messageBlock;

	public GetSensorHeaderResponse(byte[] payLoadBytes) {
		extractMessageBlockFromPayLoadBytes(payLoadBytes);
	}

	private void extractMessageBlockFromPayLoadBytes(byte[] payLoadBytes) {
		try {
			// Extensions are registered before parsing so that extension fields in the block are
			// recognized.
			ExtensionRegistry registry = MessagePayload.initPbExtensions();

			messageBlock = HOBOPb.MessageBlock.parseFrom(payLoadBytes, registry);

		} catch (InvalidProtocolBufferException ipbe) {
			logWriter.error("Error parsing Proto message from byte array: " + ipbe.getMessage());
			String formattedHexString = ParserUtility.getFormattedHexStringForBytes(payLoadBytes, 20);
			logWriter.error(formattedHexString);
			throw new PayloadParseException("Error parsing Proto message from byte array: " + ipbe.getMessage(), ipbe);
		}
	}

	public HOBOPb.MessageBlock getMessageBlock() {
		return messageBlock;
	}

	/**
	 * Uses only command response index 0, and an empty response list makes the protobuf getter
	 * throw.
	 */
	public byte[] getSensorHeaderBlock() {
		return messageBlock.getCmdResponse(0).getGetSensorHeaderResp().getHeader()
			.toByteArray();
	}

}
