package b00li.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * Formats a time in milliseconds with a SimpleDateFormat pattern, as a calendar date in the
	 * given zone.
	 */
	public static String timeStampToDate(long millis, String pattern, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(zone);
		return format.format(new Date(millis));
	}
}
