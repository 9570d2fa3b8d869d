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
		// highway and county bus predictions (ScheduleUpdater, BusDataFetcher "int1")
		s.add("www.taiwanbus.tw", "/app_api/SP_PredictionTime_V3.ashx", new TaiwanBusPredictionHandler());
		// Kaohsiung city bus timetable (BusScheduleUpdater.syncKsnRoutes)
		s.add("ibus.tbkc.gov.tw", "/bus/newAPI/TimeTable.ashx", new KaohsiungTimeTableHandler());
		// Penghu county bus timetable pages (BusScheduleUpdater.syncPenghu)
		s.add("www.penghu.gov.tw", "/phpto/home.jsp", new PenghuTimetableHandler());
		// PTX bus routes and timetables (BusScheduleUpdater's sync jobs)
		s.add("ptx.transportdata.tw", "/MOTC/v2/Bus/Route/City/*/", new PtxBusScheduleHandler());
		s.add("ptx.transportdata.tw", "/MOTC/v2/Bus/Route/InterCity/", new PtxBusScheduleHandler());
		s.add("ptx.transportdata.tw", "/MOTC/v2/Bus/Schedule/City/*/", new PtxBusScheduleHandler());
		s.add("ptx.transportdata.tw", "/MOTC/v2/Bus/Schedule/InterCity/", new PtxBusScheduleHandler());
		s.add("ptx.transportdata.tw", "/MOTC/v3/Bus/DailyTimeTable/City/*/", new PtxBusScheduleHandler());
		s.add("ptx.transportdata.tw", "/MOTC/v3/Bus/DailyTimeTable/InterCity/", new PtxBusScheduleHandler());
		// Taichung city bus timetables (BusScheduleUpdater.syncTaichungRoutes) and estimates (ScheduleUpdater)
		s.add("citybus.taichung.gov.tw", "/cms/api/route/*/schedule", new TaichungTimetableHandler());
		s.add("citybus.taichung.gov.tw", "/cms/api/route/*/timetable", new TaichungTimetableHandler());
		s.add("citybus.taichung.gov.tw", "/cms/api/route/*/estimate", new TaichungEstimateHandler());
		// Hsinchu Science Park shuttle route pages (HtmlScheduleParser)
		s.add("traffic.sipa.gov.tw", "/info/*", new SipaRouteHandler());
		// arrival times the DownloadEstimateTime kernel fetches: Taipei (BusDataFetcher "tpe12"), Singapore
		// (BusDataDownloader), Edinburgh (BusDataPreparer), Austin GTFS-realtime (RealtimeFeedLoader) and its
		// schedule from the app's own server (BusScheduleParser)
		s.add("pda.5284.gov.taipei", "/MQS/businfo2.jsp", new TaipeiEstimateHandler());
		s.add("datamall2.mytransport.sg", "/ltaodataservice/BusArrivalv2", new SingaporeArrivalHandler());
		s.add("ws.mybustracker.co.uk", "/", new EdinburghBusTimesHandler());
		s.add("data.texas.gov", "/download/rmk2-acnw/*", new GtfsRealtimeHandler("aus", "America/Chicago", true));
		s.add("data.texas.gov", "/download/eiei-9rpf/*", new GtfsRealtimeHandler("aus", "America/Chicago", false));
		s.add("busquery.calretro.com", "/zz*getBusScheduleGFTS", new GtfsScheduleHandler());
		// PTX metro base data (StopDataBuilder.exportLine)
		s.add("ptx.transportdata.tw", "/MOTC/v2/Rail/Metro/*/*", new MetroHandler());
		// New Taipei Metro timetable pages (StopDataBuilder.main)
		s.add("www.ntmetro.com.tw", "/content/", new NtmetroHandler());
		// Singapore MRT station names and train services (TrainDataPreparer)
		s.add("data.gov.sg", "/api/action/datastore_search", new SingaporeMrtHandler());
		s.add("www.mytransport.sg", "/content/mytransport/home/commuting/trainservices.html", new SingaporeMrtHandler());
		s.add("www.mytransport.sg", "/content/mytransport/home/commuting/trainservices/jcr:content/par3/*", new SingaporeMrtHandler());
	}
}
