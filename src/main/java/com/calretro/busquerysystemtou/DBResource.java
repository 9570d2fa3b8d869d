/*
 * Extracts bundled data zips; any error is printed and stops the rest of the extraction, leaving
 * files already written in place.
 */
package com.calretro.busquerysystemtou;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DBResource {
	// 把 zip 檔內容解壓到目錄下 (同名檔案覆蓋)
	public static void extractZipFile(String zipFileName, String folder) {
		try {
			ZipFile zipFile = new ZipFile(zipFileName);
			try {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File file = new File(folder, entry.getName());
					// Entries that would resolve outside the folder, or to the folder itself, are
					// skipped without error.
					if (!file.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator)) {
						continue;
					}
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Creating the parent also creates the target folder on the first file.
					file.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					try {
						out.write(FileUtil.readAll(in));
					} finally {
						// Both streams are closed even if the write fails, the entry stream first.
						in.close();
						out.close();
					}
				}
			} finally {
				zipFile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
