package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.util.FileUtil;
import com.google.protobuf.TextFormat;
import com.google.transit.realtime.GtfsRealtime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BusScheduleParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main in a folder with the New York database: M79's schedule from the own server merged with the trip updates of the nyc feed
	@Test
	public void mainMergesTheScheduleWithTheRealTimeArrivals() throws Exception {
		DataToolRun.copyCities(tmp.getRoot(), "busnewyork");
		String output = DataToolRun.run(tmp.getRoot(), BusScheduleParser.class);
		String estimates = output.substring(output.indexOf("\nnycMTA NYCT_M79+\n") + 1);
		assertEquals(output, 9, estimates.split("\n  nycMTA_4019\\d\\d_[01] -?\\d+ ").length);
		// starting the nyc feed keeps its trip updates on: they were read
		GtfsRealtime.FeedMessage.Builder feed = GtfsRealtime.FeedMessage.newBuilder();
		TextFormat.getParser().merge(FileUtil.read(tmp.getRoot() + "/tripUpdate.txt", "UTF-8"), feed);
		assertTrue(feed.getEntity(0).getTripUpdate().getTrip().getRouteId().equals("M79+"));
	}
}
