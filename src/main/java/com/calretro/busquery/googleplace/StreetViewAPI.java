/*
 * Builds Street View image URLs using a static, replaceable list of keys, with one key picked at
 * random per call. setAPI replaces that list from a comma-separated string and decrypts each entry
 * when encoded is true. enableAPI switches URL building off, and getPhotoUrl then returns an empty
 * string.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.ApiKeyCipher;

public class StreetViewAPI {
	public static boolean apiEnableFlag = true;
	private static String[] apiKeys = {
		"AlIwzkawSkyzBhVzFpKkxzYfSzyfifVtfjXanm8mFpEoveGx-bLhcbvumnHwKs9iVyYtTcknEmBiMp",
		"AzIozoaxSgysBbbzseacexIehseucpbjSdjlbdlrdpIh4j1kcd5vIy7lAhLe_igy-elwbuvvhdxpMq",
		"AyIkzbalSjybCyWm1lko4qzx0swfaglvOfDtAlnzYfSqarmqCfowIystSlXl0pwu9ubjGmEyWgyz0a",
		"AqIlzlaxSxygBirfhexySmgiwuguYasr1fdd9qyw1p0wzmqjCjMdvg0zyi8trbnseebeZzAn0x4sAm"
		};
	
	public static void enableAPI(boolean enable)
	{
		apiEnableFlag = enable;
	}
	
	public static void setAPI(String baseKEY, boolean encoded)
	{
		try {
			String[] keys = baseKEY.split(",");	
			if (keys.length>0) {
				apiKeys = new String[keys.length];
				for (int i=0; i<keys.length; i++)
					if (encoded==false)
						apiKeys[i] = keys[i];
					else
						apiKeys[i] = ApiKeyCipher.decrypt(keys[i]);
			}
		} catch (Exception e) {
		}
	}
	
	public static String getPhotoUrl(int width, int height, double Lat, double Lng, int heading, int pitch)
	{
		if (apiEnableFlag==false)  
			return "";
		
		String urlStr = "https://maps.googleapis.com/maps/api/streetview?size=" + width + "x" + height;
		urlStr += "&location="+Lat+","+Lng;
		urlStr += "&heading=" + heading;
		urlStr += "&pitch=" + pitch;
		// Math.random is below 1, so the index stays within 0 to length minus 1; with 4 keys and
		// 0.6 it is 2.
		int iApiKeyIndex = (int)(apiKeys.length * Math.random());
		// Every stored key passes through NearbyAPI.dec before it goes into the URL, including
		// keys set through setAPI.
		urlStr += "&key=" + NearbyAPI.dec(apiKeys[iApiKeyIndex]);
		
		return urlStr;
	}
	
	public static void main(String[] args)
	{
		String url = StreetViewAPI.getPhotoUrl(300, 600, 46.414382, 10.013988, 0, 0);
		System.out.println(url);
	}
}
