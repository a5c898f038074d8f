/*
 * Whole-file copy and read helpers working in UTF-8 with fixed-size buffers; writeFile passes
 * IOException on to its caller, while readFile logs it and returns whatever it had read.
 */
package com.lorvavo.kdt.util;

import com.lorvavo.log.LogUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class FileUtils {

	private static final String CHARSET = "UTF-8";

	/**
	 * 把输入流全部写入文件(覆盖原有内容),写完后关闭输入流
	 */
	public static void writeFile(String path, InputStream input) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			byte[] buf = new byte[8192];
			int len;
			while ((len = input.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
		} finally {
			// The nested finally closes the input stream even when closing the output throws, so
			// the caller never closes it.
			try {
				if (out != null) {
					out.close();
				}
			} finally {
				input.close();
			}
		}
	}

	/**
	 * 以UTF-8读出文件全部内容。读取失败时记录日志,返回已读到的内容(可能为空)。
	 */
	public static StringBuilder readFile(String path) {
		StringBuilder sb = new StringBuilder();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(path), CHARSET);
			char[] buf = new char[4096];
			int len;
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
		} catch (IOException e) {
			// A missing file or a read error ends in an empty or partial builder, never an
			// exception, so a caller cannot tell a failure from an empty file.
			LogUtil.e(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogUtil.e(e);
				}
			}
		}
		return sb;
	}
}
