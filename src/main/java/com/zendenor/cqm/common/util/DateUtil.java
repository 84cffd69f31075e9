package com.zendenor.cqm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateUtil {

	/**
	 * Formats the date with the given pattern; a null date gives null.
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		// A new formatter on each call, because SimpleDateFormat keeps state and is not
		// thread-safe.
		return new SimpleDateFormat(pattern).format(date);
	}
}
