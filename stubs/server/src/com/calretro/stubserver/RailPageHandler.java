package com.calretro.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server: the web pages the train screens open in a WebView (TrainMapActivity), as plain HTML pages:
 * the TRA booking and booking-record pages (https://tip.railway.gov.tw/tra-tip-web/tip/tip001/tip121/query and
 * .../tip115/query; lang=EN_US for English), the THSR booking page (https://irs.thsrc.com.tw/IMINT/, with
 * wicket:bookmarkablePage=...History for the booking records) and the station facility pages of both
 * (.../tip009/tip911/facility and https://www.thsrc.com.tw/ArticleContent/facility, ?station=ID&item=N). The forms
 * carry the fields the app fills in; the THSR station lists are the stations of stubs/data/train/stations.csv
 * ordered by Chinese name. Nothing is booked.
 */
public class RailPageHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String path = request.path, query = request.query == null ? "" : request.query;
		StringBuilder body = new StringBuilder();
		String title;
		if (path.endsWith("/facility")) {
			String system = request.host.contains("thsrc") ? "thsr" : "tra";
			String[] station = null;
			for (String[] s : RailHandler.stationRows(system)) {
				if (s[0].equals(request.param("station"))) {
					station = s;
				}
			}
			if (station == null) {
				return Response.text(404, "stub server: no " + system + " station " + request.param("station"));
			}
			String[] facilities = station[7].split(";");
			int item = Integer.parseInt(request.param("item")) - 1;
			if (item < 0 || item >= facilities.length) {
				return Response.text(404, "stub server: no facility " + request.param("item") + " at " + station[1]);
			}
			title = station[1] + " " + facilities[item].split("\\|")[0];
			body.append("<p>").append(station[2]).append(" ").append(facilities[item].split("\\|")[1]).append("</p>");
		} else if (request.host.equals("irs.thsrc.com.tw")) {
			if (query.contains("History")) {
				title = "高鐵訂票紀錄查詢";
				body.append(input("idNumber")).append(input("orderId"));
			} else {
				title = "高鐵網路訂票";
				List<String[]> stations = new ArrayList<>(RailHandler.stationRows("thsr"));
				stations.sort((a, b) -> a[1].compareTo(b[1]));
				body.append(select("selectStartStation", stations)).append(select("selectDestinationStation", stations))
						.append(input("toTimeInputField")).append(input("toTrainIDInputField")).append(input("idNumber"));
			}
		} else if (path.endsWith("/tip121/query")) {
			title = query.contains("EN_US") ? "TRA Ticket Booking" : "臺鐵網路訂票";
			body.append(input("pid")).append(input("startStation")).append(input("endStation")).append(input("rideDate"))
					.append(input("trainNoList1"));
		} else {
			title = query.contains("EN_US") ? "TRA Booking Records" : "臺鐵訂票紀錄查詢/取消";
			body.append(input("pid")).append(input("orderCode"));
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>(stand-in page)</p><form>" + body + "</form></body></html>";
		return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static String input(String name) {
		return "<p>" + name + " <input name=\"" + name + "\"></p>";
	}

	static String select(String name, List<String[]> stations) {
		StringBuilder b = new StringBuilder("<p>" + name + " <select name=\"" + name + "\">");
		for (String[] s : stations) {
			b.append("<option value=\"").append(s[0]).append("\">").append(s[1]).append("</option>");
		}
		return b.append("</select></p>").toString();
	}
}
