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
		s.add(OwnServer.HOST, "/getCityDB", new OwnServer.CityDBList());
		s.add(OwnServer.HOST, "/citydb/*", new OwnServer.CityDBZip());
		s.add(OwnServer.HOST, "/getRoutePath", new OwnServer.RoutePath());
		s.add(OwnServer.HOST, "/getLockerStore", new OwnServer.LockerStore());
		s.add(OwnServer.HOST, "/hint/*", new OwnServer.HintPicture());
		s.add(OwnServer.HOST, "/getStatementJSON", new OwnServer.Statement());
		s.add(OwnServer.HOST, "/getTaoyuanSchedule", new TaoyuanScheduleHandler());
		// Taichung city bus real-time estimates (BusInfoFetcher / BusDataFetcher "tch1")
		s.add("117.56.10.196", "/cms/api/route/*/estimate", new TaichungEstimateHandler());
		// highway and county bus predictions (ScheduleUpdater, BusDataFetcher "int1")
		s.add("www.taiwanbus.tw", "/app_api/SP_PredictionTime_V3.ashx", new TaiwanBusPredictionHandler());
		// Kaohsiung city bus timetable (BusScheduleUpdater.syncKsnRoutes)
		s.add("ibus.tbkc.gov.tw", "/bus/newAPI/TimeTable.ashx", new KaohsiungTimeTableHandler());
		// Penghu county bus timetable pages (BusScheduleUpdater.syncPenghu)
		s.add("www.penghu.gov.tw", "/phpto/home.jsp", new PenghuTimetableHandler());
		// Keelung city bus route pages (BusScheduleUpdater.syncKeelung)
		s.add("ebus.klcba.gov.tw", "/klebus/dmap/tw/map", new KeelungRouteHandler());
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
		// Google Directions (QueryDirection: walking paths and transit route plans)
		s.add("maps.googleapis.com", "/maps/api/directions/json", new GoogleDirectionsHandler());
		// PTX metro base data (StopDataBuilder.exportLine)
		s.add("ptx.transportdata.tw", "/MOTC/v2/Rail/Metro/*/*", new MetroHandler());
		// New Taipei Metro timetable pages (StopDataBuilder.main)
		s.add("www.ntmetro.com.tw", "/content/", new NtmetroHandler());
		// New Taipei Metro train monitor (Danhai LRT arrivals, BusDataFetcher.loadMetroTimes)
		s.add("trainsmonitor.ntmetro.com.tw", "/", new NtmetroMonitorHandler());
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
		s.add("datamall2.mytransport.sg", "/ltaodataservice/TaxiStands", new SingaporeLtaHandler());
		// New York's GTFS-realtime feeds (RealtimeFeedLoader, BusScheduleParser)
		s.add("gtfsrt.prod.obanyc.com", "/tripUpdates", new GtfsRealtimeHandler("nyc", "America/New_York", true));
		s.add("gtfsrt.prod.obanyc.com", "/vehiclePositions", new GtfsRealtimeHandler("nyc", "America/New_York", false));
		// the trip updates of the cities without their own fetcher (DownloadEstimateTime's kernel through RealtimeFeedLoader):
		// stubs/data/{city}; dub also holds Ireland's (ire) route, lon London Underground's (lot)
		s.add("api.wmata.com", "/gtfs/bus-gtfsrt-tripupdates.pb", new GtfsRealtimeHandler("wdc", "America/New_York", true));
		s.add("api.wmata.com", "/gtfs/rail-gtfsrt-tripupdates.pb", new GtfsRealtimeHandler("wdt", "America/New_York", true));
		s.add("www.ctabustracker.com", "/bustime/api/v3/gtfsrt/tripupdates", new GtfsRealtimeHandler("cta", "America/Chicago", true));
		s.add("api.transport.nsw.gov.au", "/v1/gtfs/realtime/buses", new GtfsRealtimeHandler("syd", "Australia/Sydney", true));
		s.add("nextrip-public-api.azure-api.net", "/octranspo/gtfs-rt-tp/beta/v1/TripUpdates", new GtfsRealtimeHandler("oct", "America/Toronto", true));
		s.add("api.nationaltransport.ie", "/gtfsr/v2/TripUpdates", new GtfsRealtimeHandler("dub", "Europe/Dublin", true));
		s.add("api.tisseo.fr", "/opendata/gtfsrt/GtfsRt.pb", new GtfsRealtimeHandler("tou", "Europe/Paris", true));
		s.add("api.tmb.cat", "/v1/transit/gtfs-rt/trip-updates", new GtfsRealtimeHandler("bar", "Europe/Madrid", true));
		s.add("stibmivb.opendatasoft.com", "/api/gtfs-rt/trip-updates", new GtfsRealtimeHandler("bru", "Europe/Brussels", true));
		s.add("api.tfl.gov.uk", "/gtfs-rt/trip-updates", new GtfsRealtimeHandler("lon", "Europe/London", true));
		s.add("api.opendata.metlink.org.nz", "/v1/gtfs-rt/tripupdates", new GtfsRealtimeHandler("wil", "Pacific/Auckland", true));
		s.add("rt.data.gov.hk", "/v1/transport/gtfs-rt/tripupdates", new GtfsRealtimeHandler("hkb", "Asia/Hong_Kong", true));
		// Taiwan's road cameras (TrafficExporter)
		s.add("traffic.transportdata.tw", "/MOTC/v1/Road/Traffic/CCTV/*", new TrafficCctvHandler());
		s.add("traffic.transportdata.tw", "/MOTC/v1/Road/Traffic/Live/CCTV/*", new TrafficCctvHandler());
		// Singapore MRT station names and train services (TrainDataPreparer)
		s.add("data.gov.sg", "/api/action/datastore_search", new DataGovSgHandler());
		s.add("www.mytransport.sg", "/content/mytransport/home/commuting/trainservices.html", new SingaporeMrtHandler());
		s.add("www.mytransport.sg", "/content/mytransport/home/commuting/trainservices/jcr:content/par3/*", new SingaporeMrtHandler());
		// nearby places (NearbyAPI): Google Places nearby/text search, details, photos and Street View images
		String place = "/maps/api/place/";
		s.add("maps.googleapis.com", place + "nearbysearch/json", new NearbyPlacesHandler(NearbyPlacesHandler.Kind.NEARBY));
		s.add("maps.googleapis.com", place + "textsearch/json", new NearbyPlacesHandler(NearbyPlacesHandler.Kind.TEXT));
		s.add("maps.googleapis.com", place + "details/json", new NearbyPlacesHandler(NearbyPlacesHandler.Kind.DETAILS));
		s.add("maps.googleapis.com", place + "photo", new PlainImageHandler());
		s.add("maps.googleapis.com", "/maps/api/streetview", new PlainImageHandler());
		// the nearby data classes' feeds (BikeData, GetParkingLot, BusPositionData, NearbyAPI.getRealtimeMask, LuggageData,
		// SydneyTrafficCameraData, TorontoTrafficCameraData, ChicagoSpeedCameraData) and the camera snapshots the raw files name
		s.add("ptx.transportdata.tw", "/MOTC/v2/Bike/Availability/*", new NearbyFeedHandler(NearbyFeedHandler.Kind.BIKE));
		s.add("ptx.transportdata.tw", "/MOTC/v1/Parking/OffStreet/CarPark/City/*", new NearbyFeedHandler(NearbyFeedHandler.Kind.CARPARK));
		s.add("ptx.transportdata.tw", "/MOTC/v1/Parking/OffStreet/ParkingAvailability/City/*", new NearbyFeedHandler(NearbyFeedHandler.Kind.PARKING));
		s.add("ptx.transportdata.tw", "/MOTC/v2/Bus/RealTimeByFrequency/City/*", new NearbyFeedHandler(NearbyFeedHandler.Kind.BUS));
		s.add("raw.githubusercontent.com", "/kiang/pharmacies/master/json/points.json", new NearbyFeedHandler(NearbyFeedHandler.Kind.MASK));
		s.add("busquery.calretro.com", "/getLuggageStore", new NearbyFeedHandler(NearbyFeedHandler.Kind.LUGGAGE));
		s.add("api.transport.nsw.gov.au", "/v1/live/cameras", new NearbyFeedHandler(NearbyFeedHandler.Kind.SYDNEY));
		s.add("opendata.toronto.ca", "/transportation/tmc/rescucameraimages/Data/tmcearthcameras.json", new NearbyFeedHandler(NearbyFeedHandler.Kind.TORONTO));
		s.add("data.cityofchicago.org", "/resource/4i42-qv3h.json", new NearbyFeedHandler(NearbyFeedHandler.Kind.CHICAGO));
		s.add("cctv.bote.gov.taipei", "/mjpeg/*", new PlainImageHandler());
		s.add("cctvn.freeway.gov.tw", "/abs2mjpg/bmjpg", new PlainImageHandler());
		s.add("tdcctv.data.one.gov.hk", "/*", new PlainImageHandler());
		s.add("s3-eu-west-1.amazonaws.com", "/jamcams.tfl.gov.uk/*", new PlainImageHandler());
		s.add("webcams.transport.nsw.gov.au", "/livetraffic-webcams/cameras/*", new PlainImageHandler());
		s.add("opendata.toronto.ca", "/transportation/tmc/rescucameraimages/CameraImages/*", new PlainImageHandler());
	}
}
