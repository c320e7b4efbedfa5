package com.quanora.dil.communication.payload.message;

import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.HOBOPb;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A ProtoPayload is a MessagePayload Protobuf that contains useful accessors for several
 * fields
 *
 */
public class ProtoPayload extends MessagePayload {
  /**
   * The constructor does not fill this; it stays null until setMessageBlock is called.
   */
  private HOBOPb.MessageBlock messageBlock;
  private Logger logWriter = Logger.getLogger(ProtoPayload.class);

  /**
   * Constructor
   *
   * @param sourceId
   * @param responseId
   * @param payloadBytes
   */
  public ProtoPayload(byte sourceId, byte responseId, byte[] payloadBytes) {
    super(sourceId, responseId, payloadBytes);
  }

  public HOBOPb.MessageBlock getMessageBlock() {
    return messageBlock;
  }

  public void setMessageBlock(HOBOPb.MessageBlock messageBlock) {
    this.messageBlock = messageBlock;
  }

  /**
   * Returns the devices serial number
   *
   * @return String the devices serial number
   */
  public String getSerialNumber() {
    // Only the first command response is examined
    Iterator<CommandPb.CommandResponse> iterator = messageBlock.getCmdResponseList().iterator();
    // This returns an empty string when there are no responses or the first one has no session
    // open response. It throws NullPointerException if messageBlock was never set.
    if (iterator.hasNext()) {
      CommandPb.CommandResponse commandResp = iterator.next();
      CommandPb.SessionOpenResp sessionOpenResp = null;
      if (commandResp.hasSessionOpenResp()) {
        sessionOpenResp = commandResp.getSessionOpenResp();
        return sessionOpenResp.getSerialNumber();
      }
      return "";
    }

    return "";
  }
}
