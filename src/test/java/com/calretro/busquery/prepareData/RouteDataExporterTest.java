/*
 * Runs RouteDataExporter's main in a child JVM whose working folder holds copies of the route,
 * stop, stoplocation and idmap resources, then checks the bustaoyuanintercity folder and zip it
 * leaves there. Both the source folder and the exported folder are read back through ReadBusInfoDB
 * and ReadStopInfo and flattened by describe into one string per route. The two maps must then be
 * equal, so every exported route must match its source route field for field and stop for stop,
 * with no extra route.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RouteDataExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// RouteDataExporter.main run in a working folder holding citydb2/busnewtpedb
	@Test
	public void mainExportsTheRoutesThatTouchTaoyuanAndTheyReadBack() throws Exception {
		File work = tmp.getRoot();
		File source = new File(work, "citydb2/busnewtpedb");
		source.mkdirs();
		for (String name : new String[] {"route", "stop", "stoplocation", "idmap"}) {
			// new File(URI) only accepts file: URIs, so the resources must sit in a directory on
			// the classpath, not inside a jar.
			Files.copy(new File(getClass().getResource("/citydb2/busnewtpedb/" + name).toURI()).toPath(), new File(source, name).toPath());
		}
		// Same java binary and classpath as this test, with the temporary folder as working
		// directory, so the exporter's relative citydb2 paths resolve inside it.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				RouteDataExporter.class.getName()).directory(work).redirectErrorStream(true).start();
		// Reading the merged stdout and stderr to the end before waitFor keeps the child from
		// blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output becomes the failure message when the exit code is not 0.
		assertEquals(output, 0, process.waitFor());

		// 936 ends in 桃園, 1209 stops at 林口長庚醫院; 橘3's 樹林口 and 龜山路口 do not count
		TreeMap<String, String> expected = describe(source.getPath(), "ntp09360", "ntp12090");
		String folder = work + "/citydb2/bustaoyuanintercity";
		// With no ids, describe takes every route the exported folder lists, so any extra route
		// breaks the equality.
		TreeMap<String, String> exported = describe(folder);
		assertEquals(expected, exported);
		assertEquals("2-7-14", FileUtil.read(folder + "/routecount.txt", "UTF-8"));
		assertEquals("936,ntp09360,ntp09361", FileUtil.read(folder + "/subroute", "UTF-8"));
		// idmap is expected to be copied unchanged.
		assertEquals(FileUtil.read(source + "/idmap", "UTF-8"), FileUtil.read(folder + "/idmap", "UTF-8"));
		// Only the tag's shape is checked: eight digits, a dash, six digits.
		assertTrue(FileUtil.read(folder + "/routetag", "UTF-8").matches("\\d{8}-\\d{6}"));
		try (ZipFile zip = new ZipFile(work + "/citydb2/bustaoyuanintercity.zip")) {
			assertTrue(zip.getEntry("route") != null && zip.getEntry("stop") != null && zip.getEntry("stoplocation") != null);
		}
	}

	// routeId → route fields and its stops in order, as ReadBusInfoDB reads the folder
	private static TreeMap<String, String> describe(String folder, String... routeIds) {
		ReadBusInfoDB.initialize(folder, null);
		// The given ids are read only after initialize has loaded the folder; the no-ids case
		// iterates allRouteIdList directly.
		HashSet<String> ids = routeIds.length > 0 ? new HashSet<String>(Arrays.asList(routeIds)) : ReadBusInfoDB.allRouteIdList;
		// TreeMap keeps the routes sorted by id, which makes a failing assertEquals readable.
		TreeMap<String, String> result = new TreeMap<String, String>();
		for (String routeId : ids) {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			// String concatenation turns a null field into the text "null", so nulls must match on
			// both sides.
			StringBuilder sb = new StringBuilder(ri.name + "|" + ri.departure + "|" + ri.destination + "|" + ri.nameEng + "|"
					+ ri.companyName + "|" + ri.departureEng + "|" + ri.destinationEng);
			for (StopInfo s : ReadStopInfo.getStopInfoByRouteId(routeId)) {
				sb.append("\n").append(s.goBack + "," + s.sequenceNo + "," + s.stopId + "," + s.stopLocationId + "," + s.nameSrc() + "," + s.lat() + "," + s.log());
			}
			result.put(routeId, sb.toString());
		}
		return result;
	}
}
