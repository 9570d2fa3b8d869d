package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.Config;
import com.google.transit.realtime.GtfsRealtime;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.zip.ZipInputStream;

/**
 * Downloads arrival times for what the screens queue: route ids (addRouteIdToQueue) and stop
 * location ids (addStopLocationIdToQueue). A background thread walks both queues every
 * Config.RefreshTime seconds and hands each id to downloadArrivalTimeKernel. An id counts as
 * downloaded once the kernel has run for it.
 */
public class DownloadEstimateTime {
	// "1": 車牌只顯示在幾分鐘內會到的站 (BusDataFetcher.saveStopEstimates)
	public static String AdjustPlateNum = "0";
	public static int downloadSourceType = 0;
	// 台北、新北的到站資料來源 (BusDataFetcher.routeTable 的 "tpe" 編號): 12 pda.5284 MQS, 13 同一頁含車牌
	public static int downloadSourceTypeTpe = 12;
	public static int downloadSourceTypeNtp = 12;

	// GTFS 城市 (CityCodes2): 時刻表加 GTFS-realtime, 由 BusScheduleParser 下載
	public static boolean isSupportedGFTSCity(String id) {
		return BusScheduleParser.isActiveCity(id);
	}

	// 時刻表由自己的伺服器提供的 GTFS 城市 (含暫停即時資料的)
	public static boolean isSupportedGFTSScheduleCity(String id) {
		return BusScheduleParser.isKnownCity(id);
	}

	// 芝加哥 CTA (公車與 ctaL 捷運)
	public static boolean isCTAGroupCity(String id) {
		return CityGroupCheck.inGroup(Arrays.asList("cta"), id);
	}

	// 渥太華 OC Transpo
	public static boolean isOCTGroupCity(String id) {
		return CityGroupCheck.inGroup(Arrays.asList("oct"), id);
	}

	public static boolean isLOSGroupCity(String id) {
		return CityGroupCheck.isLOSGroupCity(id);
	}

	private final LinkedHashSet<String> routeIdQueue = new LinkedHashSet<String>();
	private final LinkedHashSet<String> stopLocationIdQueue = new LinkedHashSet<String>();
	// 代碼 -> 上次下載完成的時間
	private final HashMap<String, Long> lastDownloadTime = new HashMap<String, Long>();
	private boolean bPaused = false;
	private Thread downloadThread;

	/**
	 * The id a stop is queued and marked downloaded under: "rom" is downloaded by stop location,
	 * every other city by route.
	 */
	public static String downloadQueueId(StopInfo stopInfo) {
		if (stopInfo.routeId.startsWith("rom"))
			return stopInfo.stopLocationId;
		return stopInfo.routeId;
	}

	public void addRouteIdToQueue(ArrayList<StopInfo> stopInfoList) {
		HashSet<String> ids = new HashSet<String>();
		HashSet<String> stopLocationIds = new HashSet<String>();
		for (StopInfo stopInfo : stopInfoList) {
			if (stopInfo.routeId.startsWith("rom"))
				stopLocationIds.add(downloadQueueId(stopInfo));
			else
				ids.add(downloadQueueId(stopInfo));
		}
		addToQueue(routeIdQueue, ids);
		addToQueue(stopLocationIdQueue, stopLocationIds);
	}

	public void addRouteIdToQueue(HashSet<String> ids) {
		addToQueue(routeIdQueue, ids);
	}

	public void addStopLocationIdToQueue(ArrayList<StopInfo> stopInfoList) {
		HashSet<String> ids = new HashSet<String>();
		for (StopInfo stopInfo : stopInfoList)
			ids.add(stopInfo.stopLocationId);
		addToQueue(stopLocationIdQueue, ids);
	}

	public synchronized void removeFromRouteIdDownloadQueue(StopInfo stopInfo) {
		if (stopInfo.routeId.startsWith("rom"))
			stopLocationIdQueue.remove(downloadQueueId(stopInfo));
		else
			routeIdQueue.remove(downloadQueueId(stopInfo));
	}

	public synchronized void clearDownloadQueue() {
		routeIdQueue.clear();
		stopLocationIdQueue.clear();
	}

	public synchronized void pauseDownload() {
		bPaused = true;
	}

