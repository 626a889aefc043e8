package calnovan.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as yyyyMMddHHmmss strings.
 */
public class DateUtil {
	/**
	 * Fourteen digits: year, month, day, hour, minute and second, with no separators.
	 */
	private static final String SEC = "yyyyMMddHHmmss";

	/**
	 * @return now as yyyyMMddHHmmss
	 */
	public static String getStrSec() {
		// A new SimpleDateFormat on each call, because one instance must not be shared across
		// threads.
		return new SimpleDateFormat(SEC).format(new Date());
	}

	/**
	 * yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDate(String sec) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(toTimeMillisSec(sec)));
	}

	/**
	 * yyyyMMddHHmmss to epoch milliseconds
	 */
	public static long toTimeMillisSec(String sec) {
		try{
			// The parser is lenient by default, so out-of-range fields roll over instead of
			// failing, and text after the parsed digits is ignored.
			return new SimpleDateFormat(SEC).parse(sec).getTime();
		}catch(ParseException e){
			throw new IllegalArgumentException("Invalid date: " + sec);
		}
	}
}
