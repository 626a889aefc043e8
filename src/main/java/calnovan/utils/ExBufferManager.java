package calnovan.utils;

import java.nio.ByteBuffer;

/**
 * A pool of work buffers shared by the handlers.
 */
public class ExBufferManager {
	/**
	 * Set by create() and null until then; calling create() again replaces it and leaves the old
	 * pool as it was.
	 */
	private static ExBufferManager manager = null;
	private final Stack buffers;
	private final int size;
	private final int count;
	private final boolean direct;

	private ExBufferManager(int size, int count, boolean direct) {
		this.size = size;
		this.count = count;
		this.direct = direct;
		buffers = new Stack(count);
		for(int i = 0; i < count; i++){
			buffers.add(newBuffer());
		}
	}

	/**
	 * Makes the pool with count buffers of size bytes each.
	 */
	public static synchronized ExBufferManager create(int size, int count, boolean direct) {
		manager = new ExBufferManager(size, count, direct);
		return manager;
	}

	public static synchronized ExBufferManager getManager() {
		return manager;
	}

	private ExByteBuffer newBuffer() {
		return new ExByteBuffer(direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size));
	}

	/**
	 * @return a pooled buffer, or a new one when all are taken
	 */
	public ExByteBuffer getByteBuffer() {
		// Never blocks: an empty pool gives a fresh buffer of the same size and kind.
		ExByteBuffer buffer = (ExByteBuffer)buffers.removeNoWait();
		return buffer == null ? newBuffer() : buffer;
	}

	/**
	 * Gives a buffer back; null is ignored, and so is a buffer past the pool's count.
	 */
	public void putByteBuffer(ExByteBuffer buffer) {
		// Caps the pool at count, so buffers made on overflow are left to the garbage collector
		// once the pool is full.
		if(buffer == null || buffers.size() >= count) return;
		buffer.clear();
		buffers.add(buffer);
	}

	public void destroy() {
		buffers.clear();
	}
}
