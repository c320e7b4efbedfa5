/*
 * Collects the data blocks of a multi-block read, plus the command result that ends the read, and
 * reports whether the read is complete. The constructor sets an address window from the starting
 * address, the block count and the block size. addDataBlock accepts only blocks inside that
 * window. getResponseStatus compares the received count with the expected count once a command
 * result is set. getListOfMissingBlockAddresses walks the window to find gaps, and
 * getDataAsByteArray joins the blocks' bytes in set order.
 */
package com.quanora.dil.communication.payload.message;

import com.quanora.dil.communication.payload.DataBlock;
import com.quanora.dil.communication.payload.SortedDataBlockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * MultiBlockReadResponse is a special type of MessagePayload.  It holds a
 * list of response data payloads that are formed into a block of data.   This
 * class makes sure the data blocks are unique and in order before turning them
 * into a single byte array.
 *
 */
public class MultiBlockReadResponse extends MessagePayload {
    private Logger log = Logger.getLogger(MultiBlockReadResponse.class);
    private SortedDataBlockSet sortedDataBlockSet = new SortedDataBlockSet();
    private MessagePayload commandResultResponse;
    private int numberOfExpectedBlocks;
    private int startingAddress;
    private int endingAddress;
    /**
     * Block size given to the constructor; it sets the width of the window and the step between
     * expected addresses, and a value of 256 also turns on the alignment check in addDataBlock.
     */
    private int BLOCK_SIZE = 0;

    public static enum Status {
        ALL_BLOCKS_RECEIVED,
        INCOMPLETE,
        FAILED
    };

    public MultiBlockReadResponse(int startingAddress, int numberOfExpectedBlocks, int blockSize) {
        super();
        // Stays -1 until setCommandResultResponse copies the result's response id.
        this.responseId = -1;
        this.numberOfExpectedBlocks = numberOfExpectedBlocks;
        this.startingAddress = startingAddress;
        this.BLOCK_SIZE = blockSize;
        // Exclusive upper bound: with start 0, 4 blocks and size 256 it is 1024, so addresses 0 to
        // 1023 are accepted.
        this.endingAddress = this.startingAddress + numberOfExpectedBlocks * this.BLOCK_SIZE;
        log.debug("End address in MBR response is: " + this.endingAddress);
    }

    public MessagePayload getCommandResultResponse() {
        return commandResultResponse;
    }

    public void setCommandResultResponse(MessagePayload commandResultResponse) {
            this.commandResultResponse = commandResultResponse;
            this.responseId = commandResultResponse.responseId;
    }

    public int getNumberOfExpectedBlocks() {
        return numberOfExpectedBlocks;
    }

    public int getNumberOfBlocksReceived() {
        return sortedDataBlockSet.size();
    }

    public SortedDataBlockSet getSortedDataBlockSet() {
        return sortedDataBlockSet;
    }

    public byte[] getDataAsByteArray() throws Exception {
        return this.getDataAsByteArray(false);
    }

    public byte[] getDataAsByteArray(boolean relaxAllBlockRestriction) throws Exception {
        // Passing true skips the completeness rule, so a partial or failed read can still be
        // joined.
        if (!this.getResponseStatus().equals(Status.ALL_BLOCKS_RECEIVED) && !relaxAllBlockRestriction) {
            throw new Exception("Cannot get bytes, all blocks have not been received");
        }

        int lastAddress = -1;
        ByteBuffer buffer = ByteBuffer.allocate(0);
        for (DataBlock b:sortedDataBlockSet) {
            // Compares each block only with the one before it, so a repeated address is caught
            // only when the repeats sit next to each other in the set's iteration order.
            if (b.getAddress() == lastAddress) {
                String msg = "Duplicate block address found.";
                log.error(msg);
                throw new Exception(msg);
            }
            lastAddress = b.getAddress();

            // Grows by copying: each pass allocates room for the bytes so far plus this block and
            // copies both in, so the result is every block's data back to back with no padding.
            ByteBuffer temp = ByteBuffer.allocate(buffer.limit() + b.getData().length);
            temp.put(buffer);
            temp.put(b.getData());

            // Wrapping the full array resets position to 0 and limit to the total length, and the
            // next pass reads that length through buffer.limit() and temp.put(buffer).
            buffer = ByteBuffer.wrap(temp.array());
        }

        return buffer.array();
    }

