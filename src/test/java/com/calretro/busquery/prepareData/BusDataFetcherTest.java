package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BusDataFetcherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main in a folder with the Taichung and intercity databases: the five cities' fares, then each intercity route
	@Test
	public void mainPrintsTheFaresAndTestsTheIntercityRoutes() throws Exception {
		DataToolRun.copyCities(tmp.getRoot(), "bustaichungdb", "busintercity");
		String output = DataToolRun.run(tmp.getRoot(), BusDataFetcher.class);
		// fare.csv: Taichung 20 flat; Taoyuan 18 + 3 per further stop, 3 stops; Tainan 18 flat; Kaohsiung 12 flat
		for (String fares : new String[] {
				"{tch61_1=[000投現全票_20_0_@, 000投現半票_10_0_@, 000投現優待票_10_0_@, 000刷電子票證全票_20_0_@, 000刷電子票證半票_10_0_@, 000刷電子票證優待票_10_0_@]}",
				"{tao4817_1=[000投現全票_24_0_@, 000投現半票_12_0_@, 000投現敬老票_12_0_@, 000刷電子票證全票_24_0_@, 000刷電子票證半票_12_0_@, 000刷電子票證敬老票_12_0_@]}",
				"{tao4817_1=[000投現全票_24_0_@, 000投現半票_12_0_@, 000投現敬老學生票_12_0_@, 000刷電子票證全票_24_0_@, 000刷電子票證半票_12_0_@, 000刷電子票證敬老學生票_12_0_@]}",
				"{西門路一段=[000投現全票_18_0_@, 000投現半票_9_0_@, 000刷卡全票_18_0_@, 000刷卡半票_9_0_@]}",
				"{ksn1381_0=[000全票_12_0_@, 000優待票_6_0_@]}", "Total 1 routes\nTesting : int18190 1819\n"}) {
			assertTrue(output, output.contains(fares));
		}
		// both directions' estimate pages were read
		assertEquals(output, 3, output.substring(output.indexOf("Testing : int18190")).split("\n\\[\\{").length);
	}

	// a Taichung route the source does not know: tried as often as the route table's tch1 entry says (3), reported, and the next route loads
	@Test
	public void aFailingSourceIsRetriedAsTheRouteTableSaysThenReported() throws Exception {
		ReadBusInfoDB.initialize("stubs/data/citydb/bustaichungdb", "Zh_tw");
		BusDataFetcher fetcher = new BusDataFetcher();
		fetcher.debug = true;
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		System.setErr(System.out);
		boolean failed, loaded;
		try {
			failed = fetcher.loadEstimates("tch999", "", new HashMap(), new Object(), false, false, null);
			loaded = fetcher.loadEstimates("tch1", "", new HashMap(), new Object(), false, false, null);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = printed.toString("UTF-8");
		assertFalse(failed);
		assertEquals(text, 3, text.split("Downloading \\.\\.\\.\\.http://117\\.56\\.10\\.196/cms/api/route/999/estimate\n").length - 1);
		assertTrue(text, text.contains("download fail: http://117.56.10.196/cms/api/route/999/estimate"));
		assertTrue(text, loaded);
	}
}
