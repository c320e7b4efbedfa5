package com.quanora.dil.communication;

import java.util.Calendar;
import java.util.Date;

/**
 * Device times are counted in seconds since 2000-01-01 00:00:00 UTC
 */
public class DateUtil {

	/** Seconds from 1970-01-01 to 2000-01-01 UTC */
	public static final long SECONDS_1970_TO_2000 = 946684800L;

	public static long getSecsSince2000(Calendar calendar) {
		// Milliseconds are dropped before the offset is taken, e.g. 946684801500 ms gives 1.
		return calendar.getTimeInMillis() / 1000 - SECONDS_1970_TO_2000;
	}

	public static Date getDateForSecondsSince2000(long secondsSince2000) {
		// A negative count gives a date before 2000.
		return new Date((secondsSince2000 + SECONDS_1970_TO_2000) * 1000);
	}
}
