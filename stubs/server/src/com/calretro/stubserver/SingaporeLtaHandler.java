/*
 * The AccountKey header and any query option but $skip are ignored, and lists other than the five
 * named ones answer 404 text.
 */
package com.calretro.stubserver;

import static com.calretro.stubserver.Data.quote;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server: LTA DataMall lists, GET http://datamall2.mytransport.sg/ltaodataservice/{list}[?$skip=n] (any
 * AccountKey), {"odata.metadata":…,"value":[…]} in pages of 500 records from $skip:
 * - BusStops: {BusStopCode,RoadName,Description,Latitude,Longitude} from stubs/data/citydb/bussingapore/stoplocation
 * - BusRoutes: {ServiceNo,Operator,Direction 1|2,StopSequence,BusStopCode,Distance,WD/SAT/SUN_FirstBus and _LastBus
 *   HHmm} and BusServices: {ServiceNo,Operator,Direction,Category,OriginCode,DestinationCode,AM_Peak_Freq,…} from
 *   the timetable in stubs/data/sin
 * - Traffic-Imagesv2: {CameraID,Latitude,Longitude,ImageLink} from stubs/data/sg/camera.csv, each image named
 *   {camera}_{HHmm}_{yyyyMMddHHmmss}_{hash}.jpg after the time in Singapore now.
 * - TaxiStands: {TaxiCode,Latitude,Longitude,Name} from stubs/data/sg/taxistand.csv
 * Also (from DataGovSgHandler): GET https://data.gov.sg/api/action/datastore_search?resource_id=e597c192-…: the Chinese names
 * of the bus stops, {"result":{"records":[{bldg_name,building_chinese_name}]}}.
 */
public class SingaporeLtaHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		List<String> records = new ArrayList<>();
		List<String[]> locations = Data.csv("citydb/bussingapore/stoplocation");
		if (request.host.equals("data.gov.sg")) {
			StringBuilder json = new StringBuilder("{\"success\":true,\"result\":{\"records\":[");
			// Offset and limit are not read, so every stop comes in one answer, unlike the
			// datastore_search of data.gov.sg, which returns at most 100 records unless a limit is
			// given.
			for (String[] l : locations) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"bldg_name\":").append(quote(l[4]))
						.append(",\"building_chinese_name\":").append(quote(l[2])).append("}");
			}
			return Response.json(json.append("],\"total\":").append(locations.size()).append("}}").toString());
		}
		String list = request.segments()[request.segments().length - 1];
		if (list.equals("BusStops")) {
			for (String[] l : locations) {
				records.add("{\"BusStopCode\":" + quote(l[0].substring(3)) + ",\"RoadName\":\"\",\"Description\":" + quote(l[4])
						+ ",\"Latitude\":" + l[3] + ",\"Longitude\":" + l[1] + "}");
			}
		} else if (list.equals("Traffic-Imagesv2")) {
			LocalDateTime now = LocalDateTime.now(ZoneId.of("Asia/Singapore"));
			for (String[] c : Data.csv("sg/camera.csv")) {
				records.add("{\"CameraID\":" + quote(c[0]) + ",\"Latitude\":" + c[1] + ",\"Longitude\":" + c[2]
						+ ",\"ImageLink\":\"https://images.data.gov.sg/api/traffic-images/" + now.getYear() + "/" + c[0] + "_"
						+ now.format(DateTimeFormatter.ofPattern("HHmm")) + "_" + now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
						+ "_" + Integer.toHexString(c[0].hashCode()) + ".jpg\"}");
			}
		} else if (list.equals("TaxiStands")) {
			for (String[] t : Data.csv("sg/taxistand.csv")) {
				records.add("{\"TaxiCode\":" + quote(t[0]) + ",\"Latitude\":" + t[1] + ",\"Longitude\":" + t[2] + ",\"Name\":" + quote(t[3]) + "}");
			}
		} else {
			Timetable timetable = Timetable.load("sin");
			for (Timetable.Stop s : timetable.stops) {
				String direction = ",\"Direction\":" + (Integer.parseInt(s.goBack) + 1);
				if (list.equals("BusRoutes") && s.minutes != null) {
					String first = hhmm(s.first + s.minutes * 60), last = hhmm(s.last + s.minutes * 60);
					// Operator is fixed to SBST and the three day types share one first and last
					// bus, where DataMall gives each service's own operator and times.
					records.add("{\"ServiceNo\":" + quote(s.route) + ",\"Operator\":\"SBST\"" + direction + ",\"StopSequence\":" + s.seq
							+ ",\"BusStopCode\":" + quote(s.sid) + ",\"Distance\":" + s.minutes * 0.5 + ",\"WD_FirstBus\":\"" + first
							+ "\",\"WD_LastBus\":\"" + last + "\",\"SAT_FirstBus\":\"" + first + "\",\"SAT_LastBus\":\"" + last
							+ "\",\"SUN_FirstBus\":\"" + first + "\",\"SUN_LastBus\":\"" + last + "\"}");
				} else if (list.equals("BusServices") && s.seq == 1) {
					String freq = quote(s.headway / 60 + "-" + s.headway / 60);
					records.add("{\"ServiceNo\":" + quote(s.route) + ",\"Operator\":\"SBST\"" + direction + ",\"Category\":\"TRUNK\",\"OriginCode\":"
							+ quote(s.sid) + ",\"DestinationCode\":" + quote(timetable.terminus(s).sid) + ",\"AM_Peak_Freq\":" + freq
							+ ",\"AM_Offpeak_Freq\":" + freq + ",\"PM_Peak_Freq\":" + freq + ",\"PM_Offpeak_Freq\":" + freq + ",\"LoopDesc\":\"\"}");
				}
			}
			if (!list.equals("BusRoutes") && !list.equals("BusServices")) {
				return Response.text(404, "stub server: LTA list " + list + " is not served");
			}
		}
		int skip = request.param("$skip") == null ? 0 : Integer.parseInt(request.param("$skip"));
		List<String> page = records.subList(Math.min(skip, records.size()), Math.min(skip + 500, records.size()));
		return Response.json("{\"odata.metadata\":\"http://datamall2.mytransport.sg/ltaodataservice/$metadata#" + list + "\",\"value\":["
				+ String.join(",", page) + "]}");
	}

	private static String hhmm(int seconds) {
		return String.format("%02d%02d", seconds / 3600 % 24, seconds / 60 % 60);
	}
}
