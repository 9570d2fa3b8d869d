package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BusInfoFetcherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main: Tainan route 1806's stop lists on the web, each direction reported against no expected list
	@Test
	public void mainReportsEachDirectionsStopList() throws Exception {
		assertEquals("tan1806(121,Dir=0)\nWeb : 臺南火車站(南站)(8101) 成功大學(8102) 東門圓環(8103) 西門路一段(8104) \nMotc: null\n"
				+ "tan1806(121,Dir=1)\nWeb : 西門路一段(8104) 東門圓環(8103) 大學路(8105) 臺南火車站(南站)(8101) \nMotc: null\n\n",
				DataToolRun.run(tmp.getRoot(), BusInfoFetcher.class));
	}

	// a route the Taipei page does not know: three tries, then ERRORDOWNLOAD, and the next query still runs
	@Test
	public void aFailingSourceIsTriedThreeTimesThenReported() throws Exception {
		BusInfoFetcher fetcher = new BusInfoFetcher();
		fetcher.debug = true;
		HashMap map = new HashMap();
		map.put("0", "");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		String result;
		try {
			result = fetcher.queryTaipei("tpe99999", "999", map);
		} finally {
			System.setOut(out);
		}
		assertEquals("ERRORDOWNLOAD", result);
		assertEquals(3, printed.toString("UTF-8").split("Downloading \\.\\.\\.\\.http://pda\\.5284\\.gov\\.taipei/MQS/businfo2\\.jsp\\?routeId=999\n").length - 1);
		HashMap expected = new HashMap();
		expected.put("0", "臺南火車站(南站)(8101) 成功大學(8102) 東門圓環(8103) 西門路一段(8104) ");
		assertEquals("", fetcher.queryTainan("tan1806", "121", map, expected, 1));
	}
}
