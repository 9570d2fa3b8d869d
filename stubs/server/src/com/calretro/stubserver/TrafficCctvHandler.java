package com.calretro.stubserver;

import static com.calretro.stubserver.Data.quote;

import java.util.Arrays;

/**
 * Stand-in server: Taiwan's road cameras, GET https://traffic.transportdata.tw/MOTC/v1/Road/Traffic/CCTV/{city}
 * (JSON array of {CCTVID,RoadSection,Px,Py}) and …/Live/CCTV/{city} ({CCTVID,Url,UpdateTime}), the city's (or
 * road authority's) cameras in stubs/data/traffic/cctv.csv. An unknown city: an empty array.
 */
public class TrafficCctvHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String[] seg = request.segments();
		boolean live = seg[4].equals("Live");
		StringBuilder json = new StringBuilder("[");
		for (String[] c : Data.csv("traffic/cctv.csv")) {
			if (c[0].equals(seg[seg.length - 1])) {
				json.append(json.length() > 1 ? "," : "").append("{\"CCTVID\":").append(quote(c[1]));
				json.append(live ? ",\"Url\":" + quote(String.join(",", Arrays.copyOfRange(c, 5, c.length)))
						: ",\"RoadSection\":" + quote(c[2]) + ",\"Px\":" + c[3] + ",\"Py\":" + c[4]).append("}");
			}
		}
		return Response.json(json.append("]").toString());
	}
}
