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
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addFolder(zos, file, prefix + file.getName() + "/");
				continue;
			}
			zos.putNextEntry(new ZipEntry(prefix + file.getName()));
			InputStream is = new FileInputStream(file);
			try {
				zos.write(FileUtil.readAll(is));
			} finally {
				is.close();
			}
			zos.closeEntry();
		}
	}
}
