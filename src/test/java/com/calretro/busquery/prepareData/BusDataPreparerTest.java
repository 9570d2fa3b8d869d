package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BusDataPreparerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main in a folder with the Edinburgh database: route 3's next buses at North Bridge, towards its last stop
	@Test
	public void mainPrintsTheNextBusesAtTheStop() throws Exception {
		DataToolRun.copyCities(tmp.getRoot(), "busedinburgh");
		String output = DataToolRun.run(tmp.getRoot(), BusDataPreparer.class);
		// route 3 leaves North Bridge every 10 minutes
		Matcher m = Pattern.compile("edb3!66&edb36234748&edb36234748_0\\.\\.\\.To Clovenstone<br>● .* min.*\\(Arrival at (\\d\\d:\\d\\d)\\)"
				+ "[^\\n]*\\nedb3!66\\n  edb36234748_0 (\\d+)  (\\d\\d:\\d\\d) \\3\\n").matcher(output);
		assertTrue(output, m.find() && Integer.parseInt(m.group(2)) <= 600);
	}
}
