package calnovan.utils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A ByteBuffer that can be grown with expand(); writes past its limit fail as ByteBuffer's do.
 */
public class ExByteBuffer {
	private ByteBuffer buffer;

	/**
	 * Package-private: other callers get instances from allocateDirect or from the pool.
	 */
	ExByteBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public static ExByteBuffer allocateDirect(int capacity) {
		return new ExByteBuffer(ByteBuffer.allocateDirect(capacity));
	}

	public ByteBuffer buffer() {
		return buffer;
	}

	public void clear() {
		buffer.clear();
	}

	public void flip() {
		buffer.flip();
	}

	public void limit(int limit) {
		buffer.limit(limit);
	}

	public int remaining() {
		return buffer.remaining();
	}

	public void order(ByteOrder order) {
		buffer.order(order);
	}

	/**
	 * Puts the remaining bytes of src.
	 */
	public void put(ExByteBuffer src) {
		// This consumes src, whose position moves to its limit.
		buffer.put(src.buffer);
	}

	public void get(byte[] dst) {
		buffer.get(dst);
	}

	/**
	 * Makes the capacity at least n; the bytes before the position, the position and the byte order
	 * are kept.
	 */
	public void expand(int n) {
		// A requested capacity at or below the current one changes nothing.
		if(buffer.capacity() >= n) return;
		ByteBuffer bigger = buffer.isDirect() ? ByteBuffer.allocateDirect(n) : ByteBuffer.allocate(n);
		bigger.order(buffer.order());
		// Flip, so that only bytes 0 up to the old position are copied. The new position equals
		// that count, and the new limit is n. Bytes past the old position are lost.
		buffer.flip();
		bigger.put(buffer);
		buffer = bigger;
	}

	/**
	 * @return a stream that puts what is written to it into this buffer
	 */
	public OutputStream asOutputStream() {
		// The stream reads this object's buffer field on each write, so after expand() it writes
		// into the new buffer.
		return new OutputStream() {
			@Override
			public void write(int b) {
				buffer.put((byte)b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				buffer.put(b, off, len);
			}
		};
	}
}
