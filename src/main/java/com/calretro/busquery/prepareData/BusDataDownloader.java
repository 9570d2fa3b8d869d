package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataDownloader {
	public static final String byteOrderMark = "\uFEFF";
	static Pattern egoRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	
	
	public boolean stopped = false;

	public ArrayList downloadBusLocations(String route_id, ArrayList buses)
	{
		try
		{
			// The first three characters of a route ID are a region prefix, so only the rest goes
			// into the request.
			String sendUrl = this.lookupString("ksn", "1") + "yy*busyy*NewAPIyy*RealRoute.ashx?type=GetBusInfo&Data=" + route_id.substring(3) + "&Lang=Cht";
			sendUrl = this.buildHttpsUrl(sendUrl);
			String result = this.downloadPage(sendUrl, "", "GET", this.getConnectTimeout("ksn", "1"), this.getReadTimeout("ksn", "1"), 1);
	
			JSONArray ar = new JSONArray(result);
			for(int j=0; j<ar.length(); j++)
			{
				JSONObject obj = ar.getJSONObject(j);
				try
				{
					String bid = obj.getString("BusID");
					String lo = obj.getString("Latitude");
					String la = obj.getString("Longitude");
					String az = obj.getString("Azimuth");
					String _goBack = obj.getString("GoBack");
					// The server's GoBack is 1-based; subtracting one gives the "0"/"1" direction
					// used by stop data.
					int gb = Integer.parseInt(_goBack) - 1;
					
					BusLocationInfo info = new BusLocationInfo(bid, Double.parseDouble(lo), Double.parseDouble(la), gb, "", az);
					buses.add(info);
				}
				catch(Exception e)
				{
				}
			}
			// Entries that fail to parse are skipped; the whole call returns null only if the
			// download or the array parse fails.
			return buses;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	/**
	 * Returns null when the download fails, an empty map when the reply cannot be parsed,
	 * otherwise one list of six fares keyed by toStop.
	 */
	public HashMap buildFareTable(String routeId, String fromStop, String toStop, String lang)
	{
		HashMap result = new HashMap();
		try
		{
			String route = routeId.substring(3);
			String client_fareUrl = this.buildHttpUrl(this.lookupString("tao", "5") + "yy*NewTaoyuanyy*NewAPIyy*APIyy*Fare_V2.ashx");
			// Stop keys look like "<prefix><id>_..."; the part before the first underscore loses
			// its three-character prefix.
			String fromStopId = fromStop.split("_")[0].substring(3);
			String toStopId = toStop.split("_")[0].substring(3);
			String fareUrl = client_fareUrl + "?RouteId="+route+"&FromStopId="+fromStopId+"&ToStopId="+toStopId;
			String downloadResult = this.downloadPage(fareUrl, "f.base", "GET", this.getConnectTimeout("tao", "5"), this.getReadTimeout("tao", "5"), 3);
			if(downloadResult==null){
				if(this.debug){System.err.println("download fail: " + client_fareUrl);}
				return null;
			}
			JSONObject obj = new JSONObject(downloadResult);
			int full = obj.getInt("full");//全票
			int e_full = obj.getInt("e-full");
			int reduced = obj.getInt("reduced");//半票
			int e_reduced = obj.getInt("e-reduced");
			int senior = obj.getInt("senior");//敬老票
			int e_senior = obj.getInt("e-senior");
			ArrayList fares = new ArrayList();
			if(lang.toLowerCase().contains("en")){
				fares.add("000Cash Full" + "_" + full + "_0_@");
				fares.add("000Cash Reduced" + "_" + reduced + "_0_@");
				fares.add("000Cash Senior" + "_" + senior + "_0_@");
				fares.add("000Card Full" + "_" + e_full + "_0_@");
				fares.add("000Card Reduced" + "_" + e_reduced + "_0_@");
				fares.add("000Card Senior" + "_" + e_senior + "_0_@");
			}
			else{
				fares.add("000投現全票" + "_" + full + "_0_@");
				fares.add("000投現半票" + "_" + reduced + "_0_@");
				fares.add("000投現敬老票" + "_" + senior + "_0_@");
				fares.add("000刷電子票證全票" + "_" + e_full + "_0_@");
				fares.add("000刷電子票證半票" + "_" + e_reduced + "_0_@");
				fares.add("000刷電子票證敬老票" + "_" + e_senior + "_0_@");
			}
			result.put(toStop, fares);
		}
		catch(Exception e){}
		return result;
	}
	/**
	 * Each point is "name,lng,lat,x"; it is mapped to the nearest stop in the given direction.
	 */
	public HashMap matchStopsToPoints(ArrayList stopInfos, String points[], String goback)
	{
		HashMap result = new HashMap();//stopid -> point name
		try
		{
			for(int i=0; i<points.length; i++)
			{
				if(points[i].isEmpty()){continue;}
				String part[] = points[i].split(",");
				if(part==null || part.length!=4){continue;}
				String name = part[0];
				double lat = Double.parseDouble(part[2]);
				double lng = Double.parseDouble(part[1]);
					
				String matchStopId = null;
				Iterator caIt = stopInfos.iterator();
				// The large start value lets the first stop in the direction always become the
				// match.
				double matchDistance = 999999999999L;
				while(caIt.hasNext())
				{
					StopInfo s = (StopInfo) caIt.next();
					if(!s.goBack.equals(goback)){continue;}
					Double distance = GPSDistance.GetDistance(lat, lng, s.lat(), s.log());
					if(distance < matchDistance)
					{
						matchStopId = s.stopId;
						matchDistance = distance;
					}
				}
				// If two points share a nearest stop, the later point's name replaces the earlier
				// one.
				if(matchStopId!=null){result.put(matchStopId, name);}
			}
			
		}
		catch(Exception e){}
		return result;
	}
	
	public boolean debug = false;
	public String lastError = "";
	public HashMap resultMap = new HashMap();
	public Object lock = new Object();
	public boolean cancelled = false;
	/**
	 * Route IDs are joined by "@". Each route is marked done whether it succeeds or throws.
	 */
	public boolean updateEstimatesFromHtml(String routeIds, String referer, HashMap resultMap, Object lock)
	{
		this.resultMap = resultMap;
		this.lock = lock;
		String routeList[] = routeIds.split("@");
		boolean allok = true;
		for(String routeid : routeList)
		{
			try
			{
				String no = routeid.substring(3);
				String baseUrl = this.buildHttpUrl(this.lookupString("tch", "4") + "zz*iTravelzz*PDAyy*aspxyy*businfomationyy*roadname_roadline.aspx?ChoiceRoute=0&line=" + no + "&lang=CHT&route=" + no);
				int timeout = this.getConnectTimeout("tch", "4");
				ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeid);
				// This ends as the lowest sequenceNo among direction "1" stops. Return-trip rows
				// are numbered from 1, so they are shifted by it.
				int goBack1Offset = 99999;
				ArrayList goBacks = new ArrayList();
				{
					Iterator caIt = stopInfos.iterator();
					while(caIt.hasNext())
					{
						StopInfo stopInfo = (StopInfo) caIt.next();
						// Directions are listed in the order they first appear, and pages are
						// stored in that same order; the parse loop relies on this.
						if(stopInfo.sequenceNo<goBack1Offset && stopInfo.goBack.equals("1")){goBack1Offset = stopInfo.sequenceNo;}
						if(stopInfo.goBack.equals("0") && !goBacks.contains("0")){goBacks.add("0");}
						if(stopInfo.goBack.equals("1") && !goBacks.contains("1")){goBacks.add("1");}
					}
				}
				//download 去程0 返程1
				ArrayList pages = new ArrayList();
				{
					Iterator caIt = goBacks.iterator();
					while(caIt.hasNext())
					{
						String go = (String) caIt.next();
						// The page's goback parameter is 1-based.
						int goBack = Integer.parseInt(go)+1;
						String url = baseUrl + "&goback=" + goBack;
						String page = this.downloadPage(url, referer+go, "GET", timeout);
						
						if(page==null){
							if(this.debug){System.err.println("download fail: " + url);}
							// A failed page ends the whole call at once, so later routes are not
							// processed and this route is not marked done.
							return false;
						}
						pages.add(page);
					}
				}
				
				//解析
				int clear = 0;
				{
					Iterator caIt = goBacks.iterator();
					int id = 0;
					while(caIt.hasNext())
					{
						String goBack = (String) caIt.next();
						String content = (String) pages.get(id);
						id++;
						//從<tr> to </tr>
						Pattern p = Pattern.compile("<td id=\"ddlName\" class=\"ContentTD\"><table>(.*)<\\/table><\\/td>");
						Matcher m = p.matcher(content);
						// If a direction's page has no stop table, that direction is skipped.
						if(!m.find()){continue;}
						content = m.group(1);
						if(this.debug){System.out.println(content);}
						p = Pattern.compile("<tr.*?><td.*?>(.*?)<\\/td><td.*?>(.*?)<\\/td><td.*?>(.*?)<\\/td><td.*?>(.*?)<\\/td><\\/tr>");
						m = p.matcher(content);
						//first row is the header and is skipped
						if(!m.find()){continue;}
						int arrivingCount = 0; //即將到站 rows get 35, 40, 45... seconds in order
						while(m.find())
						{
							if(this.debug){
								System.out.println(m.group());
							}
							// Old estimates are cleared only once a data row exists, so an empty
							// page keeps the previous values.
							if(clear==0){EstimateTimeInfo.clear(routeid);clear=1;}
							Integer seq = null;
							try{seq = Integer.parseInt(m.group(1));} catch(Exception ee){}
							if(seq==null)
							{
								continue;
							}
							
							String comeTime = "";
							
							// Codes: -3 last bus, -1 not departed, 15 entering the stop, -98 with
							// a time string.
							int value = -98; //預設未接近狀態變數
							{
								String val = m.group(4);
								if(val.contains("末班"))
								{
									value = -3;
								}
								else if(val.equals("未發車"))
								{
									value = -1;
								}
								else if(val.equals("即將到站"))
								{
									value = arrivingCount + 35;
									arrivingCount += 5;
								}
								else if(val.contains("進站"))
								{
									value = 15;
								}
								else if(val.contains(":"))
								{
									// For example, "14:05發車" becomes "14:05".
									comeTime = val.replace("發車", "");
								}
								else
								{
									//val 可能是 40分 或 1時30分
									Matcher m2 = Pattern.compile("^((\\d+)\u6642)?((\\d+)\u5206)?$").matcher(val);
									if(m2.find())
									{
										try
										{
											String hs = m2.group(2);
											String ms = m2.group(4);
											int hours = hs!=null ? Integer.parseInt(hs) : 0;
											int minutes = ms!=null ? Integer.parseInt(ms) : 0;
											// For example, "1時30分" gives 3600 + 1800 = 5400
											// seconds.
											value = hours * 60 * 60 + minutes * 60;
										}
										catch(Exception e3)
										{
											value = -1;
										}
									}
									else
									{
										//直接存字串
										comeTime = val;
									}
								}
							}
							
							if(goBack.equals("1"))
							{
								// For example, if direction "1" starts at sequence 21, row 3 maps
								// to 23.
								seq += goBack1Offset - 1;
							}
							String stopId = this.findStopIdBySequence(stopInfos, goBack, seq);
							if(stopId==null){continue;}
							
							EstimateTimeInfo.insertSingaporeEstimateTime(routeid, stopId, "", comeTime, comeTime, value, "");
						}
					}
				}
			}
			catch(Exception e)
			{
				allok = false;
			}
			this.markDone(routeid);
		}
		return allok;
	}
	public boolean updateEstimatesFromJson(String routeIds, String referer, HashMap resultMap, Object lock, boolean singlerequest)
	{
		this.resultMap = resultMap;
		this.lock = lock;
		String routeList[] = routeIds.split("@");
		boolean allok = true;
		for(String routeid : routeList)
		{
			try
			{
				String region = routeid.substring(0, 3);
				String no = routeid.substring(3);
				String url = "yy*apizz*routezz*{0}zz*estimate";
				url = url.replace("{0}", no);
				url = this.buildHttpUrl(this.lookupString("kin", "1") + url);
				int timeout = this.getConnectTimeout("kin", "1"), readTimeout = this.getReadTimeout("kin", "1");
				int retry = 1;
				// Batch calls use the alternate connect timeout when it is non-zero, plus the
				// configured retry count.
				if(!singlerequest)
				{
					int tempTimeout = this.getAltConnectTimeout("kin", "1");
					if(tempTimeout!=0){timeout=tempTimeout;}
					retry = this.getRetryCount("kin", "1");
				}
				ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeid);
				int maxGo1Seq = 99999;
				int routeipnums = 0;
				{
					Iterator caIt = stopInfos.iterator();
					while(caIt.hasNext())
					{
						StopInfo stopInfo = (StopInfo) caIt.next();
						if(stopInfo.sequenceNo<maxGo1Seq && stopInfo.goBack.equals("1")){maxGo1Seq = stopInfo.sequenceNo;}
						if(stopInfo.goBack.equals("0")){routeipnums++;}
						else if(stopInfo.goBack.equals("1")){routeipnums++;}
					}
				}
				String result = this.downloadPage(url, referer, "GET", timeout, readTimeout, retry);
				if(result==null)
				{
					if(this.debug){System.err.println("download fail: " + url);}
					return false;
				}
				JSONArray ar = new JSONArray(result);
				if(this.debug){System.out.println(ar);}
				if(ar.length()!=routeipnums){return false;}
				
				int clear = 0;
				ArrayList estimates = new ArrayList();
				HashMap targetCarId = new HashMap();
				for(int i=0; i<ar.length(); i++)
				{
					JSONObject obj = ar.getJSONObject(i);
					// A missing StopId throws, which fails the whole route.
					obj.getString("StopId"); //throws when the entry has no StopId
					int seq = obj.getInt("SeqNo");
					String comeTime = obj.getString("ComeTime");
					String goBack = "0";
					try
					{
						int _goback = obj.getInt("GoBack");
						// A missing GoBack leaves the direction at "0".
						goBack = (_goback - 1) + "";
					}
					catch(Exception e){}
					Integer value = null;
					try
					{
						value = obj.getInt("Value");
					}
					catch(Exception e){}
					int second;
					if(value!=null)
					{
						// Minutes become seconds, so 5 gives 300. The codes -2 to -5 pass through,
						// and any other negative becomes -1.
						second = value >=0 ? value * 60 : -1;
						if(value==-3){second = -3;}
						else if(value==-2){second = -2;}
						else if(value==-4){second = -4;}
						else if(value==-5){second = -5;}
					}
					else{second = -1;}
					String carid = "";
					try
					{
						carid = obj.getString("CarId");
					}
					catch(Exception e){}
					// A car ID is kept only when there is a non-negative value.
					if(!carid.isEmpty() && (value==null || value<0)){carid="";}
					
					// No value but a come-time string means a scheduled time, marked -98.
					if(second==-1 && !comeTime.isEmpty())
					{
						second = -98;
					}
					
					// 如果是返程, SeqNum要變換
					if(goBack.equals("1"))
					{
						//加上返程第1站的順序號碼
						seq = seq + (maxGo1Seq - 1);
					}
					
					String stopId = this.findStopIdBySequence(stopInfos, goBack + "", seq);
					
					// A missing ComeCarId throws and fails the whole route.
					String comeCarid = obj.getString("ComeCarId");
					String h = "";
					
					try{h = this.buildEstimateString(region + stopId, targetCarId, obj, comeCarid, comeTime, carid, value+"", "ESTs", "CarId", "est", false);}
					catch(Exception eee){}
					// Clearing happens on the first entry, even if its stop is not found.
					if(clear==0)
					{
						EstimateTimeInfo.clear(routeid);
						clear = 1;
					}
					// Entries with no matching stop are dropped but still count toward the length
					// check.
					if(stopId!=null)
					{
						EstimateRecord r = new EstimateRecord(stopId, second, comeTime, carid, "", seq);
						if(h!=null && !h.isEmpty()){r.estimateText=h;}
						estimates.add(r);
					}
				}
				// All of the route's estimates are saved together after the loop.
				this.saveEstimates(routeid, estimates);
			}
			catch(Exception e)
			{
				allok = false;
			}
			this.markDone(routeid);
		}
		return allok;
	}
}
