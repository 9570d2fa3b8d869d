package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusDataFetcher {

	// UTF-8 byte order mark
	public static final String UTF8_BOM = "\ufeff";

	public boolean stopped = false;
	public boolean cancelled = false;
	public boolean debug = false;
	static Pattern egoRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern minutesPattern = Pattern.compile("(\\d+)\u5206");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

	public static String currentRouteId = null;
	public static Long lastUpdateMillis = null;
	
	public String lastError = "";
	public HashMap resultMap = new HashMap();
	public Object lock = new Object();
	public List cookies = null;

	public boolean updateRouteEstimates(String pRouteIds, String pHttpUrl, HashMap resultMap, Object lock, String pCityId) {
		
		this.resultMap = resultMap;
		this.lock = lock;
		String[] arySplit = pRouteIds.split("@");
		
		boolean pHasError = false;
		boolean pIsTotalNoData = true;
		boolean pHasUpdate = false;

		HashMap<String,Pattern> rowPatterns = new HashMap<String, Pattern>();
		rowPatterns.put("0", egoRowPattern);
		rowPatterns.put("1",backRowPattern);

		for (String pRouteId: arySplit) {
			RouteInfo pRouteInfo = null;
			try {
				pRouteInfo = ReadBusInfoDB.getRouteInfo(pRouteId) ;
			} catch (Exception u) {
				pHasError = true;
				markDone(pRouteId);
				continue; 
			}

			if (pRouteInfo == null) continue;
			// up to three attempts while the page yields no estimates
			for (int i=0;i<3;i++) {
				try {
					String pNameSrc = pRouteInfo.nameSrc;
					// Drops this two-character suffix before the name is URL-encoded.
					if (pNameSrc.endsWith("\u8df3\u86d9")) {
						pNameSrc = pNameSrc.substring(0, pNameSrc.length() - 2);
					}
					String pRouteIdParam = URLEncoder.encode(pNameSrc);

					String pHttpDomain = ApiHostSelector.getRoutePrefix();
					String pRouteIdParam2 = pHttpDomain + pRouteIdParam.replace(" ", "%20");
					String pUrl = lookupString("tpe", pCityId) + "zz*MQSzz*businfo2.jsp?routeId=" + pRouteIdParam2 + "&routename=" + pRouteIdParam2;
					pUrl = buildHttpUrl(pUrl);
					int pTimeout = getTimeout("tpe", pCityId);
					String pMethod = lookupRouteValue("tpe", pCityId, 5);
					if (pMethod == null) pMethod = "GET";

					boolean pRouteHasEstimate = false;
					boolean pCleared = false;
					ArrayList<StopInfo> pStopInfos = ReadStopInfo.getStopInfoByRouteId(pRouteId);
					int pMaxSeq = 99999;

					ArrayList<String> pGoBacks = new ArrayList<String>();
					for (StopInfo pStopInfo: pStopInfos) {
						// pMaxSeq ends as the lowest sequenceNo among goBack "1" stops. It stays
						// 99999 if the route has none.
						if ((pStopInfo.sequenceNo < pMaxSeq) && pStopInfo.goBack.equals("1")) pMaxSeq = pStopInfo.sequenceNo;
						if (pStopInfo.goBack.equals("0") && pGoBacks.contains("0") == false) pGoBacks.add("0");
						if (pStopInfo.goBack.equals("1") && pGoBacks.contains("1") == false) pGoBacks.add("1");
					}
					
					
					String pTempFile = pHttpUrl;
					String pData = downloadWithRetry(pUrl, pTempFile, pMethod, pTimeout, 3);
					// A null download returns false for the whole call. Routes not yet handled get
					// no markDone.
					if (pData==null) return false;
					if (this.debug) System.out.println(pData);

					for (String pKey: pGoBacks) {
						Pattern pPattern = rowPatterns.get(pKey);
						Matcher row = pPattern.matcher(pData); 
						HashSet pTaken = new HashSet();
						boolean pBusComming = false;
						while (row.find()) {
							String pDest = row.group(1);
							String pEsti = row.group(2);
							// negative seconds mark special states: not departed, not stopping, last bus passed, not in service
							int pSecond = -1;
							if (pEsti.contains("\u672a\u767c\u8eca")) {
								pSecond = -1;
							} 
							else if (pEsti.contains("\u4e0d\u505c")) {
								pSecond = -2;
							}	
							else if (pEsti.contains("\u672b\u73ed")) {
								pSecond = -3;
							}
							else if (pEsti.contains("\u672a\u71df\u904b")){
								pSecond = -4;
							}	
							else if (pEsti.contains("\u5c07\u5230\u7ad9")) {
								// Consecutive rows in this state get 29 seconds for the first and
								// 60 for each one after. For example, three in a row give 29, 60,
								// 60. Any other row resets the flag below.
								pSecond = pBusComming?60:29;
								pBusComming = true;
							}
							else if (pEsti.contains("\u9032\u7ad9\u4e2d")) {
								pSecond = 15;
							}
							else {
								Matcher pMatcher = minutesPattern.matcher(pEsti);
								if (pMatcher.find()) {
									String pMins = pMatcher.group(1);
									pSecond = Integer.parseInt(pMins) * 60;
								}
								else {
									pSecond = -1;
								}
							}
							
							if (pEsti.contains("\u5c07\u5230\u7ad9") == false) pBusComming = false;
							
							// pTaken stops a stop from being matched twice in one direction.
							// Repeated destination names therefore map to successive stops.
							String pStopId = findUnusedStopId(pStopInfos, pKey, pDest, pTaken);
							
							if (pStopId == null) continue;
							pTaken.add(pStopId);
							String pShowName = "";
							// Display names are extracted only for city "13". The first name gets
							// an "@@" prefix when the row mentions bus1.
							boolean pIsEasy = pCityId.equals("13");
							if (pIsEasy) {
								try {
									if (pEsti.contains("<img") && pEsti.contains("bus")) {
										Matcher pFontMatcher = fontPattern.matcher(pEsti);
										while (pFontMatcher.find()) {
											pDest = pFontMatcher.group(1);
											pDest = pDest.replaceAll("<.*?>.*?<\\/.*?>", "");
											if (pEsti.contains("bus1") && pShowName.isEmpty()) {
												pDest = "@@" + pDest;
											}
											if (!pShowName.isEmpty()) pShowName += "\n";
											pShowName += pDest;
										}
									}
								} catch (Exception uh) {
									// keep the names collected so far
								}
							}

							// Old estimates are cleared only once the first new row arrives. A
							// page with no usable rows leaves the previous estimates in place.
							if (pCleared == false) {
								EstimateTimeInfo.clear(pRouteId);
								pCleared = true;
							}
							EstimateTimeInfo.insertLondonEstimateTime(pRouteId, pStopId, pShowName, "", "", pSecond, null);
							pHasUpdate = true;
							pRouteHasEstimate = true;
							// This stays true only while every inserted estimate is -3. It starts
							// true, so a run that inserts nothing also counts as no data.
							pIsTotalNoData &= pSecond == -3;
						}
					}

					if (pRouteHasEstimate == false) {
						continue;
					}
					break;
					
				} catch (Exception e) {
					pHasError = true;
					break;
				}
			}
			markDone(pRouteId);
		}
		if (pIsTotalNoData) System.err.println("ALl Last Bus ");
		// False when nothing was updated, when every row was -3, or when any route raised an
		// error.
		if (!pHasUpdate || pIsTotalNoData) return false;
		return pHasError ? false : true;
	}


	public boolean loadTaoyuanRoutes(String pRouteIds, String pHttpUrl, HashMap resultMap, Object lock, String m, ArrayList allLocations, HashSet busStatus) {


		if (allLocations == null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
		String[] arySplit = pRouteIds.split("@");
		
		boolean pHasError = false;

		for (String pRouteId: arySplit) {

			try {
				// The first three characters are the operator and the rest is the line. A shorter
				// id throws, which is caught below as an error.
				String pOperator = pRouteId.substring(0,3);
				String pLine = pRouteId.substring(3);

				String pCityId = "4";
				String pCityName = "Taoyuan";
				if (m.equals("v2")) {
					pCityId = "5";
					pCityName = "NewTaoyuan";
				}

				int pTimeout = getTimeout("tao", pCityId);
				int pNumber = getRetryCount("tao", pCityId);
				List pCookie = null;
				
				// reuse the session cookie for five minutes
				long pCurrentMillis = new Date().getTime();
				// The cached cookie is static, so all instances share it. It is reused for 300000
				// ms after a sessionid cookie was last seen.
				if (currentRouteId != null && lastUpdateMillis != null && pCurrentMillis - lastUpdateMillis < 5*60*1000) {
					pCookie = new ArrayList<String>();
					pCookie.add(currentRouteId);
				}
				else {
					String pUrl = lookupString("tao", pCityId) + "yy*" +pCityName + "zz*Dybus.aspx";
					pUrl = buildHttpUrl(pUrl);
					String pTempFile = pHttpUrl + ".base";
					String pResultM = downloadPage(pUrl, pTempFile, "GET", pTimeout, pNumber, 1);
					if (pResultM==null) {
						if (this.debug) System.err.println("download fail: " + pUrl);
						return false;
					}
					if (this.cookies != null) {
						pCookie = new ArrayList<String>();
						for (String cook: (List<String>)this.cookies) {
							pCookie.add(cook);
							if (cook.toLowerCase().contains("sessionid")) {
								lastUpdateMillis = new Date().getTime();
								currentRouteId = cook;
							}
						}
						if (this.debug) System.out.println(this.cookies);
					}
				}

				ArrayList<StopInfo> pStopInfos = ReadStopInfo.getStopInfoByRouteId(pRouteId);
				int pMaxSeq = 99999;
				ArrayList<String> pGoBacks = new ArrayList<String>();
				boolean pSel0 = true;
				// A null or empty busStatus selects both directions.
				if (busStatus != null && busStatus.size()!=0 && !busStatus.contains("0")) pSel0 = false;
				boolean pSel1 = true;
				if (busStatus != null && busStatus.size()!=0 && !busStatus.contains("1")) pSel1 = false;

				int num1 = 0;
				int num2 = 0;
				for (StopInfo pStopInfo: pStopInfos) {
					if ((pStopInfo.sequenceNo < pMaxSeq) && pStopInfo.goBack.equals("1")) pMaxSeq = pStopInfo.sequenceNo;
					if (pStopInfo.goBack.equals("0") && pGoBacks.contains("0") == false && pSel0) pGoBacks.add("0");
					if (pStopInfo.goBack.equals("1") && pGoBacks.contains("1") == false && pSel1) pGoBacks.add("1");
					if (pStopInfo.goBack.equals("0")) num1++;
					if (pStopInfo.goBack.equals("1")) num2++;
				}
				ArrayList<String> pResultArr = new ArrayList<String>();
				String pRootUrl = buildHttpUrl(lookupString("tao", pCityId) + "yy*" +pCityName +"zz*APIyy*BusXMLLine_close.aspx?Mode=2&Line=" + ApiHostSelector.getRoutePrefix() + pLine + "&Lang=Cht");
				boolean pHasD = true;
				for (String goBk: pGoBacks) {
					// The feed numbers directions from 1, so goBack "0" is sent as 1 and "1" as 2.
					int pSeq = Integer.parseInt(goBk) + 1;
					String pUrl = pRootUrl + "&GoBack=" + URLEncoder.encode("" + pSeq);
					long pCurrentTime = new Date().getTime();
					pUrl += "&ts=" + pCurrentTime;
					String pTempFile = pHttpUrl + goBk;
					String pResultM = downloadPageWithCookies(pUrl, pTempFile, "GET", pCookie, false, pTimeout, pNumber);
					if (pResultM==null) {
						if (this.debug) System.err.println("download fail: " + pUrl);
						pHasD = false;
						break;
					}
					pResultArr.add(pResultM);
				}
				// If either direction fails to download, the call returns false at once without
				// markDone.
				if (pHasD == false) return false;
				int cur = 0;
				boolean pCleared = false;
				for (String goBk: pGoBacks) {
					
					String pResultM = pResultArr.get(cur++);
					if (this.debug) System.out.println(pResultM);
					
					// The reply is split on '|' and must hold one field per stop plus three more.
					// For 10 stops that is 13 fields. The third from last is a comma list of
					// times, and the second from last is an '@' list of bus positions.
					String[] aryResult = pResultM.split("\\|");

					// when collecting locations, only the bus positions are read
					if (allLocations != null) {
						try {
							if (aryResult.length>3) {
								String pAngleSrc = aryResult[aryResult.length-2];
								String[] gps = pAngleSrc.split("@");
								for (int i2 =0;i2<gps.length;i2++) {
									String[] arr3 = gps[i2].split(",");
									String pAngle = "0";
									if (arr3.length > 3) pAngle = arr3[3];
									// Each position passes fields 0, 2, 1 and, if present, 3 as
									// the angle. The angle defaults to "0".
									BusLocationInfo pInfo = new BusLocationInfo(arr3[0], Double.parseDouble(arr3[2]), Double.parseDouble(arr3[1]), Integer.parseInt(goBk),  "0", pAngle);
									allLocations.add(pInfo);
								}
							}
						}  catch (Exception uh) {
							// stop at the first malformed entry
						}
						continue;
					}

					if (goBk.equals("0") && aryResult.length!=(num1+3)) return false;
					if (goBk.equals("1") && aryResult.length!=(num2+3)) return false;

					String pLastStr1 = aryResult[aryResult.length - 3];
					String[] aryM = pLastStr1.split(",");
					if (aryM == null) return false;
					if (goBk.equals("0") && aryM.length!=num1) return false;
					if (goBk.equals("1") && aryM.length!=num2) return false;
					
					if (aryResult.length!=(aryM.length + 3)) return false;
					
					String pLastStr2 = aryResult[aryResult.length - 2];
					String[] aryM2 = pLastStr2.split("@");
					HashMap pMap = new HashMap();
					
					
					if (pCleared == false) {
						EstimateTimeInfo.clear(pRouteId);
						pCleared = true;
					}
					for (int j=0;j<aryM.length;j++) {
						String[] m2 = aryResult[j].split(",");
						int pSecond = -1;
						String pTime = aryM[j];
						// a clock time is kept as text, minutes are converted to seconds
						if (pTime.isEmpty() == false && pTime.contains(":")) {
							pSecond = -98;
						} else {
							try {
								pSecond = Integer.parseInt(pTime);
							} catch (Exception uh) {
								// not a number: stays -1
							}
							pTime = "";
						}
						if (pSecond>=0) pSecond *= 60;

						int pSeq = Integer.parseInt(m2[0]);
						// Return-direction sequence numbers restart at 1 and are offset by pMaxSeq
						// - 1. With pMaxSeq 20, feed sequence 1 maps to 20.
						if (goBk.equals("1")) pSeq += pMaxSeq -1;
						
						String pStopId = findStopIdBySequence(pStopInfos, "" + goBk, pSeq );
						// A sequence number with no matching stop ends the call with false.
						if (pStopId == null) return false;
						String pName = (String)pMap.get(pStopId);
						if (pName==null) pName = "";
						EstimateTimeInfo.insertSingaporeEstimateTime(pRouteId, pStopId, pName, pTime, pTime, pSecond, "");
					}
				}
				// In location mode the call returns after the first route id, without markDone.
				if (allLocations != null) return true;
			} catch (Exception e) {
				pHasError = true;
			}
			markDone(pRouteId);
		}
		return pHasError ? false : true;
	}

}
