package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

public class BusDataFetcher {
	public static final String	byteOrderMark		= "\uFEFF";

	static Pattern				egoRowPattern		= Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern				backRowPattern		= Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");

	static Pattern				fontPattern			= Pattern.compile("<font.*?>(.*?)<\\/font>");

	public boolean				stopped				= false;
	public boolean				cancelled			= false;
	public boolean				debug				= false;
	public String				lastError			= "";

	public HashMap				resultMap			= new HashMap();
	public Object				lock				= new Object();

	@SuppressWarnings("unchecked")
	public boolean updateRouteEstimates(String ids, String urlPrefix, HashMap resultMap, Object lock, boolean isBackground, ArrayList busLocationList) {
		boolean isSuccess = true;
		if (busLocationList != null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
		String[] split = ids.split("@");
		for (String rid : split) {
			try {
				String osiPrefix = rid.substring(0, 3);
				String real_rid = rid.substring(3);

				String host = this.lookupString("tch", "3");
				String tchurl = buildHttpUrl(host + "yy*ibusyy*RealRoutezz*aspxzz*RealRoute.ashx?Type=GetFreshData&Lang=Cht&BusType=0");
				int timeout = getTimeoutSetting("tch", "3");
				int retries = getRetrySetting("tch", "3");
				int mode = 1;
				if (!isBackground) {
					int foregroundTimeout = getForegroundTimeoutSetting("tch", "3");
					if (foregroundTimeout != 0) {
						timeout = foregroundTimeout;
					}
					mode = getModeSetting("tch", "3");
				}

				ArrayList stopInfoArr = ReadStopInfo.getStopInfoByRouteId(rid);
				int key = 99999;
				int ego = 0;
				ArrayList backDirs = new ArrayList();
				Iterator iter = stopInfoArr.iterator();
				while (iter.hasNext()) {
					StopInfo stopInfo = (StopInfo) iter.next();
					if (stopInfo.sequenceNo < key) {
						if (stopInfo.goBack.equals("1")) {
							key = stopInfo.sequenceNo;
						}
					}

					if (stopInfo.goBack.equals("0")) {
						if (!backDirs.contains("0")) {
							backDirs.add("0");
						}
					}

					if (stopInfo.goBack.equals("1")) {
						if (!backDirs.contains("1")) {
							backDirs.add("1");
						}
					}

					if (stopInfo.goBack.equals("0")) {
						ego++;
					}

					stopInfo.goBack.equals("1");

				}
				ArrayList sources = new ArrayList();
				Iterator iter2 = backDirs.iterator();
				while (iter2.hasNext()) {
					String dir = (String) iter2.next();

					String d = ApiHostSelector.getRequestPrefix() + real_rid;
					// Directions "0" and "1" are sent as 1 and 2, so direction "1" on route 123
					// gives the request prefix followed by "123_,2_,2".
					d += "_," + (Integer.parseInt(dir) + 1) + "_,2";
					String url = tchurl + "&Data=" + URLEncoder.encode(d);

					String halfURL = urlPrefix + dir;

					// A failed download aborts the whole call with false, skipping markDone for
					// this id and all remaining ids.
					String tableHTML = this.downloadPage(url, halfURL, "GET", timeout, retries, mode);
					if (tableHTML == null) {
						if (debug) {
							System.err.println("download fail: " + url);
						}
						return false;
					}

					sources.add(tableHTML);

				}

				boolean clearDatabase = false;
				HashSet savedID = new HashSet();

				HashMap cachedTimeMap = new HashMap();

				int index = 0;
				Iterator iter3 = backDirs.iterator();
				while (iter3.hasNext()) {
					String plusone = (String) iter3.next();

					if (debug) {
						System.out.println((String) sources.get(index));
					}

					// Sources were added in backDirs order, so index keeps each response paired
					// with its direction.
					String tableHTML = (String) sources.get(index);
					// A response must hold exactly one "_@", with estimates before it and bus
					// locations after it; anything else fails the call.
					String[] estSLat = tableHTML.split("_@");
					if (estSLat.length != 2) {
						return false;
					}

					String[] arsi = estSLat[0].split("_\\|");
					if (arsi == null) {
						return false;
					}

					index++;

					int number, plusSequenceNo;
					HashMap friendlyIdMap;
					if (busLocationList != null) {
						String[] locationStrings = estSLat[1].split("_\\|");
						for (int i = 0; i < locationStrings.length; i++) {
							String[] singleLocation = locationStrings[i].split("_,");
							if (singleLocation != null) {
								// Only entries with exactly five fields are kept, and field 3 is
								// latitude and field 2 longitude.
								if (singleLocation.length == 5) {
									String destinCode = singleLocation[0];
									double lat = Double.parseDouble(singleLocation[3]);
									double lng = Double.parseDouble(singleLocation[2]);
									String monitorCode = singleLocation[1];
									BusLocationInfo busLocationInfo = new BusLocationInfo(destinCode, lat, lng, Integer.parseInt(plusone), singleLocation[4], monitorCode);
									busLocationList.add(busLocationInfo);
								}
							}
						}

						// Location mode only collects buses and never touches the stored
						// estimates.
						continue;
					} else {
						friendlyIdMap = matchStopsByLocation(stopInfoArr, estSLat[1].split("_\\|"), plusone);
					}

					// The stored estimates for this route are cleared once, just before the first
					// insert, so the second direction adds to the first.
					if (clearDatabase == false) {
						EstimateTimeInfo.clear(rid);
						clearDatabase = true;
					}

					plusSequenceNo = 1;
					for (int i = 0; i < arsi.length; i++) {
						String t = arsi[i];
						String[] f = t.split("_,");
						String orgStopId = f[2];

						String savedBusId = osiPrefix + orgStopId + "_" + plusone;

						boolean match = false;
						try {
							if (!containsStopId(stopInfoArr, savedBusId)) {
								if (plusone.equals("1")) {
									// The back direction is numbered after all go stops, so with
									// ego 10 the third back entry looks up sequence 13.
									number = plusSequenceNo + ego;
								} else {
									number = plusSequenceNo;
								}

								String nh = findStopIdBySequence(stopInfoArr, plusone, number);
								if (nh != null) {
									savedBusId = nh;
									match = true;
								}
							}
						} catch (Exception e) {
						}

						String f0 = f[0];
						String f1 = "";
						int time = -1;
						// A literal "null" minute field gives -98 when the text field holds a
						// clock time and -1 otherwise; a non-numeric minute field also stays -1.
						if (f0.equals("null")) {
							f1 = f[1];
							if (!f1.equals("null") && !f1.isEmpty()) {
								if (f1.contains(":")) {
									time = -98;

								}
							}
						} else {
							try {
								time = Integer.parseInt(f0);
							} catch (Exception e) {
							}
						}

						if (time >= 0) {
							// Minutes become seconds, so 5 is stored as 300, while negative
							// markers stay unchanged.
							time = time * 60;
						}

						String friendlyId = (String) friendlyIdMap.get(savedBusId);
						if (friendlyId == null) {
							friendlyId = "";
						}

						if (match == false) {
							EstimateTimeInfo.insertSingaporeEstimateTime(rid, savedBusId, friendlyId, f1, f1, time, "");
							savedID.add(savedBusId);
						} else {
							// Empty fields are stored as "$"
							if (friendlyId.isEmpty()) {
								friendlyId = "$";
							}

							if (f1.isEmpty()) {
								f1 = "$";
							}

							String cachedTime = rid + "@" + savedBusId + "@" + friendlyId + "@" + f1 + "@" + time;
							cachedTimeMap.put(savedBusId, cachedTime);
						}

						plusSequenceNo++;

					}
				}

				// In location mode this returns after the first id, so later ids in the list are
				// neither fetched nor marked done.
				if (busLocationList != null) {
					return true;
				}

				// Stops matched by sequence number are inserted last, unless already saved by id
				try {
					Iterator iter4 = cachedTimeMap.keySet().iterator();
					while (iter4.hasNext()) {
						String key2 = (String) iter4.next();
						// A stop already saved under its own id is not written again from a
						// sequence match.
						if (savedID.contains(key2)) {
							continue;
						}
						String args[] = ((String) cachedTimeMap.get(key2)).split("@");
						for (int i = 0; i < args.length; i++) {
							if (args[i].equals("$")) {
								args[i] = "";
							}
						}

						int time = Integer.parseInt(args[4]);
						EstimateTimeInfo.insertSingaporeEstimateTime(args[0], args[1], args[2], args[3], args[3], time, "");
					}
				} catch (Exception e) {
				}

			} catch (Exception e) {
				isSuccess = false;
			}
			// This runs even when the route failed with an exception.
			markDone(rid);
		}
		return isSuccess;
	}

}
