/*
 * Runs one nearby-place query on its own thread and leaves the result in the shared NearbyAPI
 * object's nearbyQueryInfo field. The constructor captures the query parameters. run() first lets
 * an SPTOKEN page token override the type, then dispatches on type and city code to a
 * city-specific downloader or parser, returning after the first matching branch. Several types
 * read or write static caches on NearbyAPI, some time-limited and some guarded by
 * NearbyAPI.cacheLock, and cached lists are handed out as clones. Any other type falls through to
 * fetching and parsing the URL built by NearbyAPI.queryNearby.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.GetParkingLot;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.prepareData.ChicagoSpeedCameraData;
import com.calretro.busquery.prepareData.NycSpeedCameraData;
import com.calretro.busquery.prepareData.LuggageData;
import com.calretro.busquery.prepareData.LondonTrafficData;
import com.calretro.busquery.prepareData.BikeData;
import com.calretro.busquery.prepareData.WashingtonSpeedCameraData;
import com.calretro.busquery.prepareData.BusDataDownloader;
import com.calretro.busquery.prepareData.SydneyTrafficCameraData;
import com.calretro.busquery.prepareData.TorontoTrafficCameraData;
import com.calretro.busquery.prepareData.BusPositionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

class NearbyQueryThread extends Thread {
	String type;
	double latitude;
	double longitude;
	double radius;
	String pageToken;
	int maxCount;
	String userId;
	String payload;
	/**
	 * Output goes only into this object's nearbyQueryInfo field, so the result is available once
	 * run() has finished.
	 */
	final NearbyAPI api;

	public NearbyQueryThread(NearbyAPI api, String userId, double latitude, double longitude, String type, double radius, String pageToken, int maxCount, String payload) {
		this.api = api;
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.pageToken = pageToken;
		this.maxCount = maxCount;
		this.userId = userId;
		this.payload = payload;
	}
	
	@Override
	public void run() {
		// Reset before any branch, so a reader sees null when no branch assigns a result or an
		// IOException is thrown early.
		api.nearbyQueryInfo = null;
		try {
			// If pageToken contains a special flag, use it.
			if (pageToken!=null && pageToken.startsWith("SPTOKEN:")) {
				// A token such as SPTOKEN:bike:abc becomes type bike and pageToken abc; with no
				// colon after the prefix, both type and pageToken stay as given, prefix included.
				String specialFlag = pageToken.substring("SPTOKEN:".length());
				int i = specialFlag.indexOf(":");
				if (i>=0) {
					// Splits at the first colon only, so SPTOKEN:a:b:c gives type a and token b:c;
					// it is the field, not this local, that later checks read.
					String type = specialFlag.substring(0, i);
					String token = specialFlag.substring(i+1);
					this.type = type;
					pageToken = token;
				}
			}
			
			// ========== Traffic Camera: Singapore ==========
			if (type.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("sin")) {
				// Every camera branch needs type trafficcamera plus a matching city code; with a
				// null or unlisted cityCode none match and the query continues down to the generic
				// path.
				BusDataDownloader google = new BusDataDownloader();
				api.nearbyQueryInfo = google.getTrafficImages();
				return;
			}	
			
			// ========== Traffic Camera: Sydney ==========
			if (type.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("syd")) {
				SydneyTrafficCameraData syd = new SydneyTrafficCameraData();
				api.nearbyQueryInfo = syd.getCameras();
				return;
			}	
			
			// ========== Traffic Camera: Toronto ==========
			if (type.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("ttc")) {
				TorontoTrafficCameraData tor = new TorontoTrafficCameraData();
				api.nearbyQueryInfo = tor.getCameras();
				return;
			}
			
			// ========== Traffic Camera: London ==========
			if (type.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("lon")) {
				LondonTrafficData ltd = new LondonTrafficData();
				// London is the only camera source here that uses the coordinates and the page
				// token.
				api.nearbyQueryInfo = ltd.fetchCameras(latitude, longitude, payload, pageToken);
				return;
			}
			
			// ========== Traffic Camera: Taiwan ==========
			if (type.equals("trafficcamera") && api.cityCode != null && 
				(api.cityCode.equals("hkb") || api.cityCode.equals("tan") || api.cityCode.equals("tch") || api.cityCode.equals("tpe") || api.cityCode.equals("ntp") || api.cityCode.equals("ksn"))) {
				GetTpeNtpTrafficImageData tpeData = new GetTpeNtpTrafficImageData();
				api.nearbyQueryInfo = tpeData.parseTrafficImage(payload);
				return;
			}
			
			// highwaycamera ignores the city code and always parses the payload.
			if (type.equals("highwaycamera")) {
				GetTpeNtpTrafficImageData tpeData = new GetTpeNtpTrafficImageData();
				api.nearbyQueryInfo = tpeData.parseHighwayImage(payload);
				return;
			}
			
			// The URL is built before the remaining type checks; the luggage branch and the final
			// generic fetch are the ones that consume it.
			String urlStr = api.queryNearby(userId, latitude, longitude, type, radius, pageToken, maxCount);
			if (api.DEBUG) {
				System.out.println(urlStr);  
				System.out.println("");
			}

			//////////////////////////////////////////////////////////////////////
			//Speed Camera
			if (type.equalsIgnoreCase("speedcamera")) {
				// speedCameraCache is static, shared by all threads and never expired here, so
				// once filled every later speed-camera query gets a clone of it whatever the city.
				if (NearbyAPI.speedCameraCache == null) {
					// ========== Speed Camera: Singapore ==========
					if (api.cityCode != null && api.cityCode.equals("sin")) {
						// A null payload returns with nearbyQueryInfo still null and the cache
						// unfilled.
						if (payload ==null)
							return;
						BusDataDownloader g = new BusDataDownloader();
						api.nearbyQueryInfo = g.downloadSpeedCameras(payload);
						// Re-checks the cache because another thread may have filled it during the
						// download; storing a clone means adding or removing items in the returned
						// list does not alter the cache.
						if (NearbyAPI.speedCameraCache==null  && api.nearbyQueryInfo != null)
							NearbyAPI.speedCameraCache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
						return;
					}
					
					// ========== Speed Camera: Chicago ==========
					if (api.cityCode != null && api.cityCode.equals("cta")) {
						if (payload ==null)
							return;
						ChicagoSpeedCameraData c = new ChicagoSpeedCameraData();
						api.nearbyQueryInfo = c.parseSpeedCameras(payload);
						if (NearbyAPI.speedCameraCache==null  && api.nearbyQueryInfo != null)
							NearbyAPI.speedCameraCache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
						return;
					}
					
					// ========== Speed Camera: London ==========
					if (api.cityCode != null && api.cityCode.equals("lon")) {
						if (payload ==null)
							return;
						LondonTrafficData ltd = new LondonTrafficData();
						api.nearbyQueryInfo = ltd.parseSpeedCameras(payload);
						if (NearbyAPI.speedCameraCache==null  && api.nearbyQueryInfo != null)
							NearbyAPI.speedCameraCache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
						return;
					}
					
					// ========== Speed Camera: NYC ==========
					if (api.cityCode != null && api.cityCode.equals("nyc")) {
						if (payload ==null)
							return;
						NycSpeedCameraData n = new NycSpeedCameraData();
						api.nearbyQueryInfo = n.parseSpeedCameras(payload);
						if (NearbyAPI.speedCameraCache==null  && api.nearbyQueryInfo != null)
							NearbyAPI.speedCameraCache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
						return;
					}
					
					// ========== Speed Camera: Washington ==========
					if (api.cityCode != null && api.cityCode.equals("wdc")) {
						if (payload ==null)
							return;
						WashingtonSpeedCameraData wa = new WashingtonSpeedCameraData();
						api.nearbyQueryInfo = wa.parseSpeedCameras(payload);
						if (NearbyAPI.speedCameraCache==null  && api.nearbyQueryInfo != null)
							NearbyAPI.speedCameraCache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
						return;
					}
					
					// ========== Speed Camera: other cities ==========
					api.nearbyQueryInfo = api.getSpeedCameras(payload);
				} else  
					api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList)NearbyAPI.speedCameraCache.clone());
				return;
			}
			
			//////////////////////////////////////////////////////////////////////
			//Toilet
			if (type.equalsIgnoreCase("toilet")) {
				// The toilet cache is only read here; when it is null the lookup goes to
				// getToilets with the payload.
				if (NearbyAPI.toiletCache == null)
					api.nearbyQueryInfo = api.getToilets(payload);
				else  
					api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList)NearbyAPI.toiletCache.clone());
				return;
			}
			
			//////////////////////////////////////////////////////////////////////
			//Taxi Stand
			if (type.equalsIgnoreCase("TAXISTAND")) {
				// Only Singapore downloads taxi stands, so any other city with an empty cache
				// returns with a null result.
				if (NearbyAPI.taxiStandCache  == null) {
					if ("sin".equals(api.cityCode)) {
						BusDataDownloader dp3 = new BusDataDownloader();
						api.nearbyQueryInfo = dp3.getTaxiStands();
						if (api.nearbyQueryInfo != null)
							NearbyAPI.taxiStandCache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
					}
				} else  
						api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList)NearbyAPI.taxiStandCache.clone());
				return;
			}
			
			//////////////////////////////////////////////////////////////////////
			//Parking Lot
			if (type.equalsIgnoreCase("parkinglot")) {
				// Parking lots are always downloaded anew; the static cache is only written,
				// replaced by a clone of the fresh list, and an unsupported city or a null result
				// leaves the cache unchanged.
				ArrayList<NearbyInfo> cache = null;
				if (api.cityCode != null && api.cityCode.equals("sin")) {
					BusDataDownloader p = new BusDataDownloader();
					api.nearbyQueryInfo = p.getCarParks();
					if (api.nearbyQueryInfo == null  )
						return;
					cache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
				}
				else if (api.cityCode != null && api.cityCode.equals("tpe")) {
					GetParkingLot g = new GetParkingLot();
					api.nearbyQueryInfo = g.parseParkingLotTpe(payload);
					if (api.nearbyQueryInfo == null  )
						return;
					cache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
				}
				else if (api.cityCode != null && api.cityCode.equals("tao")) {
					GetParkingLot g = new GetParkingLot();
					api.nearbyQueryInfo = g.parseTaoParkingLot();
					if (api.nearbyQueryInfo == null  )
						return;
					cache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
				}
				else if (api.cityCode != null && api.cityCode.equals("ksn")) {
					GetParkingLot g = new GetParkingLot();
					api.nearbyQueryInfo = g.parseKsnParkingLot();
					if (api.nearbyQueryInfo == null  )
						return;
					cache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
				}
				else
					return;
				NearbyAPI.parkingLotCache = cache;

				return;
			}
			
			//////////////////////////////////////////////////////////////////////
			//Bike
			if (type.equalsIgnoreCase("bike")) {
				// The bike cache stays fresh for 60,000 ms: saved 45 s ago it is reused, saved 61
				// s ago it is refetched.
				boolean bCache = (NearbyAPI.bikeCacheTime!=null && (new Date()).getTime()-NearbyAPI.bikeCacheTime.getTime()<1*60*1000);
				// Singapore always refetches and replaces the payload with bicycle parking near
				// the point; radius is divided by 1000, so 500 becomes 0.5.
				if (NearbyAPI.bikeCache ==null || !bCache || "sin".equals(api.cityCode)) {
					if ("sin".equals(api.cityCode)) {
						payload = BusDataDownloader.downloadBicycleParking(latitude, longitude, radius/1000);
					}
					BikeData bd = new BikeData();
					// The realtime flag is true only outside Singapore and only when
					// NearbyAPI.bGetRealtimeMOTCBike is set.
					api.nearbyQueryInfo = bd.downloadBikes(payload, ("sin".equals(api.cityCode) || !NearbyAPI.bGetRealtimeMOTCBike)?false:true);
					if (api.nearbyQueryInfo != null) {
						NearbyAPI.bikeCache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
						NearbyAPI.bikeCacheTime = new Date();
					}
				} else  
					api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList)NearbyAPI.bikeCache.clone());
				
				return;
			}
			
			//////////////////////////////////////////////////////////////////////
			//Get Mask Store
			if (type.equalsIgnoreCase("MASK")) {
				// The mask cache stays fresh for 40 s; on a miss this branch calls getRealtimeMask
				// and does not assign nearbyQueryInfo itself.
				boolean bCache = (NearbyAPI.maskCacheTime!=null && (new Date()).getTime()-NearbyAPI.maskCacheTime.getTime() < 40000 );
				if (NearbyAPI.maskCache == null || !bCache) {
					api.getRealtimeMask(payload);
				} else {
					// Cloning under cacheLock keeps the copy from overlapping other code holding
					// the same lock, such as the bus-position update below.
					synchronized(NearbyAPI.cacheLock) {
						api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList)NearbyAPI.maskCache.clone());
					}
				}
				return;
			}
			
			//////////////////////////////////////////////////////////////////////
			//Get BusPosition
			if (type.equals("BusPosition")) {
				ArrayList<String> nearestCities;
				// An NYC query asks only for nyc; any other city uses the list getNearestCity
				// returns for the point.
				if (api.cityCode != null && api.cityCode.equals("nyc")) {
					nearestCities = new ArrayList<String>();
					nearestCities.add("nyc");
				}
				else
					nearestCities = api.getNearestCity(latitude, longitude, 3);
				
				// Fresh while younger than busLocationUpdateInterval seconds; an interval of 30
				// gives a 30,000 ms window.
				boolean bCache = (NearbyAPI.busPositionCacheTime!=null && (new Date()).getTime()-NearbyAPI.busPositionCacheTime.getTime() < NearbyAPI.busLocationUpdateInterval*1000);
				
				// Payload "0" forces cache use whenever a cache exists; with no cache it still
				// fetches.
				if (payload!=null && payload.equals("0"))
					bCache=true;
				
				if (NearbyAPI.busPositionCache == null || !bCache) {
					BusPositionData p = new BusPositionData();
					// Static data is used when payload is null or "1"; any other value, including
					// "0" on an empty cache, requests non-static data.
					boolean useStaticData = true;
					if (payload !=null && !payload.equals("1"))
						useStaticData = false;
					NearbyQueryInfo nearbyQueryInfo = p.fetchBusPositions(nearestCities, useStaticData);
					if (nearbyQueryInfo != null) {
						// The cache list, its timestamp and the result are set together under
						// cacheLock; a null fetch leaves the result null and the old cache in
						// place.
						synchronized(NearbyAPI.cacheLock) {
							NearbyAPI.busPositionCache = (ArrayList)nearbyQueryInfo.nearbyInfoList.clone();
							NearbyAPI.busPositionCacheTime = new Date();
							api.nearbyQueryInfo = nearbyQueryInfo;
						}
					}
				} else {
					synchronized(NearbyAPI.cacheLock) {
						api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList)NearbyAPI.busPositionCache.clone());
					}
				}
				
				return;
			}
			
			//********************************************************************
			// Luggage data
			//********************************************************************
			if (type.equalsIgnoreCase("luggage")) {
				ArrayList previousCache = NearbyAPI.luggageCache;
				LuggageData l = new LuggageData();
				// The luggage query is derived from the generic URL and userId; a non-null result
				// refreshes the luggage cache and its timestamp, and this branch never serves from
				// that cache.
				String query = l.buildQuery(urlStr, userId);
				api.nearbyQueryInfo = l.parseLuggage(userId, query);
				if (api.nearbyQueryInfo != null) {
					NearbyAPI.luggageCache = (ArrayList)api.nearbyQueryInfo.nearbyInfoList.clone();
					NearbyAPI.luggageCacheTime = new Date();
				}
				return;
			}
			
			// When the API is disabled, an empty list is returned instead of making a network
			// call, so the result is non-null but empty.
			if (NearbyAPI.apiEnableFlag) {
				String jsonStr = api.fetchRealtimeData(urlStr);
				api.nearbyQueryInfo = api.parseNearbyResponse(jsonStr);
			} else
				api.nearbyQueryInfo = new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
			
		} catch (IOException e) {
			// Only IOException is caught; the result keeps whatever a branch assigned before the
			// throw, or null if none did.
			e.printStackTrace();
		}
	}
}
