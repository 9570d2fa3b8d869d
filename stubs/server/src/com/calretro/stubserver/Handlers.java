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
