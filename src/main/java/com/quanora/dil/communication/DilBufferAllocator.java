/*
 * Wraps MINA's SimpleBufferAllocator and forces every allocation onto the heap, whatever direct
 * flag the caller passes; wrapping and disposal go straight to the wrapped allocator.
 */
package com.quanora.dil.communication;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.IoBufferAllocator;
import org.apache.mina.core.buffer.SimpleBufferAllocator;

/**
 * Allocates heap buffers only, since the decoder reads their backing arrays
 */
public class DilBufferAllocator implements IoBufferAllocator {

	private final SimpleBufferAllocator allocator = new SimpleBufferAllocator();

	public IoBuffer allocate(int capacity, boolean direct) {
		// A direct buffer has no accessible backing array, so passing false here keeps array()
		// usable on what this method returns.
		return allocator.allocate(capacity, false);
	}

	public ByteBuffer allocateNioBuffer(int capacity, boolean direct) {
		return allocator.allocateNioBuffer(capacity, false);
	}

	public IoBuffer wrap(ByteBuffer nioBuffer) {
		return allocator.wrap(nioBuffer);
	}

	public void dispose() {
		allocator.dispose();
	}
}
