/*
 * Builds a route-map link for a route id whose first three characters are a region prefix and
 * whose remainder is the local route id. A server-provided link is tried first when Config allows
 * it. Otherwise the prefix selects a fixed link, or a link built from the local id, the display
 * name or a stored lookup table.
 */
package com.calretro.busquerysystemtou;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.Gr;

public class BusRouteMap {
    public static String getUrl(String aRouteId, String sroutName)
    {
        // Ids of three characters or fewer have no local part, so no link is built.
        if(aRouteId.length() <= 3) return "";
        String url = "";
        try {
            // A null or empty server result, or any exception, falls through to the prefix table;
            // url then still holds that server value if no prefix below matches.
            if(Config.isRouteMapUrlFromServer(aRouteId))
            {
                url = Gr.getRouteMapOrScheduleUrl(aRouteId, sroutName, "0");
                if(url != null && !url.isEmpty())
                    return url;
            }
        }catch(Exception e){}
        String nation = aRouteId.substring(0, 3);
        String routeId = aRouteId.substring(3);
        if(nation.equals("dlr")) url = "https://www.ntmetro.com.tw/content/?parent_id=10425&type_id=10425";
        else if(nation.equals("kee")) url = "http://ebus.klcba.gov.tw/klebus/dmap/tw/map?rid=" + routeId + "&sec=0";
        else if(nation.equals("int") ||
                nation.equals("tai") ||
                nation.equals("hua") ||
                nation.equals("yil") ||
                nation.equals("nan") ||
                nation.equals("chc") ||
                nation.equals("cyc") ||
                nation.equals("cyi") ||
                nation.equals("yun") ||
                nation.equals("mia") ||
                nation.equals("hsn") ||
                nation.equals("hsc") ||
                nation.equals("pin"))
        {
            // The last character of the local id is dropped, so "int12340" yields "1234.jpg". The
            // length check above keeps routeId non-empty, so this substring cannot go negative.
            url = "http://web.taiwanbus.tw/TMSData/Schematic/file/"+ routeId.substring(0, routeId.length()- 1) +".jpg";
        }
        else if(nation.equals("tpe")||nation.equals("ntp")){
            // The lookup uses the full prefixed id; with no entry the link stays empty.
            String laptId = ReadBusInfoDB.londonLaptIdStopId.get(aRouteId);
            if(laptId != null)
            {
                url = "https://ebus.gov.taipei/MapOverview?nid="+laptId;
            }
        }
        else if(nation.equals("ksn")) url = "http://ibus.tbkc.gov.tw/bus/StopGraph.aspx?" + routeId + "_1";
        else if(nation.equals("tao")) url = "https://ebus.tycg.gov.tw/cms/api/route/"+routeId+"/map/latest";
        else if(nation.equals("tmr")) url = "http://www.metro.taipei/ct.asp?xItem=78479152&CtNode=70089&mp=122035";
        else if(nation.equals("kmr"))
        {
            url = "http://www.krtc.com.tw/images/newInnerSite/guide/guide_routemap.png";
        }
        else if(nation.equals("tam"))
        {
            url = "https://www.tymetro.com.tw/tymetro-new/tw/_pages/travel-guide/road.html";
        }
        else if(nation.equals("lat"))
        {
            url = "https://media.metro.net/documents/8f0fe43e-da3b-4a10-bd8e-4cfd54e30eb3.pdf";
        }
        else if(nation.equals("cta"))
        {
            // Only ids starting with "ctaL" get a link; other cta ids get none.
            if(aRouteId.startsWith("ctaL") )
            url = "http://rtachicago.org/files/documents/planyourtrip/TC-3%20Train%20Connections.pdf";
        }
        else if(nation.equals("edb"))
        {
            url = "https://www.lothianbuses.com/maps-and-times/network-maps/?service_name="+sroutName;
        }
        else if(aRouteId.startsWith("smr"))
        {
            url = "https://www.lta.gov.sg/content/ltaweb/en/public-transport/mrt-and-lrt-trains/train-system-map.html";
        }
        else if(aRouteId.startsWith("ttc"))
        {
            try {
                // The display name must be a whole number, zero-padded to three digits: "7" gives
                // "007map.gif". A non-numeric name leaves the link empty.
                int num = Integer.parseInt(sroutName);
                String routeNum = String.format("%03d", num);
                url = "http://www.ttc.ca/images/Route_maps/" + routeNum + "map.gif";
            }catch(Exception e){}
        }
        else if(nation.equals("htp"))
        {
            // the map code is the third "|"-separated field before "@"
            String[] arr = aRouteId.split("@")[0].split("\\|");
            // For "htpA|B|C@x", the part before "@" splits into three fields, and "C" names the
            // file.
            if(arr.length > 2)
            {
                url = "http://traffic.sipa.gov.tw/info/"+arr[2]+".pdf";
            }
        }
        return url;
    }
}
