/*
 * Builds the signed Authorization and x-date headers for requests to the MOTC transport data APIs
 * and picks the base URL each request should use. Each request signature comes from one id/secret
 * pair, taken from parallel arrays by shared index either at random or round-robin.
 * addPtxAuthHeaders and addTrafficAuthHeaders only sign URLs under their own root and count
 * requests for the log under one shared lock. setCustomKeys, setBaseUrl and setTraVersion change
 * static state that later header and URL calls read.
 */
package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.net.HttpURLConnection;
import java.util.HashMap;

// 交通部運輸資料流通服務平台 API 存取驗證標頭產生器
public class MotcAuth {

	/**
	 * Declared before baseUrl so it is already assigned when baseUrl is built during static
	 * initialization; changing it later has no effect on baseUrl.
	 */
	private static String pathSuffix = "";
	/**
	 * Besides building URLs, this is the prefix addPtxAuthHeaders checks, so replacing it through
	 * setBaseUrl also changes which URLs get signed.
	 */
	private static String baseUrl = "http://ptx.transportdata.tw/MOTC/" + pathSuffix;	// 基礎 URL
	private static String trafficUrl = "https://traffic.transportdata.tw/MOTC";
	private static String defaultVersion = "v2";			// 預設 API 版本編號
	public static String traVersion = "v3";     // TRA 資料 API 版本編號

	public static String emptyValue = "";

	/**
	 * Guards requestCount and rotateIndex, which every signing thread reads and writes.
	 */
	private static Object lock = new Object();	// 同步控制
	private static int requestCount = 0;		// 請求次數
	private static int rotateIndex = 0;			// 循環使用 App ID 和 App Key 的索引
	public static boolean randomSelection = true;	// true = 隨機使用 false = round robin
	public static boolean debugLog = false;			// 記錄除錯訊息

    private static boolean customKeysEnabled = false;

    /**
     * Holds only the ids from setCustomKeys, each prefixed with "@@" so decodeKey returns them
     * unchanged.
     */
    private static String[] customIds = null;
    private static String[] customSecrets = null;

    /**
     * Each entry goes through decodeKey before use, and the secret at the same index in appSecrets
     * is paired with it, so both arrays must stay the same length and order.
     */
    private static String[] appIds = {
        "9t5ecc2oaleh1s7ads8cbbfp4xaq2g2n9a3n0g9c2mefbv8y5wfh4o2ubt0w4y3i",
        "eoaf4lbh6yccem8a3a6z6b7e4s0gbh5y9s7m4g3s7n2obtfdfa4x3tap9f7d3k3z",
        "ad4tes5z8mda1h6g8nes5rbf4p4f8i0x8zcxax6t5qaa0q8iblddek0xateaapft",
        "2vah9rbcfh5k8bajapdm5mcm4h6a3n8yar2y2k9e2c1s5gel6kby3abjbbfp9p2l",
        "0h8rcy6y5w9f7x3z9bduaw2a4f6w6gbs8zezfe2i0z5veaeu7k8r0kbrboel5oah",
        "an6h0adb8l7i4iabbier5m4k4ydpauaz9s6vczew5p4aas4qfp6t5d8z2b6aegco",
        "anfudp8u8fefbedl6n0t3l2a4h0bbuan9s0i7cba8l8mbg7y5a2e9a1t7y1s3g6g",
        "0u1xbxdk1r3c5q4i3o4p0j2f4z4y7j4sbrah5y5bavbo8n0x1l2e8j0h9sfj6p5z",
        "frdd5nfkak1i5z4x5m8l9uab4l3f6edmbt5vei0e5rbk6zawbq4e7raw0q3raidn",
        "fo1t1wam7h1laq7h0ycr5y0r4g3t1s9gbvboft5ccg2lfefveqei0v2j9ucj0pfh",
        "az4f4x6e3y6f8p4x0o0g2pbc4x6p9z5baq3dfj3d9degdtcm4r8e9x7wek1w2vda",
        "8c5l8z6d4gei9u0wcubt6mav4p8xameybr7w9uflbobr4v8fas9w4v0zdofj2h3v",
        "akab4dck0j2wcg7aeb7k0s4p4obuahfkbu4o4u5o5ubcfg8s0baaeuaz9vcu4z9j",
        "du5yambd5u3k7x3udw7l2k2d4n7v6l3j9nbvem3aec7d7lel2k4rfg3makefbl7k",
        "du3z1wdk5r0gedcmekft3z7q4i4i7r6hac4kambp2pfg4j0sft4n7xfg4o8o5f8j",
        "8xch5uakeq6s5g0x5nctfa8x4y4i3e4j9obz8m7jdnee6p4t9b1kfj4dcz8o1i2l",
        "8naf6s9s2n5a8i0abmakee5g4pek5y5ibc1x0g8g4x1v7a3d4wcd9i8o9wcrbzev",
    };

