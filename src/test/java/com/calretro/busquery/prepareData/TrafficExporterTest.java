package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import com.calretro.busquery.util.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrafficExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the child JVM's entry: exportAll in its working folder
	public static void main(String[] args) throws Exception {
		TrafficExporter.exportAll(args);
	}

	// exportAll in a folder without tmp/: each region's live cameras, placed by their static records, one CSV each
	@Test
	public void exportAllWritesEachRegionsCameras() throws Exception {
		DataToolRun.run(tmp.getRoot(), TrafficExporterTest.class);
		String folder = tmp.getRoot() + "/tmp/";
		// Pingtung has no cameras; a comma in a URL becomes @@
		assertEquals("中正路(三民路口),https://cctv.tycg.gov.tw/snapshot/0101.jpg,121.3127,24.9931\n"
				+ "中山東路(大興西路口),https://cctv.tycg.gov.tw/snapshot/0102.jpg,121.3031,25.0072\n"
				+ "光復路一段(公道五路口),https://cctv.hccg.gov.tw/live?cam=7,120.9947,24.7925", FileUtil.read(folder + "taopinhsctrafficimage.csv", "UTF-8"));
		assertEquals("忠孝東路四段(敦化南路口),https://cctv.taipei.gov.tw/cam/1201?size=640@@480,121.5491,25.0413\n"
				+ "中山路二段(縣民大道口),https://cctv.ntpc.gov.tw/C000330,121.4612,25.0136", FileUtil.read(folder + "tpentptrafficimage.csv", "UTF-8"));
		assertEquals(2, FileUtil.readLine(folder + "highwaytrafficimage.csv").length);
		assertEquals(1, FileUtil.readLine(folder + "tainantrafficimage.csv").length);
		assertEquals("中正路(中華路口),https://cctv.kcg.gov.tw/0201.jpg,120.3091,22.6286", FileUtil.read(folder + "kstrafficimage.csv", "UTF-8"));
	}
}
