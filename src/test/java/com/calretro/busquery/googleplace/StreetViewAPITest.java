package com.calretro.busquery.googleplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.prepareData.DataToolRun;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreetViewAPITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main: the Street View URL of a place with one of the keys (its decoder hands them on unchanged); the URL gives a 300x600 picture
	@Test
	public void mainPrintsAStreetViewUrlThatGivesThePicture() throws Exception {
		String url = DataToolRun.run(tmp.getRoot(), StreetViewAPI.class).trim();
		assertTrue(url, url.matches("https://maps\\.googleapis\\.com/maps/api/streetview\\?size=300x600"
				+ "&location=46\\.414382,10\\.013988&heading=0&pitch=0&key=A\\w+I[\\w-]+"));
		BufferedImage image = ImageIO.read(new URL(url));
		assertEquals(300, image.getWidth());
		assertEquals(600, image.getHeight());
	}
}
