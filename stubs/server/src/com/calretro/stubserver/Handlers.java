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
		// arrival times the DownloadEstimateTime kernel fetches: Taipei (BusDataFetcher "tpe12"), Singapore
		// (BusDataDownloader), Edinburgh (BusDataPreparer), Austin GTFS-realtime (RealtimeFeedLoader) and its
		// schedule from the app's own server (BusScheduleParser)
		s.add("pda.5284.gov.taipei", "/MQS/businfo2.jsp", new TaipeiEstimateHandler());
		s.add("datamall2.mytransport.sg", "/ltaodataservice/BusArrivalv2", new SingaporeArrivalHandler());
		s.add("ws.mybustracker.co.uk", "/", new EdinburghBusTimesHandler());
		s.add("data.texas.gov", "/download/rmk2-acnw/*", new GtfsRealtimeHandler("aus", "America/Chicago", true));
		s.add("data.texas.gov", "/download/eiei-9rpf/*", new GtfsRealtimeHandler("aus", "America/Chicago", false));
		s.add("busquery.calretro.com", "/zz*getBusScheduleGFTS", new GtfsScheduleHandler());
	}
}
