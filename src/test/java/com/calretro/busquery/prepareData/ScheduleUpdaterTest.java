/*
 * Seeds the schedule table with route int18190 rows for today, runs
 * ScheduleUpdater.runScheduleUpdate for the "int" prefix, and checks that exactly one row per
 * direction got a four-stop stoptime. Rows left by an earlier run are deleted first. The default
 * locale is switched for the job and restored in finally, even when an assertion fails.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Locale;

import org.junit.Test;

// Needs the MariaDB that .ci/run starts (database bus_schedule, user from -Dbusquery.db.user/password).
public class ScheduleUpdaterTest {

	/**
	 * Opens a JDBC connection to port 3306 on the local host with UTF-8 character encoding and
	 * credentials from the busquery.db.user and busquery.db.password properties.
	 */
	static Connection connect(String db) throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + db + "?characterEncoding=UTF-8",
				System.getProperty("busquery.db.user"), System.getProperty("busquery.db.password"));
	}

	// today's day index (Sunday = 0), away from midnight: the job takes the day from its own clock
	static String today() throws InterruptedException {
		// Inside the last 15 seconds of the day it sleeps a second at a time, so the day read
		// below matches the job's day; at 23:59:50 it waits until after midnight and returns the
		// new day.
		while (LocalTime.now().isAfter(LocalTime.of(23, 59, 45)))
			Thread.sleep(1000);
		// getValue runs from Monday 1 to Sunday 7, and % 7 maps Sunday to 0 while leaving Monday
		// through Saturday as 1 through 6.
		return String.valueOf(LocalDate.now().getDayOfWeek().getValue() % 7);
	}

	// runScheduleUpdate("int") under a Monday-first locale: the next departure of each direction of route
	// 1819 (today's rows, Sunday = 0) gets the stops' times that the stand-in predicts (stubs/data/taiwanbus)
	@Test
	public void runScheduleUpdateStoresThePredictedStopTimesOfTheNextDepartures() throws Exception {
		String today = today();
		Locale locale = Locale.getDefault();
		try (Connection conn = connect("bus_schedule")) {
			conn.createStatement().executeUpdate("delete from schedule where routeid like 'int%'");
			PreparedStatement insert = conn.prepareStatement("insert into schedule (routeid,weekday,direction,arrivaltime) values ('int18190',?,?,?)");
			// 144 rows, one every 10 minutes, alternating direction: m = 130 gives "02:10" with
			// direction 13 % 2 = 1, so each direction departs every 20 minutes.
			for (int m = 0; m < 1440; m += 10) {
				insert.setString(1, today);
				insert.setInt(2, m / 10 % 2);
				insert.setString(3, String.format("%02d:%02d", m / 60, m % 60));
				insert.executeUpdate();
			}
			Locale.setDefault(Locale.FRANCE);
			System.setProperty("busquery.citydb", new File("stubs/data/citydb").getAbsolutePath() + "/");
			ScheduleUpdater.runScheduleUpdate(new String[] {"int"});

			// Only rows the job filled have a non-empty stoptime; ordering by direction puts
			// direction 0 first.
			ResultSet rs = conn.createStatement().executeQuery(
					"select direction,arrivaltime,stoptime,full,nstation,ntime from schedule where routeid='int18190' and stoptime!='' order by direction");
			for (int direction = 0; direction < 2; direction++) {
				assertTrue(rs.next());
				assertEquals(direction, rs.getInt("direction"));
				// stoptime holds entries split on "@", each of the form sequence*HH:mm*stop id.
				String[] stops = rs.getString("stoptime").split("@");
				assertEquals(4, stops.length);
				// The first stop keeps the departure's own time; its id ends in 1 for direction 0
				// and 5 for direction 1.
				assertEquals("1*" + rs.getString("arrivaltime") + "*18190" + (direction == 0 ? 1 : 5), stops[0]);
				for (int i = 1; i < 4; i++) {
					// Later stops need only a well-formed time; the id suffix is direction * 4 + i
					// + 1, so direction 1 at i = 3 expects 181908.
					assertTrue(stops[i], stops[i].matches((i + 1) + "\\*\\d\\d:\\d\\d\\*18190" + (direction * 4 + i + 1)));
				}
				assertEquals(1, rs.getInt("full"));
				assertEquals(4, rs.getInt("nstation"));
				assertEquals(4, rs.getInt("ntime"));
			}
			// A third row would mean more than one departure per direction was updated.
			assertTrue(!rs.next());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
