/*
 * Installs one process-wide uncaught-exception handler. It logs the throwable, appends it to
 * crash.log in the app's files directory, then passes it to whichever handler was installed
 * before. getInstance creates the single instance lazily. init must run before any crash can be
 * recorded, because saveCrash needs the context and delegation needs the saved previous handler.
 */
package com.lorvavo.kdt.util;

import android.content.Context;

import com.lorvavo.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 应用的未捕获异常处理:记录日志,把异常追加到files目录下的崩溃日志,然后交给原来的处理器。
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static final String CRASH_FILE = "crash.log";

	private static ExceptionHandler instance;

	/**
	 * Holds the application context when there is one, because the static singleton keeps it for
	 * the whole process and must not hold on to an Activity.
	 */
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private ExceptionHandler() {
	}

	public static synchronized ExceptionHandler getInstance() {
		if (instance == null) {
			instance = new ExceptionHandler();
		}
		return instance;
	}

	public void init(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		// A second init (a new Application in the same process) only updates the context; taking
		// ourselves as the previous handler would loop forever.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			LogUtil.e(ex);
			saveCrash(thread, ex);
		} catch (Throwable t) {
			// The crash must still reach the previous handler.
		}
		// Delegation comes last, so the crash file is already written when the previous handler,
		// which may end the process, runs.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrash(Thread thread, Throwable ex) throws Exception {
		if (context == null) {
			return;
		}
		File dir = context.getFilesDir();
		if (dir == null) {
			return;
		}
		dir.mkdirs();
		// Opened in append mode, so each crash adds one block: a header line with the time and
		// thread name, the stack trace, then a blank line.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, CRASH_FILE), true), "UTF-8"));
		try {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
			writer.println("==== " + time + " thread " + thread.getName());
			ex.printStackTrace(writer);
			writer.println();
		} finally {
			writer.close();
		}
	}
}
