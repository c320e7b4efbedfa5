package com.quanora.dil.communication.codec.parser;

import com.quanora.dil.communication.util.Converter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ParserUtility {
    
    private static Logger log = Logger.getLogger(ParserUtility.class);

    /**
     * Consumes exactly stringLength bytes from the buffer's current position and advances it;
     * ByteBuffer.get throws BufferUnderflowException if fewer bytes remain.
     */
    public static String getStringFromBuffer(ByteBuffer buffer, int stringLength) {
        byte[] stringBytes = new byte[stringLength];
        buffer.get(stringBytes);
        return new String(stringBytes);
    }

    
    /**
     * Creates a hex string representation of the byte array supplied, with the specified number of 
     * columns per line.
     * <p>
     * <b>Note:</b> There will always be a trailing newline.
     * 
     * @param data the array of bytes to convert to a hex string
     * @param numOfColumns number of hex bytes to display per line
     * @return hex string, formatted for display by byte/column
     */
    public static String getFormattedHexStringForBytes(byte[] data, int numOfColumns) {
        List<String> list = bytesToHexStringList(data);
        StringBuilder hexStringBuilder = new StringBuilder();
        int column = 0;
        for (String s : list) {
            column++;
            hexStringBuilder.append(s).append(" ");
            // Every entry is followed by a space, and a line break comes after each numOfColumns
            // entries. For example, 5 bytes in 2 columns give "AA BB \nCC DD \nEE \n". With 4
            // bytes the result ends "CC DD \n\n".
            if (column == numOfColumns) {
                hexStringBuilder.append("\n");
                column = 0;
            }
        }
        hexStringBuilder.append("\n");
        return hexStringBuilder.toString();
    }
    
    /**
     * Convert an array of bytes to list of Hex Strings, one for each byte in the array.
     * 
     * @param data the array of bytes to convert
     * @return the list of Hex Strings
     */
    public static List<String> bytesToHexStringList(byte[] data) {
        // A null array yields an empty list, so formatting null produces just "\n".
        if (data == null) {
            log.debug("No data to convert, returning empty list...");
            return new ArrayList<String>();
        }
        List<String> list = new ArrayList<String>();
        for(int i=0; i<data.length; i++) {
            byte b = data[i];
            // Formatter renders a negative byte as its unsigned value, so (byte) -1 becomes "FF".
            // The result is always two uppercase digits.
            list.add(String.format("%02X", b));
        }
        return list;
    }
    
    /**
     * Converts a byte to its Hex String representation.
     * @param b the byte to convert
     * @return the byte as a Hex String
     */
    public static String getHexFromByte(byte b) {
        return String.format("%02X", b);
    }

    /**
     * Converts an array of at most four bytes to an int.
     * 
     * @param bytes the bytes to convert
     * @return the integer represented by the byte array
     */
    public static int bytesToInt(byte[] bytes) {
        // More than four bytes cannot fit in an int, so such arrays are rejected before
        // conversion, as is null.
        if (bytes == null || bytes.length > 4) {
            throw new IllegalArgumentException("Byte length must be between 1 and 4.");
        }
        
        int result = Converter.convertToInteger(bytes, 0, bytes.length);
        return result;
    }
}
