package com.calretro.stubserver;

/**
 * Stand-in server: the one place where hosts and their handlers are registered. Add a handler with one
 * line here (host, path pattern where * is one path segment, handler) and, for a new host, a line in
 * stubs/server/hosts.txt so that its https certificate covers it.
 */
class Handlers {
	static void registerAll(StubServer s) {
		// the app's own server (Config.serverAddress); its paths come with the jobs that call them
		s.host("busquery.calretro.com");
		// Taichung city bus real-time estimates (BusInfoFetcher / BusDataFetcher "tch1")
		s.add("117.56.10.196", "/cms/api/route/*/estimate", new TaichungEstimateHandler());
		// TRA/THSR rail API of PTX/TDX (GetTRAInfo): TRA v3 and v2, THSR v2
		for (String v : new String[] {"v3", "v2"}) {
			String tra = "/MOTC/" + v + "/Rail/TRA";
			boolean v3 = v.equals("v3");
			s.add("ptx.transportdata.tw", tra + "/Station", new RailHandler("tra", v3, RailHandler.Kind.STATION));
			s.add("ptx.transportdata.tw", tra + "/StationFacility", new RailHandler("tra", v3, RailHandler.Kind.FACILITY));
			s.add("ptx.transportdata.tw", tra + (v3 ? "/DailyTrainTimetable" : "/DailyTimetable") + "/TrainDate/*",
					new RailHandler("tra", v3, RailHandler.Kind.TIMETABLE));
			s.add("ptx.transportdata.tw", tra + (v3 ? "/TrainLiveBoard" : "/LiveTrainDelay"), new RailHandler("tra", v3, RailHandler.Kind.LIVEBOARD));
			s.add("ptx.transportdata.tw", tra + "/ODFare/*/to/*", new RailHandler("tra", v3, RailHandler.Kind.FARE));
		}
		s.add("ptx.transportdata.tw", "/MOTC/v2/Rail/THSR/Station", new RailHandler("thsr", false, RailHandler.Kind.STATION));
		s.add("ptx.transportdata.tw", "/MOTC/v2/Rail/THSR/StationFacility", new RailHandler("thsr", false, RailHandler.Kind.FACILITY));
		s.add("ptx.transportdata.tw", "/MOTC/v2/Rail/THSR/DailyTimetable/TrainDate/*", new RailHandler("thsr", false, RailHandler.Kind.TIMETABLE));
		s.add("ptx.transportdata.tw", "/MOTC/v2/Rail/THSR/ODFare/*/to/*", new RailHandler("thsr", false, RailHandler.Kind.FARE));
		// TRA/THSR booking, booking-record and station facility pages (TrainMapActivity)
		RailPageHandler railPages = new RailPageHandler();
		s.add("tip.railway.gov.tw", "/tra-tip-web/tip/tip001/tip121/query", railPages);
		s.add("tip.railway.gov.tw", "/tra-tip-web/tip/tip001/tip115/query", railPages);
		s.add("tip.railway.gov.tw", "/tra-tip-web/tip/tip009/tip911/facility", railPages);
		s.add("irs.thsrc.com.tw", "/IMINT/", railPages);
		s.add("www.thsrc.com.tw", "/ArticleContent/facility", railPages);
	}
}
