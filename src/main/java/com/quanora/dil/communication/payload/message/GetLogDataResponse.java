package com.quanora.dil.communication.payload.message;

import com.quanora.dil.communication.payload.LogDataBlock;
import com.quanora.dil.communication.payload.SortedLogDataBlockSet;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Collects the log data blocks for one request, kept sorted by the set so the joined bytes follow
 * block order. Its status comes from the command result response together with the count of blocks
 * received.
 */
public class GetLogDataResponse 
    extends MessagePayload
{
    // THIS CLASS IS MUTABLE!!!
    
    private Logger log = Logger.getLogger(GetLogDataResponse.class);
    public static final int BLOCK_SIZE = 512;

    private SortedLogDataBlockSet sortedDataBlockSet = new SortedLogDataBlockSet();
    private MessagePayload commandResultResponse;
    private int numberOfExpectedBlocks;
    
    public static enum Status {ALL_BLOCKS_RECEIVED, SOME_BLOCKS_RECEIVED, WRAP_PAGES_NOT_IN_RANGE, WRAP_INVALID_START_PAGE, PAGES_NOT_IN_RANGE, INVALID_START_PAGE, FAILED, INCOMPLETE};
    
    /**
     * Creates a response that expects the given number of log data blocks.
     * 
     * @param numberOfExpectedBlocks the number of blocks expected to be received
     */
    public GetLogDataResponse(int numberOfExpectedBlocks)
    {
        // Stays -1 until a command result response is set, which copies that response's id over.
        this.responseId = -1;
        this.numberOfExpectedBlocks = numberOfExpectedBlocks;
    }

    /**
     * @return the commandResultResponse
     */
    public MessagePayload getCommandResultResponse() {
        return commandResultResponse;
    }

    /**
     * @param commandResultResponse the commandResultResponse to set; its response id is taken over
     */
    public void setCommandResultResponse(MessagePayload commandResultResponse) 
    {
        this.commandResultResponse = commandResultResponse;
        this.responseId = commandResultResponse.responseId;
    }    
    
    /**
     * @return the numberOfExpectedBlocks
     */
    public int getNumberOfExpectedBlocks() {
        return numberOfExpectedBlocks;
    }

    /**
     * @return the numberOfBlocksReceived
     */
    public int getNumberOfBlocksReceived() {
        return sortedDataBlockSet.size();
    }

    /**
     * @return the sortedDataBlockSet
     */
    public SortedLogDataBlockSet getSortedDataBlockSet() {
        return sortedDataBlockSet;
    }
        
    /**
     * Gets all of the bytes from the data blocks sorted by block number.
     * 
     * @return the dataAsByteArray
     */
    public byte[] getDataAsByteArray()
        throws Exception
    {
        // This also throws when no command result response is set, because the status is then
        // INCOMPLETE.
        if(!this.getResponseStatus().equals(Status.ALL_BLOCKS_RECEIVED)) {
            throw new Exception("Cannot get bytes, all blocks have not been received");
        }
        
        // Each block is appended by copying the bytes so far into a larger buffer. For example,
        // two 512-byte blocks give 512 and then 1024 bytes. wrap() resets the position to 0, so
        // the next put copies all earlier bytes.
        ByteBuffer buffer = ByteBuffer.allocate(0);
        for(LogDataBlock b: sortedDataBlockSet)
        {
            ByteBuffer temp = ByteBuffer.allocate(buffer.limit() + b.getData().length);
            temp.put(buffer);
            temp.put(b.getData());
            buffer = ByteBuffer.wrap(temp.array());
        }
        
        return buffer.array();
    }

    /**
     * @param sortedDataBlockSet the sortedDataBlockSet to set
     */
    public void setSortedDataBlockSet(SortedLogDataBlockSet sortedDataBlockSet) {
        this.sortedDataBlockSet = sortedDataBlockSet;
    }
    
    /**
     * Derives the status from the first byte of the command result response
     * and the number of blocks received so far.
     * 
     * @return the response status
     */
    public synchronized Status getResponseStatus()
    {
        // Checked first so the byte reads below never run against a null response.
        if (commandResultResponse == null) {
            log.error("commandResultResponse is NULL, response status INCOMPLETE.");
            return Status.INCOMPLETE;
        }
        
        // Codes 0x01 to 0x04 are tested before the block count, so they win even when every block
        // has arrived. If the count matches under any other code, the status is
        // ALL_BLOCKS_RECEIVED. A short count gives SOME_BLOCKS_RECEIVED only under 0x00 and FAILED
        // otherwise. Every branch needs at least one payload byte.
        if (commandResultResponse.getPayloadBytes()[0] == 0x01)
        {
            return Status.WRAP_PAGES_NOT_IN_RANGE;
        }
        else if (commandResultResponse.getPayloadBytes()[0] == 0x02)
        {
            return Status.WRAP_INVALID_START_PAGE;
        } 
        else if (commandResultResponse.getPayloadBytes()[0] == 0x03)
        {
            return Status.PAGES_NOT_IN_RANGE;
        } 
        else if (commandResultResponse.getPayloadBytes()[0] == 0x04)
        {
            return Status.INVALID_START_PAGE;
        } 
        else if(numberOfExpectedBlocks == sortedDataBlockSet.size()) 
        {
            log.debug("Got all expected blocks.");
            return Status.ALL_BLOCKS_RECEIVED;
        } 
        else if(commandResultResponse.getPayloadBytes()[0] == 0x00)
        {
            log.debug("Didn't get all expected blocks, but received proper status in 0B response.");
            return Status.SOME_BLOCKS_RECEIVED;
        }

        return Status.FAILED;
    }
    
    public void addDataBlock(LogDataBlock dataBlock)
    {
        // Block numbers from 0 to 0x400 inclusive are accepted. Anything else throws before the
        // set is touched.
        if(dataBlock.getBlockNum() < 0x0 || dataBlock.getBlockNum() > 0x400)
            throw new IllegalArgumentException("Log data block address " + dataBlock.getBlockNum() + " is out of the range of expected addresses.");
        
        log.debug("Adding block to sorted block set, length = " + dataBlock.getData().length);
        this.sortedDataBlockSet.add(dataBlock);
    }
    
    @Override
    public byte[] getPayloadBytes() {
        // Always throws; the data is read through the getters instead.
        throw new UnsupportedOperationException("There are no distinct payload bytes for this type of object. Use the instance variables to get the data");
    }

    /**
     * @param sourceId the sourceId to set
     */
    public void setSourceId(byte sourceId) {
        // No constructor argument sets the source id, so it is assigned here.
        this.sourceId = sourceId;
    }
}
