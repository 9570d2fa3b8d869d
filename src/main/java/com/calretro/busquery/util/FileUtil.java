/*
 * Reads and writes whole text files in memory: readAll buffers a stream into bytes and every
 * reader builds on it, while writeLine joins lines and hands them to writeFile. The line readers
 * turn any failure into null instead of throwing, and each method that opens or receives a stream
 * closes it.
 */
package com.calretro.busquery.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// 文字檔讀寫 (UTF-8)
public class FileUtil {

	// 讀入整個檔案
	public static String read(String path, String enc) throws IOException {
		// The stream is closed in finally even when decoding with the charset named by enc fails.
		InputStream is = new FileInputStream(path);
		try {
			return new String(readAll(is), enc);
		} finally {
			is.close();
		}
	}

	// 寫入整個檔案 (覆蓋), 失敗時只印出錯誤
	public static void writeFile(String path, String text) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(path);
			// A null text produces an empty file rather than an exception.
			os.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("writeFile " + path + ": " + e);
		} finally {
			try {
				if (os != null) os.close();
			} catch (IOException e) {
			}
		}
	}

	// 每行一個元素, 檔案不存在或讀取失敗時為 null
	public static String[] readLine(String path) {
		try {
			return readLine(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	// 第一行, 檔案不存在或是空的時為 null
	public static String readFirstLine(String path) {
		String[] lines = readLine(path);
		return lines == null || lines.length == 0 ? null : lines[0];
	}

	public static String[] readLine(InputStream is) {
		try {
			String text = new String(readAll(is), StandardCharsets.UTF_8);
			// An empty file gives a zero-length array, not one empty line.
			if (text.isEmpty()) return new String[0];
			// Accepts both \n and \r\n endings; split drops trailing empty strings, so "a\nb\n"
			// gives ["a","b"].
			return text.split("\r?\n");
		} catch (Exception e) {
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	// 每個元素寫成一行
	public static void writeLine(String path, String[] lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			// The separator goes only between elements, so no newline ends the file and readLine
			// gives back the same elements unless the last ones are empty.
			if (i > 0) sb.append("\n");
			sb.append(lines[i]);
		}
		writeFile(path, sb.toString());
	}

	// 整個串流的文字 (UTF-8), 讀完後關閉
	public static String readText(InputStream is) throws IOException {
		try {
			return new String(readAll(is), StandardCharsets.UTF_8);
		} finally {
			is.close();
		}
	}

	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) > 0) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}
}
