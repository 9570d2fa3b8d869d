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
		// PTX metro base data (StopDataBuilder.exportLine)
		s.add("ptx.transportdata.tw", "/MOTC/v2/Rail/Metro/*/*", new MetroHandler());
		// New Taipei Metro timetable pages (StopDataBuilder.main)
		s.add("www.ntmetro.com.tw", "/content/", new NtmetroHandler());
		// Tainan stop lists with estimates (BusInfoFetcher.main)
		s.add("tourguide.tainan.gov.tw", "/NewTNBusAPI/API/GoAndBackWithTime.ashx", new TainanGoAndBackHandler());
		// fares (BusDataFetcher.main), Taoyuan's estimate times (its graphql) and intercity estimates (testAllRoutes)
		s.add("citybus.taichung.gov.tw", "/cms/graphql", new FareHandler());
		s.add("ebus.tycg.gov.tw", "/NewTaoyuan/NewAPI/API/Fare_V2.ashx", new FareHandler());
		s.add("ebus.tycg.gov.tw", "/ebus/graphql", new FareHandler());
		s.add("2384.tainan.gov.tw", "/NewTNBusAPI_V2/API/FareV1.ashx", new FareHandler());
		s.add("ibus.tbkc.gov.tw", "/bus/NewAPI/Fare.ashx", new FareHandler());
		s.add("www.taiwanbus.tw", "/eBUSPage/Query/ws/getRData.ashx", new IntercityHandler());
		// Singapore bus stops, routes, services, traffic cameras and the stops' Chinese names (BusDataDownloader)
		s.add("datamall2.mytransport.sg", "/ltaodataservice/BusStops", new SingaporeLtaHandler());
		s.add("datamall2.mytransport.sg", "/ltaodataservice/BusRoutes", new SingaporeLtaHandler());
		s.add("datamall2.mytransport.sg", "/ltaodataservice/BusServices", new SingaporeLtaHandler());
		s.add("datamall2.mytransport.sg", "/ltaodataservice/Traffic-Imagesv2", new SingaporeLtaHandler());
		// New York's GTFS-realtime feeds (RealtimeFeedLoader, BusScheduleParser)
		s.add("gtfsrt.prod.obanyc.com", "/tripUpdates", new GtfsRealtimeHandler("nyc", "America/New_York", true));
		s.add("gtfsrt.prod.obanyc.com", "/vehiclePositions", new GtfsRealtimeHandler("nyc", "America/New_York", false));
		// Taiwan's road cameras (TrafficExporter)
		s.add("traffic.transportdata.tw", "/MOTC/v1/Road/Traffic/CCTV/*", new TrafficCctvHandler());
		s.add("traffic.transportdata.tw", "/MOTC/v1/Road/Traffic/Live/CCTV/*", new TrafficCctvHandler());
		// Singapore MRT station names and train services (TrainDataPreparer)
		s.add("data.gov.sg", "/api/action/datastore_search", new DataGovSgHandler());
		s.add("www.mytransport.sg", "/content/mytransport/home/commuting/trainservices.html", new SingaporeMrtHandler());
		s.add("www.mytransport.sg", "/content/mytransport/home/commuting/trainservices/jcr:content/par3/*", new SingaporeMrtHandler());
	}
}
