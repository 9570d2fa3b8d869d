package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainDataPreparerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main in a folder without tmp/: it makes tmp/, downloads the station lists into it and builds the MRT stops and routes
	@Test
	public void mainBuildsTheMrtStopsAndDirectionsFromTheStationPages() throws Exception {
		String output = DataToolRun.run(tmp.getRoot(), TrainDataPreparer.class);
		String folder = tmp.getRoot() + "/tmp";
		assertEquals(6, new JSONObject(FileUtil.read(folder + "/StopSG.json", "UTF-8")).getJSONObject("result").getJSONArray("records").length());
		assertTrue(FileUtil.read(folder + "/StopTPEMRT.json", "UTF-8").contains("Jurong East (NS1/EW24)"));
		assertTrue(new File(folder + "/StopTPEMRT.json.route").length() > 0);

		// each line's terminals, from the direction pages
		assertTrue(output, output.contains("{EW=[Pasir Ris##EW1, Jurong East##EW24], NS=[Bukit Gombak##NS3, Jurong East##NS1]}"));
		String stopsLine = output.substring(output.indexOf("\n[{") + 1);
		JSONArray stops = new JSONArray(stopsLine.substring(0, stopsLine.indexOf('\n')));
		TreeSet<String> found = new TreeSet<String>();
		for (int i = 0; i < stops.length(); i++) {
			JSONObject s = stops.getJSONObject(i);
			found.add(s.getString("stationId") + " " + s.get("seqNo") + " " + s.getString("routeId") + " " + s.getString("stationNameZh"));
		}
		// Jurong East is NS1 and EW24; back sequences count down from 200
		assertEquals("[EW1_0_EW1 1 EW EW1 巴西立, EW1_1_EW1 199 EW EW1 巴西立, EW2_0_EW2 2 EW EW2 淡滨尼, EW2_1_EW2 198 EW EW2 淡滨尼, "
				+ "NS1_0_EW24 24 EW EW24 裕廊东, NS1_0_NS1 1 NS NS1 裕廊东, NS1_1_EW24 176 EW EW24 裕廊东, NS1_1_NS1 199 NS NS1 裕廊东, "
				+ "NS2_0_NS2 2 NS NS2 武吉巴督, NS2_1_NS2 198 NS NS2 武吉巴督, NS3_0_NS3 3 NS NS3 武吉甘柏, NS3_1_NS3 197 NS NS3 武吉甘柏]", found.toString());
	}
}
