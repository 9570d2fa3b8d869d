package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

// Needs the MariaDB that .ci/run starts (database transit_bus, user from -Dbusquery.db.user/password).
public class BusScheduleUpdaterTest {

	// the operator's run: the jobs read citydb/… of the working folder and the answers from the console
	public static void main(String[] args) {
		BusScheduleUpdater.runInteractiveUpdate(args);
	}

	// runInteractiveUpdate in stubs/data: "n" leaves the tables as they were; "y" commits today's Kaohsiung
	// timetable from the stand-in (a departure it no longer has goes, the new ones come, other weekdays stay)
	// and the Penghu stop times
	@Test
	public void runInteractiveUpdateCommitsTheKaohsiungAndPenghuTimetablesOnlyWhenConfirmed() throws Exception {
		String today = ScheduleUpdaterTest.today();
		try (Connection conn = ScheduleUpdaterTest.connect("transit_bus")) {
			conn.createStatement().executeUpdate("delete from schedule where routeid like 'ksn%' or routeid like 'pen%'");
			conn.createStatement().executeUpdate("insert into schedule (routeid,weekday,direction,arrivaltime) values"
					+ " ('ksn100','" + today + "',0,'05:55'), ('ksn100','" + today + "',0,'06:00'), ('ksn100','12345',0,'05:55'),"
					+ " ('pen1001','0123456',0,'07:00'), ('pen1001','0123456',1,'08:00')");
			TreeSet<String> before = rows(conn);

			run("n");
			assertEquals(before, rows(conn));

			run("y", "n");
			TreeSet<String> expected = new TreeSet<String>();
			expected.add("ksn100,12345,0,05:55,");
			for (int hour = 6; hour <= 21; hour++) {
				expected.add(String.format("ksn100,%s,0,%02d:00,", today, hour));
				expected.add(String.format("ksn100,%s,1,%02d:30,", today, hour));
			}
			expected.add("pen1001,0123456,0,07:00,1*07:00*10011@2*07:06*10012@3*07:15*10013");
			expected.add("pen1001,0123456,1,08:00,1*08:00*10014@2*08:09*10015@3*08:15*10016");
			assertEquals(expected, rows(conn));
		}
	}

	// syncTaipeiNewTaipei: New Taipei 16121's PTX timetable replaces its rows (a time run on weekdays and at weekends
	// becomes one row of all the days; a row the source no longer has goes) and its headway becomes a frequency row;
	// the job commits nothing
	@Test
	public void syncTaipeiNewTaipeiTakesThePtxTimetableAndHeadways() throws Exception {
		Connection conn = BusScheduleUpdater.connectDb();
		try {
			conn.createStatement().executeUpdate("delete from schedule where routeid like 'ntp%' or routeid like 'tpe%'");
			conn.createStatement().executeUpdate("insert into schedule (routeid,weekday,direction,arrivaltime) values"
					+ " ('ntp16121','12345',0,'05:30'), ('ntp16121','12345',0,'06:00')");
			BusScheduleUpdater.syncTaipeiNewTaipei(conn);
			TreeSet<String> rows = new TreeSet<String>();
			ResultSet rs = conn.createStatement().executeQuery(
					"select weekday,direction,arrivaltime from schedule where routeid like 'ntp%' or routeid like 'tpe%'");
			while (rs.next()) {
				rows.add(rs.getInt(2) + " " + rs.getString(1) + " " + rs.getString(3));
			}
			assertEquals("[0 0123456 07:00, 0 0123456 17:00, 0 06 09:00, 0 12345 06:00, 0 12345 06:30, 0 12345 08:00, 0 12345 18:00,"
					+ " 1 12345 06:40, 1 12345 07:10, 1 12345 07:40, 1 12345 08:40, 1 12345 17:40, 1 12345 18:40]", rows.toString());
			rs = conn.createStatement().executeQuery("select * from frequency where routeid like 'ntp%'");
			assertTrue(rs.next());
			assertEquals("ntp16121 1 06 07:00 21:00 20 30", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getString(3) + " "
					+ rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6) + " " + rs.getString(7));
			assertFalse(rs.next());
		} finally {
			conn.rollback();
			conn.close();
		}
	}

	private static TreeSet<String> rows(Connection conn) throws Exception {
		TreeSet<String> rows = new TreeSet<String>();
		ResultSet rs = conn.createStatement().executeQuery(
				"select routeid,weekday,direction,arrivaltime,stoptime from schedule where routeid like 'ksn%' or routeid like 'pen%'");
		while (rs.next()) {
			rows.add(rs.getString(1) + "," + rs.getString(2) + "," + rs.getInt(3) + "," + rs.getString(4) + "," + rs.getString(5));
		}
		return rows;
	}

	// main in a JVM of its own (French locale), pointed at the stand-in server and the database like this
	// one; each "(y/n)" question gets the next answer
	private static void run(String... answers) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.matches("https?\\.proxy.*|javax\\.net\\.ssl\\..*|busquery\\..*")) {
				command.add("-D" + name + "=" + System.getProperty(name));
			}
		}
		command.add("-Duser.language=fr");	// weeks start on Monday
		command.add("-Duser.country=FR");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(BusScheduleUpdaterTest.class.getName());
		Process process = new ProcessBuilder(command).directory(new File("stubs/data")).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		OutputStream in = process.getOutputStream();
		StringBuilder log = new StringBuilder();
		int answer = 0;
		for (String line; (line = out.readLine()) != null;) {
			log.append(line).append('\n');
			if (line.endsWith("(y/n)") && answer < answers.length) {
				in.write((answers[answer++] + "\n").getBytes(StandardCharsets.UTF_8));
				in.flush();
			}
		}
		assertEquals(log.toString(), 0, process.waitFor());
		assertEquals(log.toString(), answers.length, answer);
	}
}