    private static String[] appSecrets = {
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
    };

    private static String[] fallbackIds = {
        "eb9xaody3k8w9a2x8gdg2h4r4o5bfobzaj9q8wblbu5w6sdt5i2weqdgew2p6d7c",
        "cv2r6y2qdwcfab2f4jdoeh9g4u5h4z4q8jfjbp4qcw9w0aax1k4f4qaf2cdp0seb",
        "9aey0nbbcz2xaz9wel2zey1j4e6n1l6rbj3o2oaxcd5y4u1ldm2ifs2g2cfd1ret",
        "auaz2h6c7k1l9e8dccatbhdj4l8nfv7t8hae8e3i2s9qeg3w8o7d2bdo5ucq9c6l",
        "fu3c4iaudr0bfybd0jeravdf4z8u7mdsawaeczba6x3g4jbr8kfieobe7s2k6n1k",
        "2u3e5fftff2pem7l1v6b1s4s4a4ffp0o9z9q4q3b8a1l9r2v6t4efb2t7y0fcv9e",
        "2j0r1i9h0fbm9l8t6m7pdzdg4r3bbw8j8rcu9wdkfj6k2jbwem7keecl1j3p8e0g",
        "debq1pec7s7j0s0a6paj3qfg4afiekdbbi1s0uatbc4kcw6pbz6j7b3fctab4t0d",
        "4d5p4a7o8q6cbheqfeeb1o6q4aec8zab8maf1t6q3jdlbmesej7leteg3d2abv4o",
        "8r4qcofldb0negcjchcn3x8e4tcdaaenbo4b1ycfel5k1ben0n5b8z0bdpbx0o7x",
        "at2edz3paqeibvcl3r4k8hcc4m3m4meybw2r8xde6m7s5q6s6j5fdd6r8ceode7u",
        "3rahcg1h4n6cex2j9r3jbh6d4kel0edu8q8z4laabg3b6ofo4f0beh3g6tfx2feb",
        "fs8iaz7e3ybx0p9h1jcm6lfn4j0w4a5v9nbn5q7i0j8mds8h4qfcfveqfbfo7g6x",
        "9j6kch4ecv7v8h1hfv4p4c8k4u5n6g0b9hfxam0vbm1regco7l9ccb3t4r9e7t7k",
        "8l2t1pagbz9z5sbl8x6g0b3p4z0a5r6s9tdk5j0x3w4j2edmdyfpefanbh7s5yfa",
        "cudp4eak5z3o2kbj6xbtctfh4udo1u8q9z5t0x1h0m9j6k1qeibu6p9m9u5x5p5u",
        "8a6a5kba3abh3j1a1zeo0l7m4g9eci6r9q4k9h3z6sfh7f6ofqaf5cetfp3j4ebd",
        "dpelfsaoafbd3z7p0f0q8cdz4q7m2wfp8w6wbj3mac2d3q5e1m0c6ucu4m9m3c9s",
        "ff6udl9ffydfdd4s2j8odqem4vbzea7fby4f0qai6pcrbjfu2n3s8zft9fft7n4s",
        "4z4s5l0d0s7t7n8lafcv6yew4b3gfm4q8a3mfndg7g3scrdk8b7z8c8k7g2b9nen",
        "6q9w4bfp7h6z2ids6w2w0f0e4q7kck4qbxfw8k6rdp2xfy8eav4yba5p0t1p3a0n",
        "1yfs7g6a1bfrbf5s2c6rfden4n5g9depbn2d5rckbj5r3bai7o1rbdff1udp5mcb",
        "1u0scy1z5d9u2g8e8n6bap5c4r0wcoekaj2gaz2h4ufzeh0sfbcc1taf3r8a0q3i",
        "1w6x6o2x8bbp3abddg6zek4o4c7bapftbhct3sfe1lbiejbvek4c1h2g8bcj9y4w",
    };
    private static String[] fallbackSecrets = {
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
    };

