/*
 * Converts between Unix timestamps in seconds and local date-time strings. The int formatters turn
 * seconds into milliseconds through IntToLong before formatting, getLongTime scales its long
 * itself, and getUnix parses text back and divides by 1000. On failure each method prints the
 * stack trace and returns null.
 */
package com.lorvavo.xdcommonapp.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @description:日期时间转换类
 */
public class Date_Time {
	/**
	 * 功能：将UNIX时间戳转成字符串日期时间
	 * 
	 * @param unix
	 */
	public static String getTime(int unix) {
		String time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			time = sdf.format(new Timestamp(IntToLong(unix)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	
	public static String getLongTime(long unixtime) {
		String time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Seconds become milliseconds here. SimpleDateFormat formats the boxed Long as a Number.
		unixtime = unixtime*1000;
		try {
			time = sdf.format(unixtime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	

	/**
	 * 功能：将Unix转成字符串日期时间
	 * @param unix
	 */
	public static String getTimeDay(int unix) {
		String time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		try {
			time = sdf.format(new Timestamp(IntToLong(unix)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * 功能：UNIX时间戳（秒）转成毫秒时间戳
	 */
	public static long IntToLong(int unix) {
		// The cast comes before the multiply, so 1700000000 seconds becomes 1700000000000 ms
		// instead of overflowing int arithmetic.
		return (long) unix * 1000;// 转Long类型时间戳
	}

	/**
	 * 功能：字符串年月日转换成UNIX时间戳
	 */
	public static String getUnix(String user_time) {
		String re_time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date d;
		try {
			d = sdf.parse(user_time);
			long l = d.getTime();
			// 毫秒转秒
			re_time = String.valueOf(l / 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return re_time;
	}
	
	public static String getTimes(int unix) {
		String time = null;
		// Only the two-digit hour of the day, 00 to 23, is returned.
		SimpleDateFormat sdf = new SimpleDateFormat("HH");
		try {
			time = sdf.format(new Timestamp(IntToLong(unix)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	
}
