/*
 * Builds CSV text of road traffic cameras per region from two JSON feeds and writes it to files.
 * fetchCctvTraffic downloads the camera list, turns it into one line template per camera id
 * through buildCctvMap, then downloads the live feed and fills each template's "$" with that
 * camera's stream url in buildTrafficLines. downloadWithRetry performs the HTTP GET for both
 * requests, and exportTrafficCsv joins the results of several regions and writes them to a single
 * file.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.MotcAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficExporter
{

	public static final String BOM = "\uFEFF";
	
	public boolean verbose = false;
	public String lastResult = "";
	public HashMap cache = new HashMap();
	public Object lock = new Object();
	public String prefix = "";
	public String suffix = "";
	
	/**
	 * Sent as the User-Agent header on every request made by downloadWithRetry.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; "  + "Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " + 
			  "Chrome/69.0.3497.100 Safari/537.36";
	private boolean fetching = false;
	private JSONArray results = new JSONArray();
	private StringBuilder builder;
	private String [] tokens;

	// Sets the default HTTPS socket factory from a TLS context that uses the platform's trust managers.
	private static void installDefaultSsl() {
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());


			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Splits region on commas, so "tpe,ntp" yields two fetches, and joins the non-empty results
	 * with newlines; regions that fail add nothing and produce no blank line.
	 */
	public static void exportTrafficCsv(String region, String path) throws JSONException
	{
		TrafficExporter fetcher = new TrafficExporter();
		fetcher.verbose = true;
		String [] tokens = region.split(",");
		String data = "";
		for (int i=0; i<tokens.length; i++)
		{
			System.out.println("Process " + tokens[i]);
			String regionData = fetcher.fetchCctvTraffic(tokens[i]);
			if (regionData.isEmpty() == false)
			{
				if (data.isEmpty() == false)
					data += "\n";
				data += regionData;
			}
		}
		
		// The file is still written when every region failed, in which case it contains empty
		// text.
		FileUtil.writeFile(path, data);
		System.out.println("Traffic data in taiwan are written to " + path);
	}

	/**
	 * Writes five CSV files, each grouping one or more region codes.
	 */
	public static void exportAll(String [] args) throws JSONException
	{
		// The files go into tmp/, so it must exist first.
		new File("tmp").mkdirs();
		exportTrafficCsv("tao,pin,hsc", "tmp/taopinhsctrafficimage.csv");
		exportTrafficCsv("tpe,ntp", "tmp/tpentptrafficimage.csv");
		exportTrafficCsv("NFB,THB", "tmp/highwaytrafficimage.csv");
		exportTrafficCsv("tan", "tmp/tainantrafficimage.csv");
		exportTrafficCsv("ksn", "tmp/kstrafficimage.csv");
	}
	
	public String fetchCctvTraffic(String city) throws JSONException
	{
		fetching = false;
		
		// A non-empty mapped code replaces the given one; a null or empty result keeps the
		// original code.
		String newCity = CityCodeMapper.mapCityCode(city);
		if (newCity != null && newCity.isEmpty() == false)
			city = newCity;
		// The same city code and $top limit are used for both the camera list request and the live
		// request below.
		String url = MotcAuth.buildUrl("traffic") + "/v1/Road/Traffic/CCTV/" + city + "?$top=30000&$format=JSON";
		// An attempt count of 1 means a single try with no retry.
		String json = downloadWithRetry(url, "", 1);
		if (json == null)
			return "";
		JSONArray trafficInfo = null;
		try {
			trafficInfo = new JSONArray(json);
		} catch (Exception e) {
		}
		// Unparseable JSON leaves trafficInfo null, so a parse failure returns an empty string,
		// just as a failed download does.
		if (trafficInfo == null)
			return "";
		
		HashMap cctvMap = buildCctvMap(trafficInfo);
		
		url = MotcAuth.buildUrl("traffic") + "/v1/Road/Traffic/Live/CCTV/" + city + "?$top=30000&$format=JSON";
		json = downloadWithRetry(url, "", 1);
		if (json == null)
			return "";
		JSONArray trafficLive = null;
		try {
			trafficLive = new JSONArray(json);
		} catch (Exception e) {
		}
		if (trafficLive == null)
			return "";
		
		return buildTrafficLines(trafficLive, cctvMap);
	}
	
	/**
	 * Makes up to nTry GET attempts and returns the body of the first reply with HTTP 200, or null
	 * when all attempts fail or nTry is zero or less.
	 */
	public String downloadWithRetry(String urlAddress, String httpPath, int nTry)
	{
		String res = null;
		HttpURLConnection urlConnection = null;
		HttpsURLConnection httpsConnection = null;
		// Matches "https" anywhere in the lowercased address, not only at the scheme.
		boolean isHttps = urlAddress.toLowerCase().contains("https");
		
		while (nTry > 0)
		{
			try
			{
				if (verbose)
					System.out.println("[BUS] Downloading ...." + urlAddress);
				URL url = new URL(urlAddress);
				
		        //create the new connection
				urlConnection = (HttpURLConnection)url.openConnection();
				if (isHttps)
					httpsConnection = (HttpsURLConnection)url.openConnection();
				
	            //set up some things on the connection
				if (isHttps)
		            httpsConnection.setRequestMethod("GET");
				else
		            urlConnection.setRequestMethod("GET");
				
				if (isHttps)
				{
		            httpsConnection.setConnectTimeout(10000);
		            httpsConnection.setReadTimeout(10000);
				}
				else
				{
		            urlConnection.setConnectTimeout(10000);
		            urlConnection.setReadTimeout(10000);
				}
				if (isHttps)
				{
					httpsConnection.setRequestProperty("User-Agent", USER_AGENT);
					MotcAuth.addTrafficAuthHeaders(urlAddress, httpsConnection);
				}
				else
				{
					urlConnection.setRequestProperty("User-Agent", USER_AGENT);
					MotcAuth.addTrafficAuthHeaders(urlAddress, urlConnection);
				}
								

				if (isHttps)  
		            installDefaultSsl();
				int responseCode = -1;
				if (isHttps)
					responseCode = httpsConnection.getResponseCode();
				else
					responseCode = urlConnection.getResponseCode();
	            // Any status other than 200 leaves res null, so the loop uses up one attempt and
	            // tries again.
	            if (responseCode == HttpURLConnection.HTTP_OK)
	            {
	    	           // fetch all the text data 
	    				InputStream qr;
	    				StringBuilder buffer = new StringBuilder();
	    				if (isHttps)
	    					qr = httpsConnection.getInputStream();
	    				else
	    					qr = urlConnection.getInputStream();  
	    			    InputStreamReader isr = new InputStreamReader(qr);
	    			    BufferedReader br = new BufferedReader(isr);
	    			    try
	    			    {
	    			    String everything;
	    			    // readLine drops the line terminators, so a multi-line body comes back
	    			    // joined with no separators.
	    			    while ((everything = br.readLine()) != null)
	    			    {
	    			       buffer.append(everything);
	    			    } 
	    			    }
	    			    finally
	    			    {
	    			    br.close();
	    			    isr.close();
	    			    qr.close();
	    			    }
	    			    res = buffer.toString();
	    			    if (verbose)
	    			    	System.out.println("File downloaded to " + httpPath);
	            }
	            else
	            	if (verbose)
	            		System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.err.println(urlAddress);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
	            if (isHttps && httpsConnection != null)
	            	httpsConnection.disconnect();
	            else if (urlConnection != null)
	            	urlConnection.disconnect();
			}

			// Stops after the first attempt that produced a body; otherwise the counter goes down
			// and the loop repeats until it reaches zero.
			if (res != null)
				break;

			nTry--;		
			if (verbose)
				System.err.println("Retry downloading http, nTry=" + nTry);
		}

		return res;
	}

	/**
	 * Produces one CSV line for each live entry whose CCTVID has a template in cctvMap; entries
	 * with no template are skipped, and the lines are separated by newlines with no trailing
	 * newline.
	 */
	public String buildTrafficLines(JSONArray trafficLive, HashMap cctvMap) throws JSONException
	{
		StringBuilder builder = new StringBuilder();
		
		for (int i=0; i<trafficLive.length(); i++)
		{
			JSONObject jobj = trafficLive.getJSONObject(i);
			// getString throws JSONException when CCTVID or Url is absent, which aborts the whole
			// build.
			String cctvId = jobj.getString("CCTVID");
			String url = jobj.getString("Url");
			
			String prefix = (String)cctvMap.get(cctvId);
			if (prefix != null)
			{
				// Commas in the url become "@@" so the url cannot add extra CSV columns.
				if (url.contains(","))
				{
					url = url.replace(",", "@@");
				}
				String line = prefix.replace("$", url );
				if (builder.toString().isEmpty() == false)
					builder.append("\n");
				builder.append(line);
			}
		}
		System.out.println("Traffic Live: " + trafficLive.length());
		return builder.toString();
	}
	
	/**
	 * Maps each CCTVID to a template of the form roadSection,$,Px,Py; when an id appears twice,
	 * the later entry replaces the earlier one.
	 */
	public HashMap buildCctvMap(JSONArray jarray) throws JSONException
	{
		HashMap cctvMap = new HashMap();
		
		for (int i=0; i<jarray.length(); i++)
		{
			JSONObject jobj = jarray.getJSONObject(i);
			String cctvId = jobj.getString("CCTVID");
			String roadSection = jobj.getString("RoadSection");
			// Commas are removed so the road section stays a single CSV column.
			roadSection = roadSection.replace(",", "");
			String px = jobj.get("Px").toString();	//Px/Py may be non-string JSON values
			String py = jobj.get("Py").toString();
			// For instance, RoadSection "A, B" with Px 121.5 and Py 25.0 gives the template "A
			// B,$,121.5,25.0".
			String entry = roadSection + ",$," + px + "," + py;
			cctvMap.put(cctvId, entry);
		}
		System.out.println("Traffic Info: " + jarray.length());
		return cctvMap;
	}
}
