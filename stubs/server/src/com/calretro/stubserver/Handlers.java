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
		// route frequency: the app builds the path from hidden parts, so it may sit under one prefix folder
		s.add(OwnServer.HOST, "/*getBusFrequency2*", new OwnServer.Frequency());
		s.add(OwnServer.HOST, "/*/*getBusFrequency2*", new OwnServer.Frequency());
		s.add(OwnServer.HOST, "/getStopSchedule", new OwnServer.StopSchedule());
		s.add(OwnServer.HOST, "/getGTFSStopSchedule", new OwnServer.NextTimes());
		s.add(OwnServer.HOST, "/getBusSchedule", new OwnServer.TripSchedule());
		s.add(OwnServer.HOST, "/getCarInfo", new OwnServer.CarInfo());
		s.add(OwnServer.HOST, "/getCarLog", new OwnServer.CarLog());
		s.add(OwnServer.HOST, "/getCarLogByStopId", new OwnServer.CarLogByStop());
		s.add(OwnServer.HOST, "/getCityBusFare", new OwnServer.Fare());
		s.add(OwnServer.HOST, "/getMRTFare", new OwnServer.Fare());
		s.add(OwnServer.HOST, "/getTRAVersion", new OwnServer.TraVersion());
		s.add(OwnServer.HOST, "/getPopularNearbyType", new OwnServer.PopularNearbyType());
		s.add(OwnServer.HOST, "/writeRouteLog", new OwnServer.RouteLog());
		s.add(OwnServer.HOST, "/feedback", new OwnServer.Feedback());
		s.add(OwnServer.HOST, "/getRouteMapUrl", new OwnServer.RouteMapUrl());
		s.add(OwnServer.HOST, "/routemap/*", new OwnServer.RouteMapImage());
		s.add(OwnServer.HOST, "/schedule/*", new OwnServer.SchedulePage());
		s.add(OwnServer.HOST, "/getRoutePath", new OwnServer.RoutePath());
		s.add(OwnServer.HOST, "/getLockerStore", new OwnServer.LockerStore());
		s.add(OwnServer.HOST, "/hint/*", new OwnServer.HintPicture());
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
