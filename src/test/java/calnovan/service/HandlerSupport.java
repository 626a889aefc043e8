package calnovan.service;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import calnovan.io.DataOutput;
import calnovan.io.Request;
import calnovan.io.RequestParser;
import calnovan.utils.ExByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

/**
 * Handlers made behind the licence, requests parsed as the service parses them, and responses read
 * back by the README's layout.
 */
public class HandlerSupport {

	/** A handler whose constructor (the licence) did not run and whose check() does nothing. */
	public static <T extends SQLHandler> T behindLicence(Class<T> type) {
		// A Mockito instance made without running the constructor. Real methods answer every call
		// except check().
		T handler = mock(type, withSettings().defaultAnswer(CALLS_REAL_METHODS));
		doNothing().when(handler).check();
		return handler;
	}

	public static Request parse(String item) throws Exception {
		// Wraps the item in a Request root, and only the first parsed request is returned.
		String xml = "<Request>" + item + "</Request>";
		return new RequestParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))[0];
	}

	/** Runs the item on the handler and reads back the records of its response. */
	public static List<List<Object>> run(ServiceHandler handler, String item) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutput out = new DataOutput(ExByteBuffer.allocateDirect(64), 64);
		out.setOutputStream(bytes);
		handler.perform(parse(item), out, new LogSession());
		return responses(bytes.toByteArray()).get(0);
	}

	/** Each response in the bytes, as its records, each as its values. */
	public static List<List<List<Object>>> responses(byte[] bytes) throws Exception {
		List<List<List<Object>>> responses = new ArrayList<>();
		ByteBuffer in = ByteBuffer.wrap(bytes);
		while(in.hasRemaining()){
			// The first byte of a response is skipped. The second byte is 21 when the rest is
			// deflated.
			in.get();
			ByteBuffer body = in;
			if(in.get() == 21){
				Inflater inflater = new Inflater();
				// Inflates from the current position in the whole array, because a compressed body
				// may be followed by more responses.
				inflater.setInput(bytes, in.position(), in.remaining());
				ByteArrayOutputStream plain = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				while(!inflater.finished()) plain.write(chunk, 0, inflater.inflate(chunk));
				// Moves past only the bytes the inflater used, so its leftover input starts the
				// next response.
				in.position(in.limit() - inflater.getRemaining());
				body = ByteBuffer.wrap(plain.toByteArray());
			}
			List<List<Object>> records = new ArrayList<>();
			// Each record starts with its value count, and a count of -1 ends the response.
			for(int n = body.getInt(); n != -1; n = body.getInt()){
				List<Object> record = new ArrayList<>();
				for(int i = 0; i < n; i++) record.add(value(body));
				records.add(record);
			}
			responses.add(records);
		}
		return responses;
	}

	private static Object value(ByteBuffer in) {
		byte type = in.get();
		switch(type){
			// Codes 21 to 26 are fixed-size big-endian numbers. Any other code is a
			// length-prefixed run of bytes: a negative length means null, and 27 is decoded as
			// UTF-8.
			case 21: return in.get();
			case 22: return in.getShort();
			case 23: return in.getInt();
			case 24: return in.getLong();
			case 25: return in.getFloat();
			case 26: return in.getDouble();
		}
		int length = in.getInt();
		if(length < 0) return null;
		byte[] bytes = new byte[length];
		in.get(bytes);
		return type == 27 ? new String(bytes, StandardCharsets.UTF_8) : bytes;
	}
}