	public synchronized void resumeDownload() {
		bPaused = false;
		notifyAll();
	}

	// 佇列中每個代碼都至少下載過一次
	public synchronized boolean isDownloadComplete() {
		return lastDownloadTime.keySet().containsAll(routeIdQueue) && lastDownloadTime.keySet().containsAll(stopLocationIdQueue);
	}

	public synchronized boolean isDownloadComplete(String queueId) {
		return lastDownloadTime.containsKey(queueId);
	}

	/**
	 * Downloads the arrival times of one route (stopLocationId "") or of one stop location
	 * (bStopLocation true) and fills them in for the screens: the fetcher of the route's city
	 * writes EstimateTimeInfo, which Util.refreshArrivalTime copies into the StopInfo rows.
	 */
	public void downloadArrivalTimeKernel(String routeId, String stopLocationId, boolean bStopLocation) {
		if (!bStopLocation) {
			downloadRoute(routeId, ReadStopInfo.getStopInfoByRouteId(routeId));
			return;
		}
		// 站位: 經過這個站位的各路線, 以站查詢的城市只查這些站牌
		LinkedHashMap<String, ArrayList<StopInfo>> stopsByRoute = new LinkedHashMap<String, ArrayList<StopInfo>>();
		for (String id : new ArrayList<String>(ReadBusInfoDB.allRouteIdList)) {
			for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(id)) {
				if (!stopLocationId.equals(stopInfo.stopLocationId))
					continue;
				if (!stopsByRoute.containsKey(id))
					stopsByRoute.put(id, new ArrayList<StopInfo>());
				stopsByRoute.get(id).add(stopInfo);
			}
		}
		for (String id : stopsByRoute.keySet())
			downloadRoute(id, stopsByRoute.get(id));
	}

	// 依路線代碼的城市 (前三碼) 交給該城市的下載程式, 城市的分法同 BusDataFetcher.testAllRoutes
	private void downloadRoute(String routeId, ArrayList<StopInfo> stops) {
		if (routeId == null || routeId.length() < 3)
			return;
		String city = routeId.substring(0, 3);
		HashMap resultMap = new HashMap();
		Object lock = new Object();
		if (city.equals("tpe") || city.equals("ntp")) {
			int source = city.equals("tpe") ? downloadSourceTypeTpe : downloadSourceTypeNtp;
			new BusDataFetcher().updateRouteEstimates(routeId, "", resultMap, lock, "" + source);
		} else if (city.equals("kee")) {
			new BusDataFetcher().fetchBusLocations(routeId, "", resultMap, lock, null);
		} else if (city.equals("kin")) {
			new BusDataFetcher().updateEstimatesFromJson(routeId, "", resultMap, lock, true);
		} else if (city.equals("tan")) {
			new BusDataFetcher().loadEstimatesAndLocations(routeId, "", resultMap, lock, 1, true, null);
		} else if (city.equals("tch") || city.equals("tao") || city.equals("ksn")) {
			new BusDataFetcher().loadEstimates(routeId, "", resultMap, lock, false, false, null);
		} else if (city.equals("dlr")) {
			// 淡海輕軌: 新北捷運的列車動態頁, 各站為 dlr<站碼>_<方向>
			new BusDataFetcher().loadMetroTimes(routeId, resultMap, lock, false);
		} else if (CityCodes.indexOf(city) != -1) {
			new BusDataFetcher().loadArrivalsForRoutes(routeId, "", resultMap, lock, false, null, new HashSet());
		} else if (city.equals("sin")) {
			// 新加坡以站查詢: routeId&站位(BusStopCode)&stopId
			BusDataDownloader downloader = new BusDataDownloader();
			for (StopInfo stopInfo : stops)
				downloader.downloadBusArrival(routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId, null, null);
		} else if (city.equals("edb")) {
			BusDataPreparer preparer = new BusDataPreparer();
			for (StopInfo stopInfo : stops)
				preparer.queryStopArrivals(routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId, null, null);
		} else if (isSupportedGFTSCity(routeId)) {
			startFeedDownload(city);
			new BusScheduleParser().refreshRoute(routeId, null, null, 2);
		} else if (hasTripUpdateFeed(city)) {
			downloadTripUpdates(routeId, city, stops);
		}
	}

	// 沒有專屬下載程式的城市: RealtimeFeedLoader.tripUpdateFeeds 有該城市的一列 (GTFS-realtime 班次更新)
	static boolean hasTripUpdateFeed(String city) {
		for (int i = 0; i < RealtimeFeedLoader.tripUpdateFeeds.length; i = i + 3) {
			if (RealtimeFeedLoader.tripUpdateFeeds[i].equals(city))
				return true;
		}
		return false;
	}

	/**
	 * The route's arrivals from its city's GTFS-realtime trip updates (route_id and stop_id: the
	 * route id and the stop location id without the city code). Each stop gets its soonest arrival
	 * and the vehicle of that trip as plate; a stop that no trip reaches soon has no bus (-1). An
	 * arrival an hour or more away is its clock time (-98). Where the stop rows show the platform as
	 * the realtime text, it holds the three soonest as HTML.
	 */
	private void downloadTripUpdates(String routeId, String city, ArrayList<StopInfo> stops) {
		startFeedDownload(city);
		// 車次 → 站_方向 → 分鐘數 (一小時以上為 HH:mm)
		HashMap arrivals = RealtimeFeedLoader.buildStopArrivals(routeId);
		HashMap<String, String> vehicles = new HashMap<String, String>();
		GtfsRealtime.FeedMessage feed = RealtimeFeedLoader.waitForTripUpdates(city, 1);
		for (int i = 0; feed != null && i < feed.getEntityCount(); i++) {
			GtfsRealtime.TripUpdate tripUpdate = feed.getEntity(i).getTripUpdate();
			String label = tripUpdate.getVehicle().getLabel();
			vehicles.put(tripUpdate.getTrip().getTripId(), label.isEmpty() ? tripUpdate.getVehicle().getId() : label);
		}
		for (StopInfo stopInfo : stops) {
			String key = stopInfo.stopLocationId.substring(3) + "_" + stopInfo.goBack;
			ArrayList<String> times = new ArrayList<String>();
			HashMap<String, String> tripIds = new HashMap<String, String>();
			for (Object tripId : arrivals.keySet()) {
				String time = (String) ((HashMap) arrivals.get(tripId)).get(key);
				if (time != null) {
					times.add(time);
					tripIds.put(time, (String) tripId);
				}
			}
			if (times.isEmpty()) {
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopInfo.stopId, null, null, null, -1, null);
				continue;
			}
			Collections.sort(times, new TimeStringComparator());
			StringBuilder html = new StringBuilder();
			for (int i = 0; i < times.size() && i < 3; i++) {
				String time = times.get(i);
				html.append(i == 0 ? "● " : "<br>● Next" + (i + 1) + ": ").append("<b><font color=\"#0000aa\">")
						.append(time).append(time.contains(":") ? "" : " min").append("</font></b>");
			}
			String first = times.get(0);
			String plate = vehicles.get(tripIds.get(first));
			String realtime = isRealtimeTextCity(routeId) ? html.toString() : null;
			if (first.contains(":"))
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopInfo.stopId, plate, first, null, -98, realtime);
			else
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopInfo.stopId, plate, realtime, null, Integer.parseInt(first) * 60, null);
		}
	}

	// 站牌列展開時以 platform 顯示即時到站的城市 (AdaptorBusStop 的 "Realtime"); 其他城市的 platform 是月台
	static boolean isRealtimeTextCity(String id) {
		return CityGroupCheck.isNYCGroupCity(id) || isCTAGroupCity(id) || isOCTGroupCity(id)
				|| CityGroupCheck.inGroup(Arrays.asList("bru", "wil", "ire", "bar", "lot"), id);
	}

	/**
	 * London: the coming arrivals at one stop from the stop-arrival file (a zip whose entry holds
	 * one arrival a line: stopId,lineName,destination,platform,seconds), soonest first; null when
	 * the file cannot be read. The screens read it only from Config.busArrivalZipFile, which
	 * nothing sets: London's arrivals come from its trip updates (downloadTripUpdates).
	 */
	public ArrayList<StopArrivalTime> downloadLondonStopArrivalTime(String stopId, String zipUrl) {
		try {
			ZipInputStream zis = new ZipInputStream(new URL(zipUrl).openStream());
			ArrayList<StopArrivalTime> result = new ArrayList<StopArrivalTime>();
			try {
				if (zis.getNextEntry() == null)
					return null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] f = line.split(",", -1);
					if (f.length < 5 || !f[0].equals(stopId))
						continue;
					StopArrivalTime arrival = new StopArrivalTime();
					arrival.lineName = f[1];
					arrival.destination = f[2];
					arrival.platform = f[3];
					arrival.arrivalTime = f[4];
					result.add(arrival);
				}
			} finally {
				zis.close();
			}
			Collections.sort(result, new Comparator<StopArrivalTime>() {
				public int compare(StopArrivalTime a, StopArrivalTime b) {
					return Integer.parseInt(a.arrivalTime) - Integer.parseInt(b.arrivalTime);
				}
			});
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	// GTFS-realtime: 一次只下載一個城市的即時資料; 換城市時停掉前一個, 依新城市的資料重設是否有班次/車輛資料
	private static RealtimeFeedLoader feedLoader;
	private static String feedCity;

	private static synchronized void startFeedDownload(String city) {
		if (city.equals(feedCity))
			return;
		if (feedLoader != null)
			feedLoader.stop();
		RealtimeFeedLoader.tripUpdateFeedsEnabled = true;
		RealtimeFeedLoader.vehiclePositionFeedsEnabled = true;
		feedLoader = new RealtimeFeedLoader();
		// 先下載一次, 之後讀到的不會是前一個城市的資料
		feedLoader.downloadTripUpdates(city);
		feedLoader.downloadVehiclePositions(city);
		feedLoader.startDownloading(city, Math.max(1, Config.RefreshTime));
		feedCity = city;
	}

	private synchronized void addToQueue(LinkedHashSet<String> queue, Collection<String> ids) {
		for (String id : ids) {
			if (id != null && !id.isEmpty())
				queue.add(id);
		}
		// 新加入的代碼馬上下載, 不等下一個週期
		notifyAll();
		if (downloadThread == null) {
			downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					downloadLoop();
				}
			}, "DownloadEstimateTime");
			downloadThread.setDaemon(true);
			downloadThread.start();
		}
	}

	/**
	 * Each pass downloads the queued ids that are due: never downloaded, or last downloaded
	 * Config.RefreshTime seconds ago or more. Between passes it sleeps until the next id is due
	 * or the queue changes.
	 */
	private void downloadLoop() {
		while (true) {
			ArrayList<String> routeIds = new ArrayList<String>();
			ArrayList<String> stopLocationIds = new ArrayList<String>();
			synchronized (this) {
				while (true) {
					long now = System.currentTimeMillis();
					long period = Math.max(1, Config.RefreshTime) * 1000L;
					long nextDue = Long.MAX_VALUE;
					if (!bPaused) {
						nextDue = collectDue(routeIdQueue, routeIds, now, period, nextDue);
						nextDue = collectDue(stopLocationIdQueue, stopLocationIds, now, period, nextDue);
					}
					if (!routeIds.isEmpty() || !stopLocationIds.isEmpty())
						break;
					try {
						if (nextDue == Long.MAX_VALUE)
							wait();
						else
							wait(Math.max(1, nextDue - now));
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			for (String id : routeIds) {
				download(routeIdQueue, id, false);
			}
			for (String id : stopLocationIds) {
				download(stopLocationIdQueue, id, true);
			}
		}
	}

	private long collectDue(LinkedHashSet<String> queue, ArrayList<String> due, long now, long period, long nextDue) {
		for (String id : queue) {
			Long last = lastDownloadTime.get(id);
			if (last == null || now - last >= period)
				due.add(id);
			else
				nextDue = Math.min(nextDue, last + period);
		}
		return nextDue;
	}

	private void download(LinkedHashSet<String> queue, String id, boolean bStopLocation) {
		synchronized (this) {
			// 已移出佇列或暫停時跳過
			if (bPaused || !queue.contains(id))
				return;
		}
		try {
			if (bStopLocation)
				downloadArrivalTimeKernel("", id, true);
			else
				downloadArrivalTimeKernel(id, "", false);
		} catch (Exception e) {
		}
		synchronized (this) {
			lastDownloadTime.put(id, System.currentTimeMillis());
		}
	}
}
