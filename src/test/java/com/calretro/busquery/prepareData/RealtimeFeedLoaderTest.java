package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertTrue;

import com.calretro.busquery.util.FileUtil;
import com.google.protobuf.TextFormat;
import com.google.transit.realtime.GtfsRealtime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RealtimeFeedLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main: New York's vehicles by stop while its feed runs, then Austin route 333's coming arrivals
	@Test
	public void mainPrintsTheVehiclesByStopAndTheArrivals() throws Exception {
		String output = DataToolRun.run(tmp.getRoot(), RealtimeFeedLoader.class);
		assertTrue(output, output.matches("(?s).*\n\\{nycMTA_4019\\d\\d_[01]=\\[55\\d\\d\\].*"));
		// trip id → stop_direction → minutes (or HH:mm an hour on); route 333 leaves every 15 minutes
		assertTrue(output, output.matches("(?s).*\n\\{333_0_\\d{4}=\\{(320\\d_0=[\\d:]+(, )?)+\\}.*\\}\n"));
		// the feeds as read, written in debug mode as protobuf text
		for (String file : new String[] {"tripUpdate.txt", "vehicleUpdate.txt"}) {
			GtfsRealtime.FeedMessage.Builder feed = GtfsRealtime.FeedMessage.newBuilder();
			TextFormat.getParser().merge(FileUtil.read(tmp.getRoot() + "/" + file, "UTF-8"), feed);
			assertTrue(file, feed.getEntityCount() > 0);
		}
	}
}