    public void setSortedDataBlockSet(SortedDataBlockSet sortedDataBlockSet) {
        this.sortedDataBlockSet = sortedDataBlockSet;
    }

    public synchronized Status getResponseStatus() {
        // With no command result yet, the read is still open, whatever blocks have arrived.
        if (commandResultResponse == null) {
            return Status.INCOMPLETE;
        }
        // A first payload byte of 1 in the command result marks the read as failed before the
        // block count is checked.
        if (commandResultResponse.getPayloadBytes()[0] == 1) {
            return Status.FAILED;
        }

        // Completion is judged by count alone, not by which addresses are present.
        if (numberOfExpectedBlocks == sortedDataBlockSet.size()) {
            log.info("All blocks received, expected: " + numberOfExpectedBlocks);
            return Status.ALL_BLOCKS_RECEIVED;
        }

        return Status.INCOMPLETE;
    }

    public void addDataBlock(DataBlock dataBlock) {
        if (dataBlock.getAddress() >= this.startingAddress && dataBlock.getAddress() < this.endingAddress) {
            // Alignment is enforced only for a block size of 256; other sizes accept any address
            // inside the window.
            if (BLOCK_SIZE == 256 && dataBlock.getAddress() % BLOCK_SIZE != 0) {
                throw new IllegalArgumentException("Data block address " + dataBlock.getAddress() + " is invalid. It should be a multiple of the block size " + BLOCK_SIZE);
            }
            sortedDataBlockSet.add(dataBlock);
        }
        else {
            throw new IllegalArgumentException("Data block address " + dataBlock.getAddress() + " is out of the range of expected addresses (" + this.startingAddress + " to " + this.endingAddress + ").");
        }
    }

    public void setSourceId(byte sourceId) {
        this.sourceId = sourceId;
    }

    public int getEndingAddress() {
        return endingAddress;
    }

    public List<Integer> getListOfMissingBlockAddresses() {
        List<Integer> list = new ArrayList<Integer>();
        // Gaps are computed only for an INCOMPLETE status, which includes the time before a
        // command result is set; a complete or failed read yields an empty list.
        if (this.getResponseStatus().equals(Status.INCOMPLETE)) {
            Iterator<DataBlock> iterator = this.sortedDataBlockSet.iterator();
            int nextExpectedAddress = this.startingAddress;
            // Computed the same way as endingAddress.
            int endAddress = this.startingAddress  + (this.BLOCK_SIZE * this.numberOfExpectedBlocks);
            while (nextExpectedAddress < endAddress) {
                if (iterator.hasNext()) { // We have more data blocks to check against
                    DataBlock block = iterator.next();
                    // Example: start 0, size 256, 4 blocks, with blocks at 0 and 512 received.
                    // Block 0 moves the cursor to 256. Block 512 is past the cursor, so 256 is
                    // listed, the cursor steps to 512 and then past it to 768. With no blocks
                    // left, 768 is listed, giving [256, 768]. This relies on the set iterating in
                    // ascending address order.
                    while (block.getAddress() > nextExpectedAddress) {
                        list.add(nextExpectedAddress);
                        nextExpectedAddress += BLOCK_SIZE;
                    }
                    nextExpectedAddress += BLOCK_SIZE;
                }
                else {
                    // We are out of data blocks to check, so these must be the remaining missed blocks
                    list.add(nextExpectedAddress);
                    nextExpectedAddress += BLOCK_SIZE;
                }
            }
        }

        return list;
    }

    public byte[] getPayloadBytes() {
        // Throws on every call; the joined block data comes from getDataAsByteArray instead.
        throw new UnsupportedOperationException("There are no distinct payload bytes for this type of object. " +
                "Use the instance variables to get the data");
    }
}
