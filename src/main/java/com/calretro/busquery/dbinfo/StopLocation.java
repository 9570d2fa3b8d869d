package com.calretro.busquery.dbinfo;

// 站位: stoplocation 檔的一行 (id,lon,name,lat,english,nameSrc)
public class StopLocation {
	public String locationId;	// 含城市代碼的站位 id, 不含 "@@秒數"
	public double lon;
	public double lat;
	public String name;			// 依載入語言的站名 (英文時為 english 欄, 空白時用中文)
	public String nameEng;
	public String nameSrc;		// 原始中文站名

	public StopLocation(String locationId, double lon, String name, double lat, String nameEng, String nameSrc) {
		this.locationId = locationId;
		this.lon = lon;
		this.name = name;
		this.lat = lat;
		this.nameEng = nameEng;
		this.nameSrc = nameSrc;
	}
}
