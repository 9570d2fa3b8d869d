/*
 * A serializable record of one map point with public, mutable fields. Every loader here fills all
 * seven fields through this one constructor.
 */
package com.calretro.busquery.googleplace;

import java.io.Serializable;

// 一個附近地點 (商家、攝影機、計程車招呼站、停車場...); 附近查詢結果的一筆
public class NearbyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public double lat;
	public double log;
	public String name;
	public String photoReference;	// 圖片 (攝影機影像網址等), 沒有時為 ""
	public String placeId;			// 地點代碼, 前綴表示種類 (例如 "luggage...")
	/**
	 * 0 when Google gives no rating. BusPositionData stores the bus speed here instead.
	 */
	public double rating;
	public String vicinity;		// 地址或說明

	public NearbyInfo(double lat, double log, String name, String photoReference, String placeId, double rating, String vicinity) {
		this.lat = lat;
		this.log = log;
		this.name = name;
		this.photoReference = photoReference;
		this.placeId = placeId;
		this.rating = rating;
		this.vicinity = vicinity;
	}
}
