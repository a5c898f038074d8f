/*
 * Converts between Date and the server's time texts, always with Locale.CHINA and the device's
 * default time zone. Every call goes through a fresh SimpleDateFormat. parse gives null on blank
 * or unparseable text and format gives "" on null, and the public methods add their fallbacks on
 * top.
 */
package com.lorvavo.kdt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期与服务器时间文本的转换。完整格式为"yyyy-MM-dd HH:mm:ss",简短格式为"yyyy-MM-dd HH:mm"。
 * SimpleDateFormat不是线程安全的,而这些方法也在请求线程上调用,所以每次新建。
 */
public class DateUtils {

	public static final String INTACT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String SHORT_PATTERN = "yyyy-MM-dd HH:mm";

	/**
	 * 解析完整时间,也接受简短格式。消息列表按时间排序,不能为空,
	 * 所以无法解析时返回当前时间。
	 */
	public static Date getDateByIntactStr(String str) {
		// The full pattern must be tried first: SimpleDateFormat.parse(String) stops at the end of
		// its pattern, so the short pattern would also accept a text with seconds and silently
		// drop them.
		Date date = parse(str, INTACT_PATTERN);
		if (date == null) {
			date = parse(str, SHORT_PATTERN);
		}
		if (date == null) {
			date = new Date();
		}
		return date;
	}

	/**
	 * 解析简短格式的时间(带秒的文本也可以,秒被忽略),无法解析时返回null,
	 * 物流界面据此隐藏排序按钮。
	 */
	public static Date getDateByStr(String str) {
		return parse(str, SHORT_PATTERN);
	}

	/**
	 * @return "yyyy-MM-dd HH:mm:ss", date为null时返回空串
	 */
	public static String getIntactTime(Date date) {
		return format(date, INTACT_PATTERN);
	}

	/**
	 * @return "yyyy-MM-dd HH:mm", date为null时返回空串
	 */
	public static String getTimeStr(Date date) {
		return format(date, SHORT_PATTERN);
	}

	private static Date parse(String str, String pattern) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}
}
