package com.calretro.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in server: a picture where the code shows one (Google place photos and Street View images,
 * traffic camera snapshots): a plain PNG of the asked size (size=WxH or maxwidth, else 400x300) in one
 * colour that follows the request, so another place, heading or camera gives another colour.
 */
public class PlainImageHandler implements Handler {
	@Override
	public Response handle(Request r) throws Exception {
		int width = 400, height = 300;
		if (r.param("size") != null && r.param("size").matches("\\d+x\\d+")) {
			width = Integer.parseInt(r.param("size").split("x")[0]);
			height = Integer.parseInt(r.param("size").split("x")[1]);
		} else if (r.param("maxwidth") != null) {
			width = Math.min(1600, Integer.parseInt(r.param("maxwidth")));
			height = width * 3 / 4;
		}
		String key = r.host + r.path + r.params.getOrDefault("photoreference", "") + r.params.getOrDefault("location", "")
				+ r.params.getOrDefault("heading", "") + r.params.getOrDefault("camera", "");
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x404040 | (key.hashCode() & 0xBFBFBF)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new Response(200, "image/png", png.toByteArray());
	}
}
