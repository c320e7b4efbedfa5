/*
 * Reads a bundled header resource into a fixed 415-byte buffer and returns a Header built from it,
 * marked as fully loaded.
 */
package com.quanora.dil.communication.payload.header;

import java.io.BufferedInputStream;

public class DefaultHeaderLoader {

    public static Header getDefaultHeader() throws Exception {
        byte[] buffer = new byte[415];
        BufferedInputStream bis = new BufferedInputStream(
                DefaultHeaderLoader.class.getResourceAsStream("/DefaultU30Header.hdr"));
        // A single read call is made; any part of the buffer it does not fill stays zero.
        bis.read(buffer);
        bis.close();
        Header header = new Header(buffer);
        // Marked complete here because the header was built entirely from the bundled bytes.
        header.setHeaderLoadingComplete(true);
        return header;
    }

}
