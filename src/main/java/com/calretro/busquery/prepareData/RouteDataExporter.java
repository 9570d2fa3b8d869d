/*
 * Exports a filtered part of a city bus database as comma-separated text files and zips them. It
 * reloads the ReadBusInfoDB and ReadStopInfo data from the busnewtpedb subfolder and walks routes
 * in comparator order. A route is kept if its departure, destination or name, or any of its stop
 * names, contains one of the listed place strings. Stop rows, route rows and the set of
 * stop-location ids are gathered in memory, then written as files together with the subroute CSV,
 * a count summary, a tag and a copied idmap. main runs the export for "citydb2" with a timestamp
 * tag.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipWriter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class RouteDataExporter {

	public static void main(String[] args) {
		exportIntercityData("citydb2", new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
	}
	
	/**
	 * An IOException is printed and rethrown unchecked, so the export fails after its files were
	 * already written.
	 */
	public static void zipDirectory(String src,String dst) {
		System.out.println("Zipping ..." + src);
		ZipWriter zipWriter = new ZipWriter();
		try {
			zipWriter.zip(src, dst);
		} catch (IOException e) {
			System.err.println(e);
			throw new UncheckedIOException(e);
		}
	}
	
	public static String exportIntercityData(String cityDbFolder, String exportFolderVersion) {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(cityDbFolder + "/busnewtpedb",null);
		final String subrouteCsv = ReadBusInfoDB.makeSubRouteIdCsv();
		
		HashSet <String> allRouteids = ReadBusInfoDB.allRouteIdList;
		HashSet <String> stopLocationIds = new HashSet();
		// keep only routes that pass through the Taoyuan area
		StringBuilder routes = new StringBuilder();
		StringBuilder stops = new StringBuilder();
		ArrayList<String> routeList = new ArrayList<String>();
		routeList.addAll(allRouteids);
		Collections.sort(routeList,new RouteIdComparator2());
		for(String routeid : routeList) {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeid);
			ArrayList<StopInfo> stopInfoArray = ReadStopInfo.getStopInfoByRouteId(routeid);
			boolean write = false;
			if(ri.departure.contains("桃園") || ri.destination.contains("桃園") || ri.name.contains("桃園")) { //名字包含桃園的→肯定有選到
				write = true;
			}
			for(StopInfo stopInfo : stopInfoArray) {				
				String name = stopInfo.nameSrc();
				if(name.contains("楊梅") || name.contains("桃園") || name.contains("南崁") || name.contains("林口") || name.contains("龜山") ||name.contains("蘆竹") || name.contains("大園")) {
					// Stop names containing either of these strings are passed over for the next
					// stop, so they alone never select a route.
					if(name.contains("樹林口") || name.contains("龜山路")){
						continue;
					}
					System.out.println(name);
					write = true;
					break;
				}
			}
			
			if(write) {
				//寫stop
				System.out.println(ri.name + " : " + ri.departure + "-" + ri.destination);
				for(StopInfo stopInfo : stopInfoArray) {
					// A newline goes before every row but the first, so the file has no trailing
					// newline.
					if(!stops.toString().isEmpty())
					stops.append("\n");
					stops.append(stopInfo.goBack+","+
							stopInfo.sequenceNo+","+
							stopInfo.routeId+","+
							stopInfo.stopId+","+
							stopInfo.stopLocationId);//goback,sequenceno,routeid,stopid,stoplocid
					// The HashSet keeps one entry for each location id shared by several routes.
					stopLocationIds.add(stopInfo.stopLocationId);
				}
				
				//寫route
				if(!routes.toString().isEmpty())
				routes.append("\n");
				String company = ri.companyName;
				// The company is appended to the English name field after "##" only when it is
				// non-empty.
				if(!company.isEmpty()) {
					company = "##"+company;
				}						
				// Field order is destination, departure, name, routeId, English name plus company,
				// English destination, English departure, name.
				routes.append(ri.destination+","+
						ri.departure+","+
						ri.name+","+
						ri.routeId+","+
						ri.nameEng+company+","+
						ri.destinationEng+","+
						ri.departureEng+","+
						ri.name);
			}
				
		}			
		
		// save the locations of all stops of the selected routes [stoplocation file]
		StringBuilder stopLocation = new StringBuilder();
		ArrayList<String> stopLocationList = new ArrayList<String>();
		stopLocationList.addAll(stopLocationIds);
		Collections.sort(stopLocationList,new StopLocationIdComparator());
		for(String locationid : stopLocationList){
			StopLocation sl = ReadBusInfoDB.stopLocationIdMap.get(locationid);
			if(stopLocation.toString().isEmpty() == false)
			stopLocation.append("\n");
			stopLocation.append(sl.locationId+","+
					sl.lon+","+
					sl.name+","+
					sl.lat+","+
					sl.nameEng+","+
					sl.nameSrc);
		}
		
		String folder =	cityDbFolder+"/bustaoyuanintercity";
		
		File intercityFolder = new File(folder);
		if(intercityFolder.exists() == false) {
			intercityFolder.mkdirs();
		}
		FileUtil.writeFile(folder+"/stoplocation", stopLocation.toString());
		FileUtil.writeFile(folder+"/stop", stops.toString());
		FileUtil.writeFile(folder+"/route", routes.toString());
		FileUtil.writeFile(folder+"/subroute", subrouteCsv);
		// Must run after the route, stoplocation and stop files are written, because it reads them
		// back to count lines.
		writeRouteSummary(folder,exportFolderVersion);
		try {
			// A failure to read idmap is only printed; the export continues and the zip has no
			// idmap file.
			String idmapContexnt = FileUtil.read(cityDbFolder+"/busnewtpedb/idmap","UTF-8");
				FileUtil.writeFile(folder+"/idmap", idmapContexnt);
			} catch (IOException e) {
				e.printStackTrace();
			}
				
		zipDirectory(folder, folder+".zip");
		// Returns only the folder name, not its full path.
		return "bustaoyuanintercity";
	}
	
	/**
	 * Writes "routes-stoplocations-stops", using the lengths of the arrays FileUtil.readLine
	 * returns, plus the tag file; any exception is printed and skipped.
	 */
	public static void writeRouteSummary(String folder, String tag) {
		try {
			int routeCount = FileUtil.readLine(folder+"/route").length;
			int stoplocCount = FileUtil.readLine(folder+"/stoplocation").length;
			int stopCount = FileUtil.readLine(folder+"/stop").length;
			FileUtil.writeFile(folder+"/routecount.txt", routeCount+"-"+stoplocCount+"-"+stopCount);
			FileUtil.writeFile(folder+"/routetag", tag);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