    /**
     * Paired by index with trafficSecrets and read only when createAuthHeaders runs in mode 1.
     */
    private static String[] trafficIds = {
        "MrQjAyxqAiDhYbAgYsgmBfhmAmGkIiAkZcQwAp3hAfCw0yAgZeQlAe5tAdDxMeAfMhguAatvAzDbQkAlYrwoBnjgArGeYcAeLiQgAb5lAzGvQjAvMlApAqxtAyCu0lAqYbQnAe0dAcDrMjAqMxQqAjyrAyDoAyAsNjgwBsisAzDmUuAjMeQeAgyaAnGiMpAg",
    };

    private static String[] trafficSecrets = {
        "YOUR_TRAFFIC_APP_KEY",
    };

	// 取得 APP ID 數量
	public static int getAppIdCount() {
		return appIds.length;
	}

	// 產生連接網址
	public static String buildUrl(String type) {
		// A null type throws here. The match ignores case, so "Traffic" and "TRA" are treated like
		// their lower-case forms.
		if(type.toLowerCase().equals("traffic")){
			return trafficUrl;
		}
		if(type.toLowerCase().equals("tra")){
			return (baseUrl + traVersion);
		}else {
			return (baseUrl + defaultVersion);
		}

	}

	// 產生存取的 Header 參數
	private static HashMap createAuthHeaders(int mode) {
		String[] appId = appIds;
		String[] appKey = appSecrets;

		// Mode 1 selects the traffic pairs, and any other mode uses the regular or custom pairs.
		// Custom keys never apply to traffic requests.
		if(mode == 1){
			appId = trafficIds;
			appKey = trafficSecrets;
        } else {
	        // Custom api keys.
	        if(customKeysEnabled && customIds != null && customSecrets != null && customIds.length > 0) {
		        appId = customIds;
		        appKey = customSecrets;
	        }
        }
		
		int index = 0;
		
		// 選 App ID 和 Key
		if (randomSelection) {
			// 亂數取的 App ID 和 Key
			index = (int) (Math.random() * appId.length);
		} else {
			// 循環取的 App ID 和 Key
			synchronized (lock) {
				// The modulo keeps the index in range when the chosen array is shorter than the
				// one used last, for example after switching to fewer custom ids. With length 3
				// and rotateIndex 2, index is 2 and rotateIndex wraps to 0.
				index = rotateIndex % appId.length;
				rotateIndex = index + 1;
				if(rotateIndex >= appId.length) rotateIndex = 0;
			}
		}
		
		if(debugLog) {
			System.out.println(index + " " + appId[index]);
		}
		
		// The id is decoded, but the secret is used as stored.
		String id = decodeKey(appId[index]);
		String Key = appKey[index];
		// The same XDate is signed and returned, because the header declares x-date as the signed
		// field and the server checks it against the sent x-date header.
		String XDate = HMAC_SHA1.getServerTime();
		String hmac = "hmac username=\"" + id + "\", algorithm=\"hmac-sha1\", headers=\"x-date\", signature=\"";
		String crypto = HMAC_SHA1.getSignature(Key, XDate);

		hmac += crypto + "\"";

		// Keys are "xdate" and "auth". Callers cast the values back to String.
		HashMap hash = new HashMap();
		hash.put("xdate", XDate);
		hash.put("auth", hmac);
		return hash;
	}

	// 為 URL 連接加上標頭
	public static void addPtxAuthHeaders(String url, HttpURLConnection con) {
		// Requests outside the PTX root pass through without headers or a count.
		if(!url.startsWith(baseUrl)) {
			return;
		}
		
		// The counter is raised and logged under the lock so each logged request number is unique.
		synchronized (lock) {
			requestCount++;

			ReadBusInfoDB.log("**MOTC** " + (requestCount) + " : " + url);
		}
		
		HashMap hash = createAuthHeaders(0);
		String auth = (String) hash.get("auth");
		
		if(auth != null && !auth.isEmpty()) {
			con.setRequestProperty("Authorization", auth);
		}

		String xDate = (String) hash.get("xdate");
		
		if(xDate != null && !xDate.isEmpty()) {
			con.setRequestProperty("x-date", xDate);
		}
	}

