/*
 * Decodes a module info reply made of fixed-width text fields. Each field is cut from a set offset
 * and length and then trimmed of surrounding whitespace. The first field begins at byte 1, and
 * every later field begins two bytes after the end of the field before it: for example, the
 * manufacturer field covers bytes 1 to 14 and the model field starts at 17. The final field ends
 * at byte 112, so the input must hold at least 113 bytes.
 */
package com.quanora.dil.communication.payload;

/**
 * Represents the response to the 'get module info' command.  Each field in the
 * response is a fixed length, so the parser simply extracts each field to a string,
 * field by field.
 */

public class CommGatewayModuleInfo
{
  private String moduleManufacturer;
  private String moduleModelNumber;
  private String moduleFirmwareRevision;
  private String moduleJavaAppRevisionLevel;
  private String cellularEquipmentIdentity;
  private String cellularSubscriberIdentity;
  private String phoneNumber;
  
  public CommGatewayModuleInfo( byte[] rawBytes )
  {
    // new String(bytes, offset, length) decodes the bytes with the platform default charset.
    // Trimming removes padding, so a fully padded field becomes an empty string rather than null.
    moduleManufacturer           = ( new String( rawBytes, 1, 14 ) ).trim();
    moduleModelNumber            = ( new String( rawBytes, 17, 8 ) ).trim();
    moduleFirmwareRevision       = ( new String( rawBytes, 27, 16 ) ).trim();
    moduleJavaAppRevisionLevel   = ( new String( rawBytes, 45, 6 ) ).trim();
    cellularEquipmentIdentity    = ( new String( rawBytes, 53, 16 ) ).trim();
    cellularSubscriberIdentity   = ( new String( rawBytes, 71, 20 ) ).trim();
    // The phone number spans bytes 93 to 112. A shorter array makes this or an earlier String
    // constructor throw IndexOutOfBoundsException.
    phoneNumber                  = ( new String( rawBytes, 93, 20 ) ).trim();    
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    
    // The runtime class name is used, so a subclass would print its own name here.
    sb.append( this.getClass().getName() ).append( "{\n" );
    sb.append( "  Module Manufacturer: " ).append( moduleManufacturer ).append( "\n" );
    sb.append( "  Module FW Version: " ).append( moduleFirmwareRevision ).append( "\n" );
    sb.append( "  Module Java Version: " ).append( moduleJavaAppRevisionLevel ).append( "\n" );
    sb.append( "  IMEI: " ).append( cellularEquipmentIdentity ).append( "\n" );
    sb.append( "  IMSI: " ).append( cellularSubscriberIdentity ).append( "\n" );
    sb.append( "  Phone: " ).append( phoneNumber ).append( "\n" );
    sb.append( "}" );
    
    return sb.toString();
  }
  
  public String getModuleManufacturer() { return moduleManufacturer; }
  public String getModuleModelNumber() { return moduleModelNumber; }
  public String getModuleFirmwareRevision() { return moduleFirmwareRevision; }
  public String getModuleJavaAppRevisionLevel() { return moduleJavaAppRevisionLevel; }
  public String getCellularEquipmentIdentity() { return cellularEquipmentIdentity; }
  public String getCellularSubscriberIdentity() { return cellularSubscriberIdentity; }
  public String getPhoneNumber() { return phoneNumber; }
}
