package com.calretro.busquery.prepareData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Publishes timetable tables to the web site: each table of BusScheduleUpdater's database is dumped as SQL
 * into dir/{prefix}{table}.sql (loading it fills table {prefix}{table}, e.g. newschedule, beside the live
 * one), the dumps are zipped into dir/{zipName}, and the zip is sent by FTP into remoteDir of the site.
 * The FTP account: -Dbusquery.ftp.host, -Dbusquery.ftp.user, -Dbusquery.ftp.password.
 */
public class DbUploader {

	public static void exportAndUpload(String dir, String prefix, String[] tables, String zipName, String remoteDir) {
		try {
			new File(dir).mkdirs();
			Connection conn = BusScheduleUpdater.connectDb();
			File zipFile = new File(dir, zipName);
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
			for (String table : tables) {
				File dump = new File(dir, prefix + table + ".sql");
				exportTable(conn, table, prefix + table, dump);
				zos.putNextEntry(new ZipEntry(dump.getName()));
				copy(new FileInputStream(dump), zos);
				zos.closeEntry();
			}
			zos.close();
			conn.close();
			System.out.println("Exported " + zipFile.getPath());

			String account = URLEncoder.encode(System.getProperty("busquery.ftp.user", "FTP_USER"), "UTF-8") + ":"
					+ URLEncoder.encode(System.getProperty("busquery.ftp.password", "FTP_PASSWORD"), "UTF-8");
			URLConnection ftp = new URL("ftp://" + account + "@" + System.getProperty("busquery.ftp.host", "FTP_HOST")
					+ remoteDir + "/" + zipName + ";type=i").openConnection();
			ftp.setDoOutput(true);
			OutputStream os = ftp.getOutputStream();
			copy(new FileInputStream(zipFile), os);
			os.close();
			System.out.println("Uploaded " + zipName + " to " + remoteDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 一個資料表的 SQL: 重建 target (與 table 同結構) 再逐列 insert
	private static void exportTable(Connection conn, String table, String target, File dump) throws Exception {
		Writer w = new OutputStreamWriter(new FileOutputStream(dump), "UTF-8");
		w.write("DROP TABLE IF EXISTS " + target + ";\nCREATE TABLE " + target + " LIKE " + table + ";\n");
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("select * from " + table);
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			StringBuilder sb = new StringBuilder("INSERT INTO " + target + " VALUES(");
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String value = rs.getString(i);
				if (i > 1) sb.append(",");
				sb.append(value == null ? "NULL" : "'" + value.replace("\\", "\\\\").replace("'", "''") + "'");
			}
			w.write(sb.append(");\n").toString());
		}
		rs.close();
		stmt.close();
		w.close();
	}

	private static void copy(InputStream is, OutputStream os) throws Exception {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) > 0) os.write(buffer, 0, n);
		is.close();
	}
}
