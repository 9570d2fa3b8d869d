package com.calretro.stubserver;

import static com.calretro.stubserver.Data.quote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: Singapore MRT stations, from stubs/data/sg/mrt.csv.
 * - GET https://data.gov.sg/api/action/datastore_search?resource_id=65c1093b-…: the MRT station names,
 *   {"success":true,"result":{"records":[{stn_code,mrt_station_english,mrt_station_chinese,mrt_line_english,
 *   mrt_line_chinese}],"total":n}}, honouring offset and limit (DataGovSgHandler hands it on).
 * - GET https://www.mytransport.sg/content/mytransport/home/commuting/trainservices.html: the page whose
 *   select mrt_station_list holds one option per station (value = its first code, text "Name (CODE/CODE)").
 * - …/trainservices/jcr:content/par3/mrt_info.ajax.getTrainDirectionByTrainStationId.{code}.html: the select
 *   train_direction, one option per line of the station and terminal of that line other than the station
 *   (value "terminalCode_LINE", text "Terminal Name (LINE)"); a line's terminals are its lowest and highest
 *   numbered stations.
 * - …/mrt_info.ajax.getTrainInformation.{code}.{terminalCode}.{LINE}.html: a table row per day type with the
 *   station's first and last train.
 */
public class SingaporeMrtHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		List<String[]> rows = Data.csv("sg/mrt.csv");
		if (request.host.equals("data.gov.sg")) {
			int offset = request.param("offset") == null ? 0 : Integer.parseInt(request.param("offset"));
			int limit = request.param("limit") == null ? 100 : Integer.parseInt(request.param("limit"));
			StringBuilder json = new StringBuilder("{\"success\":true,\"result\":{\"records\":[");
			for (int i = offset; i < Math.min(rows.size(), offset + limit); i++) {
				String[] r = rows.get(i);
				json.append(i > offset ? "," : "").append("{\"_id\":").append(i + 1).append(",\"stn_code\":").append(quote(r[0]))
						.append(",\"mrt_station_english\":").append(quote(r[1])).append(",\"mrt_station_chinese\":").append(quote(r[2]))
						.append(",\"mrt_line_english\":").append(quote(r[3])).append(",\"mrt_line_chinese\":").append(quote(r[4])).append("}");
			}
			return Response.json(json.append("],\"total\":").append(rows.size()).append("}}").toString());
		}
		Map<String, List<String>> codesByName = new LinkedHashMap<>();
		Map<String, String[]> byCode = new LinkedHashMap<>();
		for (String[] r : rows) {
			codesByName.computeIfAbsent(r[1], k -> new ArrayList<>()).add(r[0]);
			byCode.put(r[0], r);
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		if (request.path.endsWith("/trainservices.html")) {
			html.append("<select id='mrt_station_list' name='station'>\n<option value='default'>Select a station</option>\n");
			for (Map.Entry<String, List<String>> e : codesByName.entrySet()) {
				html.append("<option value='").append(e.getValue().get(0)).append("'>").append(e.getKey()).append(" (")
						.append(String.join("/", e.getValue())).append(")</option>\n");
			}
			return NtmetroHandler.html(html.append("</select>\n</body></html>"));
		}
		String[] page = request.segments()[request.segments().length - 1].split("\\.");
		String[] station = byCode.get(page.length > 3 ? page[3] : "");
		if (station == null) {
			return Response.text(404, "stub server: no MRT station in " + request.path);
		}
		if (page[2].equals("getTrainInformation")) {
			html.append("<table class='train-info'>\n<tr><th>Day</th><th>First Train</th><th>Last Train</th></tr>\n");
			for (String day : new String[] {"Weekdays", "Saturdays", "Sundays &amp; Public Holidays"}) {
				html.append("<tr><td>").append(day).append("</td><td>").append(station[5]).append("</td><td>").append(station[6])
						.append("</td></tr>\n");
			}
			return NtmetroHandler.html(html.append("</table>\n</body></html>"));
		}
		html.append("<select id='train_direction' name='direction'>\n<option value='default'>default</option>\n");
		for (String code : codesByName.get(station[1])) {
			String line = code.substring(0, 2);
			String[] low = null, high = null;
			for (String[] r : rows) {
				if (r[0].startsWith(line)) {
					int n = Integer.parseInt(r[0].substring(2));
					low = low == null || n < Integer.parseInt(low[0].substring(2)) ? r : low;
					high = high == null || n > Integer.parseInt(high[0].substring(2)) ? r : high;
				}
			}
			for (String[] terminal : new String[][] {low, high}) {
				if (!terminal[0].equals(code)) {
					html.append("<option value='").append(terminal[0]).append('_').append(line).append("'>").append(terminal[1])
							.append(" (").append(line).append(")</option>\n");
				}
			}
		}
		return NtmetroHandler.html(html.append("</select>\n</body></html>"));
	}
}
