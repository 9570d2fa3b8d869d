/*
 * Fetches a URL into a file and unpacks zip archives into a folder; both return false and print
 * the error instead of throwing.
 */
package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// 下載檔案與解壓 zip
public class ZipDownloader {

	public static boolean downloadFile(String url, String file) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 30 s between reads; a timeout ends in the catch and returns
			// false.
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.err.println("downloadFile " + url + ": HTTP " + con.getResponseCode());
				return false;
			}
			InputStream is = con.getInputStream();
			OutputStream os = null;
			try {
				os = new FileOutputStream(file);
				// The whole body is held in memory before writing, and the file is created only
				// after a 200 response.
				os.write(FileUtil.readAll(is));
			} finally {
				if (os != null) {
					os.close();
				}
				is.close();
			}
			return true;
		} catch (Exception e) {
			System.err.println("downloadFile " + url + ": " + e);
			return false;
		}
	}

	// 解壓到 dir (不存在時建立)
	public static boolean unzip(String zip, String dir) {
		try {
			File target = new File(dir);
			String targetPath = target.getCanonicalPath();
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					File out = new File(target, entry.getName());
					String outPath = out.getCanonicalPath();
					// Each entry's resolved path must be the target or lie under it; an entry like
					// "../x" aborts the whole unzip, leaving files already written in place.
					if (!outPath.equals(targetPath) && !outPath.startsWith(targetPath + File.separator)) {
						throw new IOException("entry outside target dir: " + entry.getName());
					}
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					// Creating the parent also creates the target folder itself on the first file.
					out.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(out);
					try {
						os.write(FileUtil.readAll(zis));
					} finally {
						os.close();
					}
				}
			} finally {
				zis.close();
			}
			return true;
		} catch (Exception e) {
			System.err.println("unzip " + zip + ": " + e);
			return false;
		}
	}
}
