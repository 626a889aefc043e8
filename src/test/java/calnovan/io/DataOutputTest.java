/*
 * Writes twenty records through DataOutput, holding every value kind plus WKB and GMX geometry,
 * once plain and once compressed. It then decodes the bytes with HandlerSupport.responses and
 * checks the byte count, the body marker and the values of the last record.
 */
package calnovan.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import calnovan.service.HandlerSupport;
import calnovan.utils.ExByteBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DataOutputTest {

	@Test
	void responseReadsBackPlainAndCompressed() throws Exception {
		// POLYGON((0 0, 1.04 0, 1 1, 0 0)), little-endian, and as GMX at scale 10
		ByteBuffer wkb = ByteBuffer.allocate(77).order(ByteOrder.LITTLE_ENDIAN).put((byte)1).putInt(3).putInt(1).putInt(4);
		// GMX uses order byte 0, big-endian and 4-byte ints, so it takes 1+4+4+4+8*4 = 45 bytes
		// against 77 for the WKB with 8-byte doubles; 1.04 scaled by 10 rounds to 10.
		ByteBuffer gmx = ByteBuffer.allocate(45).put((byte)0).putInt(3).putInt(1).putInt(4);
		double[] xy = { 0, 0, 1.04, 0, 1, 1, 0, 0 };
		for(double v : xy){
			wkb.putDouble(v);
			gmx.putInt((int)Math.round(v * 10));
		}
		for(String mode : new String[] { "uncompress", "compress" }){
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The 16-byte buffer is far smaller than one record, so this run covers records larger
			// than the starting buffer.
			DataOutput out = new DataOutput(ExByteBuffer.allocateDirect(16), 16);
			out.setZipType(mode);
			out.setOutputStream(bytes);
			// The second header call must still yield a single response, as checked below.
			out.writeHeader((byte)50);
			out.writeHeader((byte)50);
			long sent = 0;
			for(int i = 0; i < 20; i++){
				out.setByte(1, (byte)i);
				out.setShort(2, (short)i);
				out.setInt(3, i);
				out.setLong(4, i);
				out.setFloat(5, i);
				out.setDouble(6, i);
				out.setString(7, "é" + i);
				out.setString(8, null);
				out.setBytes(9, new byte[] { (byte)i });
				out.setWKB(10, wkb.array());
				out.setGMXFromWKB(11, wkb.array(), 10, ExByteBuffer.allocateDirect(8));
				sent += out.writeRecord();
			}
			out.writeTailer();
			sent += out.flush();
			byte[] b = bytes.toByteArray();
			// The sum of what writeRecord and flush return must equal every byte that reached the
			// stream.
			assertEquals(b.length, sent);
			// The second byte marks the body: 21 for a deflated body, 20 for plain, which is the
			// byte responses() checks before inflating.
			assertEquals(List.of((byte)50, mode.equals("compress") ? (byte)21 : (byte)20), List.of(b[0], b[1]));
			List<List<List<Object>>> responses = HandlerSupport.responses(b);
			assertEquals(1, responses.size());
			assertEquals(20, responses.get(0).size());
			List<Object> last = responses.get(0).get(19);
			assertEquals(Arrays.asList((byte)19, (short)19, 19, 19L, 19f, 19d, "é19", null), last.subList(0, 8));
			assertArrayEquals(new byte[] { 19 }, (byte[])last.get(8));
			assertArrayEquals(wkb.array(), (byte[])last.get(9));
			assertArrayEquals(gmx.array(), (byte[])last.get(10));
		}
	}
}
