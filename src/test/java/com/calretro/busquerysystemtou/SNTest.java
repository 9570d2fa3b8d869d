package com.calretro.busquerysystemtou;

import static org.junit.Assert.assertEquals;

import com.calretro.busquery.prepareData.DataToolRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SNTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main: the code of serial "aab-098", the XOR of its characters in hex
	@Test
	public void mainPrintsTheSerialsCode() throws Exception {
		assertEquals("7e\n", DataToolRun.run(tmp.getRoot(), SN.class));
	}
}
