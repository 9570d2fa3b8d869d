package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
    public static final String byteOrderMark = "\ufeff";
    static Pattern egoRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

    public boolean stopped = false;
    public boolean cancelled = false;
    public boolean debug = false;
    public String lastError = "";
    public HashMap resultMap = new HashMap();
    public Object lock = new Object();

	/**
	 * With busLocations null, estimates are written to EstimateTimeInfo for every route in the
	 * "@"-separated list. Otherwise bus positions are collected from the first route only.
	 */
	public boolean fetchBusLocations(String routeIds,String origin,HashMap resultMap, Object lock, ArrayList busLocations) {
		
		if(busLocations == null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
	
       	boolean retFlag = true;

    	for(String routeId : routeIds.split("@")) {
	        try {
		        String url = "";
		        int connectTimeout = 0;
		        int readTimeout = 0;

    		    if(routeId.startsWith("ntp")) {
    			    url = buildHttpUrl(lookupString("ntp","1") + "yy*ntpcebusyy*Jsyy*RouteInfo?rid=" + ApiHostSelector.getRidPrefix() + routeId.substring(3));
	        		connectTimeout = readIntField1("ntp","1");
		        	readTimeout = readIntField2("ntp","1");
    	        }
        	    else if(routeId.startsWith("kee")) {
	            	url = buildHttpUrl(lookupString("kee","1") + "zz*klebusyy*dmapzz*Jsyy*RouteInfo?rid=" + ApiHostSelector.getRidPrefix() + routeId.substring(3));
		           	connectTimeout = readIntField1("kee","1");
	             	readTimeout = readIntField2("kee","1");
    	        }
	        	else if(routeId.startsWith("tpe")) {
		           	url = buildHttpUrl(lookupString("tpe","1") + "yy*newmapzz*Jsyy*RouteInfo?rid=" + ApiHostSelector.getRidPrefix() + routeId.substring(3));
		           	connectTimeout = readIntField1("tpe","1");
		           	readTimeout = readIntField2("tpe","1");
	        	}

    	        // An unknown prefix returns false at once, leaving any remaining routes unfetched.
    	        if(url.isEmpty()) {
	    	        return false;
	            }

		        // This stays 99999 only when no stop has goBack "1", and then "1" is never in
		        // secList, so the sentinel is never added to an index.
		        int minSequenceNo = 99999;

                ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);

	            // secList holds "0" and/or "1" once each, in the order first seen in stopInfos.
	            ArrayList secList = new ArrayList();
	            int backStops = 0;
	            int aheadStops = 0;
	            for(Iterator itr=stopInfos.iterator();itr.hasNext();) {
	                StopInfo stopInfo = (StopInfo)(itr.next());
	                if (stopInfo.sequenceNo < minSequenceNo && stopInfo.goBack.equals("1")) minSequenceNo = stopInfo.sequenceNo;
	                if (stopInfo.goBack.equals("0") && !secList.contains("0")) secList.add("0");
	                if (stopInfo.goBack.equals("1") && !secList.contains("1")) secList.add("1");
	                if(stopInfo.goBack.equals("0")) aheadStops++;
	                if(stopInfo.goBack.equals("1")) backStops++;
	            }

                ArrayList rawDatas = new ArrayList();
                boolean hasError = false;
                for(Iterator itr=secList.iterator();itr.hasNext();) {
	        	    String secno = (String)(itr.next());

		           	String fullUrl = url + "&sec=" + secno;

        	       	// The current millisecond value is appended as ts_, so each request URL
        	       	// differs.
        	       	Date ts1 = new Date();
   		           	long ts = ts1.getTime();

	                String rawData = downloadPage(fullUrl + "&ts_=" + ts, origin + secno, "GET", connectTimeout, readTimeout);

       	            // A failed download for either direction aborts the whole call. Later routes
       	            // and markDone are skipped.
       	            if(rawData == null) {
           	            hasError = true;
               	        break;
                    }

	                rawDatas.add(rawData);
                }

		        if(hasError) {
		            return false;
	            }

	            JSONObject jo;
        	    int secIndex = 0;
                boolean first = true;
        	    // secIndex advances with the iterator so rawDatas.get(secIndex) pairs each body
        	    // with its own secno.
        	    for(Iterator itr=secList.iterator();itr.hasNext();secIndex++) {
	            	String secno = (String)(itr.next());
		        	jo = new JSONObject((String)rawDatas.get(secIndex));

			        if(debug) {
			            System.out.println(jo);
					}

    	            JSONArray busArr = new JSONArray();
        	        HashMap plateMap = new HashMap();
   	    	        try {
       	    	        busArr = jo.getJSONArray("Buses");
           	        }
                	catch(Exception e) {
                    }

	            	for (int i=0; i<busArr.length(); i++) {
    		           	String busNo = busArr.getJSONObject(i).getString("bn");
        		       	int ord = busArr.getJSONObject(i).getInt("idx");
            		   	String bt = "";
        	    	    try {
    		                bt = busArr.getJSONObject(i).getString("fl");
        		        }
            		    catch(Exception ex) {
                        }

	                    // The "@@" marker is stripped again in location mode.
	                    if(bt.equals("l")) {
	                        busNo = "@@" + busNo;
	                    }

				       	// Keys are Integer idx values; a later bus with the same idx replaces the
				       	// earlier one.
				       	plateMap.put(ord,busNo);
	            	}

                    // A missing "Etas" array throws into the route-level catch, so the route fails
                    // but still reaches markDone.
                    JSONArray etaArr = jo.getJSONArray("Etas");

                    int stopLen = etaArr.length();

                    HashMap laptIdStopId = null; 

    	            // When the API stop count differs from the database count, stops are resolved
    	            // through loadRouteStopIds instead of by sequence.
    	            if(secno.equals("0") && stopLen != aheadStops) {
                        laptIdStopId = loadRouteStopIds(routeId,secno);
	          	    }

    	            if(secno.equals("1") && stopLen != backStops) {
                        laptIdStopId = loadRouteStopIds(routeId,secno);
	          	    }

                    boolean prevMinutes1 = false; 
                    for (int i=0; i<stopLen; i++) {
                    	int index = etaArr.getJSONObject(i).getInt("idx");
            	        int time2 = etaArr.getJSONObject(i).getInt("eta");
                	    int minutes = time2;
					
                        // codes from 242 upward are status values, not minutes
                        if(time2 == 255)
					        minutes = -1;
				        else if(time2 == 254)
                            minutes = -3;
		                else if(time2 == 253)
      	                    minutes = -2;
					    else if(time2 == 252)
					        minutes = -4;
			            else if(time2 == 251)
			                minutes = -5;
			            else if(time2>=242)
			                minutes = -99;
			            else if(time2 == 1)  {
		                	// An eta of 1 becomes 29 for the first such stop and 60 for each
		                	// directly following stop that also reports 1.
		                	if(prevMinutes1) {
		                		minutes = 60;
		                	}
		                	else {
		                		minutes = 29;
		                	}

                            prevMinutes1 = true;
	                    }
                	    else
    	       	            minutes = minutes*60;

                        // Any value other than 1 ends the run, so only consecutive stops with eta
                        // 1 get 60.
                        if(time2 != 1) {
                            prevMinutes1 = false;
                        }

                	    String stopId = null;

                	    String plateNo = (String)(plateMap.get(index));
                        // Plate lookup must use the raw idx before it is shifted. Back-direction
                        // indexes are offset by the lowest back sequence number (idx 2 with
                        // minimum 30 gives 32), and go-direction ones become 1-based (idx 2 gives
                        // 3).
                        if(secno.equals("1"))
                            index += minSequenceNo;
                        else
                            index++;

            	        if(laptIdStopId != null) {
                            // laptIdStopId is keyed by the index as a String.
                            stopId = (String)laptIdStopId.get(index+"");
                        }
                        else {
                            stopId = findStopIdBySequence(stopInfos, secno, index);
                        }

                        if(stopId == null)
                            continue;

                        if(busLocations == null) {
	  		                // Old estimates are cleared once per route, and only just before the
	  		                // first stop that resolves. If no stop resolves, the previous
	  		                // estimates stay.
	  		                if(first) {
			                    EstimateTimeInfo.clear(routeId);
                                first = false;
    	    	            }
					        EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId,plateNo,"","",minutes, null);
                        }
                        else if(plateNo != null) {
    	                    try {
                                if(!plateNo.isEmpty()) {
                                    plateNo = plateNo.replace("@@","");
				                    StopInfo stopInfo = findStopInfoByPrefix(stopInfos, secno, stopId);

        			                if(stopInfo != null) {
                     				    busLocations.add(new BusLocationInfo(plateNo,stopInfo.lat(),stopInfo.log(),Integer.parseInt(secno),"0","0"));
						            }
                                }
    	                    }
        	                catch(Exception ex) {
		                    }
				        }
		            }
	            }

                // when only bus locations are wanted, the first route is enough
                if(busLocations != null) {
                    // Location mode stops after the first route and skips markDone.
                    return true;
                }
	        }
    	    catch(Exception ex) {
	            // Failure of one route is recorded, but the remaining routes are still processed.
	            retFlag = false;
	        }
        
            markDone(routeId);
		}
		
		return retFlag;
	}
	
    /**
     * Same two modes as fetchBusLocations. Plate names come from one POST per direction,
     * identified by the route's database id.
     */
    public boolean fetchPlateNumbers(String routeIds,String origin,HashMap resultMap,Object lock,boolean holiday,ArrayList busLocations) {
        if(busLocations == null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
		
		boolean retFlag = true;
    	
    	for(String routeId : routeIds.split("@")) {
    	    try {
	    	    // The set spans both directions, so a bus name is listed only at the first stop
	    	    // where it appears.
	    	    HashSet busNameSet = new HashSet();

        	    String numberUrl = buildHttpUrl(lookupString("tpe","5") + "yy*EBusyy*GetStopDyns");
            	int connectTimeout = readIntField1("tpe","5");
	            int readTimeout = readIntField2("tpe","5");

    	        // Holidays keep 3 tries and the configured timeout. Otherwise the try count is
    	        // read from config, and a nonzero tch timeout replaces connectTimeout.
    	        int tryCnt = 3;
        	    if(!holiday) {
    		        int tchConnectTimeout = readIntField4("tch","5");

	    	        if(tchConnectTimeout != 0)
	    	            connectTimeout = tchConnectTimeout;

		            tryCnt = readIntField("tpe","5");
    	    	}

        	    int backStops = 0;
            	int aheadStops = 0;
	            int minSequenceNo = 99999;

				ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
				
    	        ArrayList secList = new ArrayList();
    	        for(Iterator it = stopInfos.iterator();it.hasNext();) {
    	        	StopInfo stopInfo = (StopInfo)(it.next());
    	        	
                    if (stopInfo.sequenceNo < minSequenceNo && stopInfo.goBack.equals("1")) minSequenceNo = stopInfo.sequenceNo;
	                if (stopInfo.goBack.equals("0") && !secList.contains("0")) secList.add("0");
		            if (stopInfo.goBack.equals("1") && !secList.contains("1")) secList.add("1");

	                if(stopInfo.goBack.equals("0")) aheadStops++;
		            if(stopInfo.goBack.equals("1")) backStops++;
		        }

                HashMap plateMap = new HashMap();

	        	String dbLaptId = (String)ReadBusInfoDB.londonLaptIdStopId.get(routeId);
            			
            	// A route without a database id returns false and skips any routes after it.
            	if(dbLaptId == null) {
            		return false;
            	}

    	        ArrayList allResults = new ArrayList();
    	        for(Iterator it=secList.iterator();it.hasNext();) {
    	        	String secno = (String)(it.next());

                    String rawData = downloadContent(numberUrl,"POST", connectTimeout, readTimeout, tryCnt, "routeid=" + dbLaptId + "&gb=" + secno,false,"application/x-www-form-urlencoded");

                    if(rawData != null) {
				        allResults.add(rawData);
				    }
      	    	    else {
    	    	        return false;
				    }
	        	}

                boolean cleared = false;

        	    for(int i=0; i<secList.size(); i++) {
            	    String secno = (String)secList.get(i);
	            	String rawData = (String)allResults.get(i);

            	    JSONArray arr = new JSONArray(rawData);

			        if(debug)
			            System.out.println(arr);

                    // stop count differs from the database: match stops through the map page
                    HashMap eLots = null;
                    // A differing stop count triggers a map-page lookup. Its mapping is discarded
                    // unless its stop count equals arr.length(), falling back to sequence lookup.
                    if((secno.equals("0") && arr.length() != aheadStops) || (secno.equals("1") && arr.length() != backStops)) {
                        String matchUrl = buildHttpUrl(lookupString("tpe","5") + "yy*EBusyy*VsSimpleMap?");
                        String paramStr = "routeid=" + dbLaptId + "&gb=" + secno;

                        String er = downloadContent(matchUrl + paramStr,"GET", connectTimeout, readTimeout, tryCnt, null, true,"application/html");

                        if(er != null) {
                            ArrayList eStopIds = extractStopIds(er);

				            eLots = matchStopIndexes(stopInfos, secno, eStopIds);

                    		if(eStopIds.size() != arr.length())
				                eLots = null;
					    }
                    }

				    HashMap indexSqno = new HashMap();
        
        		    for(int j=0;j<arr.length();j++) {
            			JSONObject etas = arr.getJSONObject(j);

            			int index2 = etas.getInt("sn");

            			// Buses from "bo" are listed before those from "bi" at the same stop.
            			String[] orders = {"bo","bi"};

                        // One malformed bus entry drops the rest of that stop's buses without
                        // error.
                        try {
	                        for(String order : orders) {
                		        JSONArray singleTypeBuses = null;
	
                		        try {
	                    		    singleTypeBuses = etas.getJSONArray(order);
	                		    }
	                    	    catch(Exception e) {
    	            		    }
	
                	            if(singleTypeBuses!=null) {
                	        	    for(int k=0; k<singleTypeBuses.length();k++) {
                	            	    String busName = singleTypeBuses.getJSONObject(k).getString("bn").trim();
	
	                            	    if(busName.isEmpty())
    	                            	    continue;

			             	       	    if(!busNameSet.contains(busName)) {
        	                    		    busName = busName.replaceAll("⓪|①|②|③|④|⑤|⑥|⑦|⑧|⑨","");

                	            	        String busType = "";
    	                        	        try {
    	                        		        busType = singleTypeBuses.getJSONObject(k).get("bt").toString();
        	                    	        }
            	                	        catch(Exception e) {
                	            	        }

                                            String prefix = "";
                    		    		    if(!busType.isEmpty() && busType.equals("1")) {
	           	         	    			    prefix = "@@";
        	                    		    }

	           				   	            // Several buses at one stop are joined with newlines.
	           				   	            String oldNames = (String)indexSqno.get(index2);

	                    			        if(oldNames != null)
	           		         		   		    oldNames += "\n";
		        	            		    else
    		            	           		    oldNames = "";

				                    	    oldNames += prefix + busName;

	       	        		    		    indexSqno.put(index2,oldNames);
	                        			    busNameSet.add(busName);
        		        	    	    }
                	        	    }
                        	    }
                            }
                        }
                        catch(Exception e) {
                        }
				    }

		            int echoStart = 0;

	    	    	for(int j=0;j<arr.length();j++) {
    		            JSONObject etas = arr.getJSONObject(j);

			 	        int sn = etas.getInt("sn");
				        String busNamesStr = (String)indexSqno.get(sn);

    	        	    if(busNamesStr == null) {
	    	        		busNamesStr = "";
    	    	    	}
	
    		        	int rawEcho = etas.getInt("eta");
    		        	int echo = rawEcho;

    	    	        // Status codes -2 and -3 are swapped to match the other fetch method;
    	    	        // other negatives pass unchanged.
    	    	        if(echo == -2) echo = -3;
	            	    else if(echo == -3) echo = -2;

    		            // buses already at the stop are spaced 15 seconds apart
    		            if(echo == 0) {
    	    		        // Three consecutive stops at 0 give 0, 15 and 30.
    	    		        echo += echoStart*15;

        	        		echoStart++;
        		    	}
	    		        else if(echo > 0)
   		    	            echo *= 60;
       	        		
       	        		// Any nonzero raw value restarts the spacing at 0.
       	        		echoStart = (rawEcho != 0)?0:echoStart;

				        String stopId = null;

                        int index = secno.equals("1") ? sn + minSequenceNo : sn + 1;

    	    	        if(eLots != null) {
        		    	    // eLots is keyed by the raw sn, not the shifted index.
        		    	    stopId = (String)eLots.get(sn);
				 	    }
			        	else {
		    	        	stopId = findStopIdBySequence(stopInfos, secno, index);
                        }

				 	    if(stopId == null) 
				  	       continue;

            		    if(busLocations == null) {
                            if(!cleared) {
                                EstimateTimeInfo.clear(routeId);
                                cleared = true;
                            }

                            if(busNamesStr != null && !busNamesStr.isEmpty()) {
                                // plateMap accumulates over both directions; a repeated stopId
                                // keeps the later names.
                                plateMap.put(stopId,busNamesStr);
                            }

                    		EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId, busNamesStr, "", "", echo, null);
					   	}
					   	else if(busNamesStr != null) {
		                    try {
							    if(!busNamesStr.isEmpty()) {
				    	            busNamesStr = busNamesStr.replace("@@","");
				    	            
									StopInfo stopInfo = findStopInfoByPrefix(stopInfos, secno, stopId);
	
   						     	    if(stopInfo != null)
	         		     	            busLocations.add(new BusLocationInfo(busNamesStr,stopInfo.lat(),stopInfo.log(),Integer.parseInt(secno),"0","0"));
							    }
          		    		}
		        	        catch(Exception ex) {
			                }
					   	}
				   	}

                    // Runs after each direction, so the last call holds both. When busLocations is
                    // given, plateMap stays empty.
                    EstimateTimeInfo.clearEstimatePlateNum(routeId);
                    EstimateTimeInfo.setEstimatePlateNum(routeId, plateMap);
			  	}

                // when only bus locations are wanted, the first route is enough
                if(busLocations != null) {
                    return true;
                }
    	    }
        	catch(Exception ex) {
	            retFlag = false;
        	}
        
        	// Reached after a caught failure too, so each route is marked done unless an early
        	// return left the method.
        	markDone(routeId);
		}
		
		return retFlag;
	}
}
