/*
 * Base payload type that carries a source id, a response id and the raw message bytes. The fields
 * are package-private, so subclasses in this package such as KnockKnock and GetLogDataResponse
 * read or overwrite them directly. A static helper also builds a protobuf extension registry
 * covering the generated message classes.
 */
package com.quanora.dil.communication.payload.message;

import com.google.protobuf.ExtensionRegistry;
import com.quanora.payload.proto.AlarmPb;
import com.quanora.payload.proto.AnalogPb;
import com.quanora.payload.proto.CellModemPb;
import com.quanora.payload.proto.CommandPb;
import com.quanora.payload.proto.ConfigPb;
import com.quanora.payload.proto.DataPb;
import com.quanora.payload.proto.EventPb;
import com.quanora.payload.proto.HOBOPb;
import com.quanora.payload.proto.ObusPb;
import com.quanora.payload.proto.RelayPb;
import com.quanora.payload.proto.WifiPb;

public class MessagePayload 
{
    /**
     * Package-private and not final: subclasses in this package assign these directly, for example
     * when a response id is copied from another payload.
     */
    byte sourceId;
    byte responseId; 
    
    byte[] payloadBytes;
    
    /**
     * Leaves both ids at 0 and payloadBytes null, so getPayloadBytes returns null until a subclass
     * supplies bytes.
     */
    public MessagePayload()
    {
    }
    
    public MessagePayload(byte sourceId,
                          byte responseId,
                          byte[] payloadBytes)
    {
        this.sourceId = sourceId;
        this.responseId = responseId;
        this.payloadBytes = payloadBytes;
    }

    public byte getResponseId()
    {
        return responseId;
    }

    public byte getSourceId()
    {
        return sourceId;
    }

    /**
     * Returns the stored array itself, so any changes a caller makes to it are visible through
     * this payload.
     */
    public byte[] getPayloadBytes()
    {
        return payloadBytes;
    }
    
    /**
     * Builds a new registry on each call and registers the extensions from eleven generated
     * protobuf classes. Pass it to a parse call so that extension fields decode into typed values
     * instead of being kept as unknown fields.
     */
    public static ExtensionRegistry initPbExtensions() {
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        AlarmPb.registerAllExtensions(registry);
        AnalogPb.registerAllExtensions(registry);
        CellModemPb.registerAllExtensions(registry);
        CommandPb.registerAllExtensions(registry);
        ConfigPb.registerAllExtensions(registry);
        DataPb.registerAllExtensions(registry);
        EventPb.registerAllExtensions(registry);
        HOBOPb.registerAllExtensions(registry);
        ObusPb.registerAllExtensions(registry);
        RelayPb.registerAllExtensions(registry);
        WifiPb.registerAllExtensions(registry);

        return registry;
    }
}
