/*
 * Writes a folder tree into a zip: zip opens the output, addFolder walks subfolders recursively,
 * and addFile stores each file under its path relative to the source folder.
 */
package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// 把資料夾壓成 zip, 項目以資料夾內的相對路徑命名
public class ZipWriter {

	public void zip(String srcDir, String dstZip) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dstZip));
		try {
			addFolder(zos, new File(srcDir), "");
		} finally {
			zos.close();
		}
	}

	private void addFolder(ZipOutputStream zos, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) throw new IOException("not a folder: " + folder);
		// Sorting gives the same entry order on every run; subfolder names are joined with "/",
		// and empty folders add no entry.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addFolder(zos, file, prefix + file.getName() + "/");
				continue;
			}
			addFile(zos, file, prefix + file.getName());
		}
	}

	// 一個檔案壓成名為 name 的項目 (EstimateTimeProvider.compFiles 也用)
	public static void addFile(ZipOutputStream zos, File file, String name) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		InputStream is = new FileInputStream(file);
		try {
			// Each file is read fully into memory before it is written to the entry.
			zos.write(FileUtil.readAll(is));
		} finally {
			is.close();
		}
		zos.closeEntry();
	}
}
