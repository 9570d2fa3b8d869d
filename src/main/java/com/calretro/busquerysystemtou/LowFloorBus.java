/*
 * Holds two static tables filled from line-based input streams: a set of low-floor bus ids, and a
 * map from operator keys to display names in one language. getOperatorName joins a route's company
 * codes from ReadBusInfoDB with that map. readOperatorName must run first; otherwise a route with
 * companies yields "".
 */
package com.calretro.busquerysystemtou;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

public class LowFloorBus {
    private static HashSet<String> lowFloorBus = new HashSet<>();
    private static HashMap<String, String> operatorName = new HashMap<>();


    /**
     * Each line is added as-is; repeated calls add to the set without clearing it, and a null read
     * is ignored.
     */
    public static void readLowFloorBus(InputStream inputStream){
        String[] DATA = FileUtil.readLine(inputStream);
        if(DATA == null)
            return;

        for(String bus:DATA){
            lowFloorBus.add(bus);
        }
    }

    public static boolean isLowFloorBus(String id){
        return lowFloorBus.contains(id);
    }

    /**
     * Each line is "key|first@second". The first name is kept, or the second when language
     * contains "en". Lines without a second field or without exactly one "@" are skipped, and a
     * repeated key overwrites the earlier entry.
     */
    public static void readOperatorName(InputStream inputStream, String language){
        try {
            String[] DATA = FileUtil.readLine(inputStream);
            if(DATA == null)
                return;

            for(int i = 0;i < DATA.length;i++){
                String[] row = DATA[i].split("\\|");
                if(row.length >= 2){
                    String[] names = row[1].split("@");
                    if(names.length == 2){
                        String name = names[0];
                        if(language != null && language.toLowerCase().contains("en"))
                            name = names[1];

                        operatorName.put(row[0],name);
                    }
                }
            }
        }catch (Exception e){

        }
    }

    public static String getOperatorName(String id){
        try{
            RouteInfo info = ReadBusInfoDB.getRouteInfo(id);
            if(info == null || info.companyName == null || info.companyName.isEmpty())
                return null;

            // The first three characters of the route id prefix each company code. For example,
            // "XYZ123" with companies "A&B" looks up "XYZA" and "XYZB" and joins the names found
            // with ",". Ids shorter than 3 characters throw and return null.
            String areaId = id.substring(0,3);
            String[] companys = info.companyName.split("&");
            StringBuilder name = new StringBuilder();

            for(int i = 0;i < companys.length;i++){
                String companyName = operatorName.get(areaId + companys[i]);
                if(companyName == null || companyName.isEmpty())
                    continue;

                if(!name.toString().isEmpty())
                    name.append(",");

                name.append(companyName);
            }

            return name.toString();
        }catch (Exception e){

        }
        return null;
    }
}