	// 設定只循環使用
	public static void useRoundRobin(String[] keys) {
		randomSelection = false;
		// Builds one header set and discards it, which advances rotateIndex by one when
		// round-robin is now on.
		createAuthHeaders(0);
	}
	
	public static String getDefaultBaseUrl() {
		return baseUrl + defaultVersion;
	}

	// 基本資料 (捷運站、路線、站間行駛時間) 的根網址; 與 getDefaultBaseUrl 相同, 所以 addPtxAuthHeaders 會加簽章
	public static String getDefaultPropRoot() {
		return baseUrl + defaultVersion;
	}

	// 解碼用簡單程序加密過的 ID、KEY；"@@" 開頭的為未加密的自訂 ID
	public static String decodeKey(String id) {
		// For example "@@abc" returns "abc". Otherwise characters at even positions are kept, so
		// "aXbYcZ" gives "abc".
		if(id.startsWith("@@"))return id.substring(2);
		StringBuilder s = new StringBuilder();
		for(int i=0; i<id.length();i+=2) {
			s.append(id.charAt(i));
		}
		return s.toString();
	}

    /**
     * Does the same as addPtxAuthHeaders but for the traffic root and its own pairs. It shares
     * requestCount, so both kinds of request are numbered in one sequence.
     */
    public static void addTrafficAuthHeaders(String url, HttpURLConnection con) {
		if(!url.startsWith(trafficUrl)) {
			return;
		}
		
		synchronized (lock) {
			requestCount++;

			ReadBusInfoDB.log("**MOTC** " + (requestCount) + " : " + url);
		}
		
		HashMap hash = createAuthHeaders(1);
		String auth = (String) hash.get("auth");
		
		if(auth != null && !auth.isEmpty()) {
			con.setRequestProperty("Authorization", auth);
		}

		String xDate = (String) hash.get("xdate");
		
		if(xDate != null && !xDate.isEmpty()) {
			con.setRequestProperty("x-date", xDate);
		}
    }

    public static String getV3BaseUrl(){
	    // Always appends "v3" literally and does not read traVersion.
	    return baseUrl+"v3";
    }

    public static void setCustomKeysEnabled(String flagStr){
	    // Only the exact string "1" enables custom keys. Null or anything else disables them.
	    customKeysEnabled = (flagStr != null) && flagStr.equals("1");
    }

    public static void setCustomKeys(String keys){

	    try{
	    	// A null keys string throws here, and the catch below swallows the exception.
	    	String[] pairs = keys.split(",");

	    	// The input is read as alternating id,secret items. Integer division drops a trailing
	    	// unpaired item from the sizing.
	    	String[] newIds = new String[appIds.length + pairs.length/2];
		    String[] newSecrets = new String[appSecrets.length + pairs.length/2];

		    String[] newCustomIds = new String[pairs.length/2];
		    String[] newCustomSecrets = new String[pairs.length/2];

		    int c = 0;

		    for(int i=0;i<appIds.length;i++){
		    	newIds[c] = appIds[i];
			    newSecrets[c] = appSecrets[i];
			    c++;
		    }

		    // With an odd item count, pairs[i+1] reads past the array and throws. The catch then
		    // leaves every field unchanged.
		    for(int i=0;i<pairs.length;i+=2){
		    	newIds[c] = "@@" + pairs[i];
			    newSecrets[c] = pairs[i+1];

			    newCustomIds[i/2] = "@@" + pairs[i];
			    newCustomSecrets[i/2] = pairs[i+1];

			    c++;
		    }

		    // The fields are assigned only after both loops finish, so a failure part-way leaves
		    // the previous key lists intact. Custom pairs are appended after the built-in ones, so
		    // random and round-robin selection can also pick them when the custom flag is off.
		    appIds = newIds;
		    appSecrets = newSecrets;
		    customIds = newCustomIds;
		    customSecrets = newCustomSecrets;
	    }
	    catch(Exception ex){
	    	// Ignore.
	    }
    }

    public static void setBaseUrl(String base){
	    // Replaces the whole root, including any pathSuffix, and the PTX signing prefix check uses
	    // the new value.
	    baseUrl = base;
    }

    public static void setTraVersion(String ver){
    	traVersion = ver;
    }
}
