/*
 * Builds one encoder and one decoder for the given protocol and returns those same instances for
 * every session, so any state that belongs to one session has to be kept in the session rather
 * than in them.
 */
package com.quanora.dil.communication.codec;

import com.quanora.dil.communication.Protocol;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Hands out the HoboTalk encoder and decoder for one protocol (TCP or UDP)
 */
public class HoboTalkProtocolCodecFactory implements ProtocolCodecFactory {

	private HoboTalkMessageEncoder encoder;
	private HoboTalkMessageDecoder decoder;

	public HoboTalkProtocolCodecFactory(Protocol protocol) {
		encoder = new HoboTalkMessageEncoder(protocol);
		decoder = new HoboTalkMessageDecoder(protocol);
	}

	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
