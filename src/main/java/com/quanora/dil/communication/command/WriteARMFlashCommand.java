/*
 * Builds a write-ARM-flash payload of two page-number bytes, high then low, followed by one
 * program block, and appends the same block to a temporary file that all instances of the class
 * share. The first constructor call creates the file and its stream; later instances reuse both,
 * so blocks pile up in the order their payloads are built.
 */
package com.quanora.dil.communication.command;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public class WriteARMFlashCommand extends HoboTalkCommand {
    private final static HoboTalkCommandDefinition commandDef = HoboTalkCommandDefinition.WRITE_ARM_FLASH;
    private byte pageNumberHi;
    private byte pageNumberLo;
    private byte[] programBlock;
    private Logger log = Logger.getLogger(WriteARMFlashCommand.class);

    // every block sent is also written to a local file, a new temporary file that only this user can read
    private static FileOutputStream fis = null;
    private static File file = null;

    public WriteARMFlashCommand(byte iPageNumberHi, byte iPageNumberLo, byte[] programData) {
        super(commandDef);

        try {
            if (file == null) {
                file = Files.createTempFile("firmwareFile", ".bin").toFile();
                fis = new FileOutputStream(file);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        pageNumberHi = iPageNumberHi;
        pageNumberLo = iPageNumberLo;
        programBlock = programData;
    }

    @Override
    public byte[] getCommandPayload() {
        int iLen = 512;

        // With a 512-byte block the payload is 514 bytes: index 0 holds the high page byte, index
        // 1 the low one, then the block.
        ByteBuffer buffer = ByteBuffer.allocate(programBlock.length + 2);
        buffer.put(pageNumberHi);
        buffer.put(pageNumberLo);
        buffer.put(programBlock);

        try {
            // This runs on every call, so building one command's payload twice appends its block
            // to the file twice.
            fis.write(programBlock);
            fis.flush();

            log.debug("file size is now: " + file.length());
        } catch (Exception e) {
            throw new RuntimeException("Error writing block to file:" + e.getMessage());
        }

        return buffer.array();
    }

    @Override
    public byte getExpectedResponse() {
        return commandDef.getResponseId();
    }
}
