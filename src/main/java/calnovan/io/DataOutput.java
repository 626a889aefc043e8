package calnovan.io;

import calnovan.geom.TypeDef;
import calnovan.utils.ExByteBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Writes a response: a header byte, a zip byte (20 plain, 21 body deflated), then the body: each
 * record as an int count of values and the values, each a type code byte and its data, and a tailer,
 * int -1. Data: 21 byte, 22 short, 23 int, 24 long, 25 float, 26 double; 27 string (UTF-8),
 * 28 bytes, 13 WKB and 15 GMX as an int length (-1 for null) and the bytes. Big-endian throughout.
 * The body goes out whenever it passes the buffer size, and at flush.
 */
public class DataOutput {
	private ExByteBuffer body;
	private int bufferSize;
	private byte zipType = 20;
	private int gmxScale = 10;
	private OutputStream out;
	private Deflater deflater = new Deflater();
	private byte header;
	private boolean started;
	/**
	 * Position of the open record's count slot in the body; -1 means no record is open.
	 */
	private int recordStart = -1;
	private int numValues;

	public DataOutput(ExByteBuffer buffer, int bufferSize) {
		this.body = buffer;
		this.bufferSize = bufferSize;
		// The int, long and double puts rely on this order.
		body.order(ByteOrder.BIG_ENDIAN);
		body.clear();
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	/**
	 * @param mode "compress" deflates the body; anything else leaves it plain
	 */
	public void setZipType(String mode) {
		zipType = "compress".equalsIgnoreCase(mode) ? (byte)21 : (byte)20;
	}

	public void setGMXScale(int scale) { gmxScale = scale; }
	public int getGMXScale() { return gmxScale; }

	/**
	 * Starts a response afresh: what is not yet sent is dropped.
	 */
	public void writeHeader(byte header) {
		this.header = header;
		body.clear();
		// Clearing started makes the next send write the header and zip byte again; the deflater
		// reset begins a fresh stream.
		started = false;
		recordStart = -1;
		deflater.reset();
	}

	/**
	 * Drops the output stream and what is not yet sent, for the next request.
	 */
	public void cleanUp() {
		out = null;
		writeHeader((byte)0);
	}

	public void setByte(int col, byte v) { value(TypeDef.BYTE, 1).put(v); }
	public void setShort(int col, short v) { value(TypeDef.SHORT, 2).putShort(v); }
	public void setInt(int col, int v) { value(TypeDef.INT, 4).putInt(v); }
	public void setLong(int col, long v) { value(TypeDef.LONG, 8).putLong(v); }
	public void setFloat(int col, float v) { value(TypeDef.FLOAT, 4).putFloat(v); }
	public void setDouble(int col, double v) { value(TypeDef.DOUBLE, 8).putDouble(v); }
	public void setString(int col, String v) { bytes(TypeDef.STRING, v == null ? null : v.getBytes(StandardCharsets.UTF_8)); }
	public void setBytes(int col, byte[] v) { bytes(TypeDef.BYTES, v); }
	public void setWKB(int col, byte[] v) { bytes(TypeDef.WKB, v); }

	/**
	 * Writes the WKB geometry as GMX: the same structure, each coordinate an int of
	 * round(coordinate x scale), made in buffer.
	 */
	public void setGMXFromWKB(int col, byte[] wkb, int scale, ExByteBuffer buffer) {
		if(wkb == null){
			bytes(TypeDef.GMX, null);
			return;
		}
		buffer.clear();
		// wkb.length is enough room, since GMX never outgrows its WKB: each 8-byte double becomes
		// a 4-byte int and headers keep their size, e.g. a 21-byte point gives 13 bytes.
		buffer.expand(wkb.length);
		ByteBuffer gmx = buffer.buffer();
		gmx.order(ByteOrder.BIG_ENDIAN);
		toGMX(ByteBuffer.wrap(wkb), gmx, scale);
		// The position is the GMX length; flip then get copies exactly that many bytes.
		byte[] bytes = new byte[gmx.position()];
		gmx.flip();
		gmx.get(bytes);
		bytes(TypeDef.GMX, bytes);
	}

	private static void toGMX(ByteBuffer wkb, ByteBuffer gmx, int scale) {
		// The WKB order byte: 0 is big-endian, any other value little-endian. The GMX always
		// writes 0 and is big-endian.
		wkb.order(wkb.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		int type = wkb.getInt();
		gmx.put((byte)0).putInt(type);
		// A point has no count, only its two coordinates.
		if(type == 1){
			point(wkb, gmx, scale);
			return;
		}
		int n = wkb.getInt();
		gmx.putInt(n);
		for(int i = 0; i < n; i++){
			// A linestring holds n points, a polygon n rings each with its own point count, any
			// other type n nested geometries, each with its own order byte.
			if(type == 2){
				point(wkb, gmx, scale);
			}else if(type == 3){
				int m = wkb.getInt();
				gmx.putInt(m);
				for(int j = 0; j < m; j++) point(wkb, gmx, scale);
			}else{
				toGMX(wkb, gmx, scale);
			}
		}
	}

	private static void point(ByteBuffer wkb, ByteBuffer gmx, int scale) {
		// Only x and y are read. E.g. 135.123456 at scale 10 rounds to 1351. A rounded long beyond
		// the int range keeps only its low 32 bits.
		gmx.putInt((int)Math.round(wkb.getDouble() * scale));
		gmx.putInt((int)Math.round(wkb.getDouble() * scale));
	}

	/**
	 * Ends the record.
	 * @return the bytes sent, when the body passed the buffer size and went out
	 */
	public long writeRecord() {
		// A record with no values is written as a count of 0.
		if(recordStart < 0) startRecord();
		// The absolute put fills the slot that startRecord reserved and leaves the position at the
		// end.
		body.buffer().putInt(recordStart, numValues);
		recordStart = -1;
		// Sending happens only between records and at flush, so a record is never split across two
		// sends.
		return body.buffer().position() >= bufferSize ? send(false) : 0;
	}

	public void writeTailer() {
		room(4).putInt(-1);
	}

	/**
	 * Sends what is left of the response.
	 * @return the bytes sent
	 */
	public long flush() {
		// With a deflated body, finish ends the deflate stream; if nothing has gone out yet, the
		// header and zip byte go out here too.
		return send(true);
	}

	private void startRecord() {
		recordStart = room(4).position();
		// Placeholder for the value count, filled in by writeRecord.
		body.buffer().putInt(0);
		numValues = 0;
	}

	private ByteBuffer value(int type, int size) {
		if(recordStart < 0) startRecord();
		numValues++;
		// The type byte and its data are reserved together, so the caller's put has room.
		return room(1 + size).put((byte)type);
	}

	private void bytes(int type, byte[] v) {
		if(v == null){
			value(type, 4).putInt(-1);
		}else{
			value(type, 4 + v.length).putInt(v.length).put(v);
		}
	}

	private ByteBuffer room(int n) {
		ByteBuffer b = body.buffer();
		// Grows to at least double the capacity, e.g. capacity 1024 at position 1000 needing 40
		// grows to 2048.
		if(b.remaining() < n) body.expand(Math.max(b.capacity() * 2, b.position() + n));
		// Fetched again, as the buffer after expand may be a new object.
		return body.buffer();
	}

	private long send(boolean finish) {
		try{
			long sent = 0;
			// The header and zip byte go out once a response, before any body bytes, and are never
			// deflated.
			if(!started){
				out.write(header);
				out.write(zipType);
				sent = 2;
				started = true;
			}
			ByteBuffer b = body.buffer();
			b.flip();
			byte[] data = new byte[b.remaining()];
			b.get(data);
			// The next records start at 0; recordStart stays valid because no record spans a send.
			b.clear();
			if(zipType == 21){
				deflater.setInput(data);
				if(finish) deflater.finish();
				byte[] chunk = new byte[8192];
				// Without finish, deflate until the input is taken in; some output may wait in the
				// deflater for a later send. With finish, run until the stream ends.
				while(finish ? !deflater.finished() : !deflater.needsInput()){
					int n = deflater.deflate(chunk);
					out.write(chunk, 0, n);
					sent += n;
				}
			}else{
				out.write(data);
				sent += data.length;
			}
			if(finish) out.flush();
			return sent;
		}catch(IOException e){
			// IO failures pass unchecked, so the set and write methods declare nothing.
			throw new UncheckedIOException(e);
		}
	}
}
