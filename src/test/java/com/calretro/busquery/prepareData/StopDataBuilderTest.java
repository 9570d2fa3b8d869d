package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StopDataBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main: the Danhai LRT timetable pages become one chain of station times per train
	@Test
	public void mainChainsEachTrainThroughTheStationTimetables() throws Exception {
		String output = DataToolRun.run(tmp.getRoot(), StopDataBuilder.class);
		// weekdays towards 崁頂 every 15 minutes from 06:00; weekends towards 紅樹林 every 20 from 06:30
		assertTrue(output, output.contains("\n12345_0 06:15 1*06:15*V01@2*06:17*V02@3*06:19*V03@4*06:33*V10\n"));
		assertTrue(output, output.contains("\n06_1 06:30 1*06:30*V11@2*06:32*V10@3*06:46*V03@4*06:48*V02\n"));
		assertEquals(output, 69 + 69 + 49 + 49, output.split("\n\\d+_\\d \\d\\d:\\d\\d 1\\*").length - 1);
	}

	// exportLine: the PTX data of Kaohsiung's red line become a city folder that ReadBusInfoDB reads
	@Test
	public void exportLineWritesAMetroLineThatReadsBack() throws Exception {
		String in = tmp.getRoot() + "/json", out = tmp.getRoot() + "/citydb/mrtkaohsiung";
		new StopDataBuilder().exportLine(in, out, "kmr");
		assertTrue(new File(in + "/EstimateTimekmr.json").length() > 0 && new File(in + "/Routekmr.json").length() > 0);

		ReadBusInfoDB.initialize(out, "Zh_tw");
		RouteInfo route = ReadBusInfoDB.getRouteInfo("kmrR");
		assertEquals("紅線|#ff0000|小港|前鎮高中|Siaogang|Cianjhen Senior High School", route.name + "|" + route.color + "|"
				+ route.departure + "|" + route.destination + "|" + route.departureEng + "|" + route.destinationEng);
		StringBuilder stops = new StringBuilder();
		ArrayList<StopInfo> list = ReadStopInfo.getStopInfoByRouteId("kmrR");
		for (StopInfo s : list) {
			stops.append(s.goBack + "," + s.sequenceNo + "," + s.stopId + "," + s.stopLocationId + "," + s.name() + "," + s.lat() + "\n");
		}
		// outbound times from 小港, back times from 前鎮高中; back sequences continue after the outbound ones
		assertEquals("0,1,kmrR3_0,kmrR3@@0,小港,22.56468\n0,2,kmrR4_0,kmrR4@@150,高雄國際機場,22.57007\n"
				+ "0,3,kmrR4A_0,kmrR4A@@300,草衙,22.58068\n0,4,kmrR5_0,kmrR5@@420,前鎮高中,22.58796\n"
				+ "1,5,kmrR5_1,kmrR5@@0,前鎮高中,22.58796\n1,6,kmrR4A_1,kmrR4A@@120,草衙,22.58068\n"
				+ "1,7,kmrR4_1,kmrR4@@270,高雄國際機場,22.57007\n1,8,kmrR3_1,kmrR3@@420,小港,22.56468\n", stops.toString());
	}
}
