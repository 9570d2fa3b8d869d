/*
 * Maps nearby-place type keys to display names, icon resource ids and fixed list positions.
 * AllType and AllTypeName are parallel arrays: the key at index i belongs to the name at the same
 * index. The static initializer builds the two lookup maps from them, and the index fields point
 * into them. TypeIcon is a separate flat list of key and id pairs that getTypeIcon searches
 * directly.
 */
package com.calretro.busquerysystemtou.nearby;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NearbyTypes {

    // pairs of type and drawable resource id
    public static String[] TypeIcon = {
            "trafficcamera", "2131099833",
            "highwaycamera", "2131099833",
            "parkinglot", "2131099836",
            "cafe", "2131099892",
            "subway_station", "2131100029",
            "food", "2131099951",
            "restaurant", "2131100078",
            "speedcamera", "2131100065",
            "train_station", "2131100200",
            "hospital|doctor|dentist", "2131099978",
            "toilet", "2131100193",
            "school|university", "2131100119",
            "lodging", "2131099979",
            "bank", "2131099784",
            "gas_station", "2131099958",
            "grocery_or_supermarket|convenience_store", "2131100171",
            "beauty_salon|hair_care", "2131099786",
            "clothing_store", "2131099890",
            "bar|night_club", "2131099785",
            "shoe_store", "2131100145",
            "movie_theater", "2131100177",
            "shopping_mall|department_store", "2131100171",
            "florist", "2131099949",
            "book_store", "2131099795",
            "aquarium", "2131099744",
            "veterinary_care", "2131100063",
            "furniture_store", "2131099957",
            "pharmacy", "2131100064",
            "electronics_store|electrician", "2131099927",
            "bicycle_store", "2131099788",
            "bakery", "2131099783",
            "laundry", "2131099991",
            "library", "2131099993",
            "locksmith", "2131100007",
            "luggage", "2131100008",
            "BusPosition", "2131099810",
            "TAXISTAND", "2131100175",
            "MASK", "2131100020"};

    // mapping from type to typename
    public static HashMap<String, String> typeNameMapping;
    /**
     * Reverse of typeNameMapping, from display name back to type key, built from the same two
     * arrays.
     */
    public static HashMap<String, String> nameTypeMapping;

    /**
     * Holds 44 keys in the same order as AllTypeName; the index fields below rely on this order,
     * for example AllType[23] is "gas_station". Keys joined with '|' are single keys, not
     * alternatives.
     */
    public static String[] AllType = {
            "food", "cafe", "luggage", "restaurant", "bakery",
            "subway_station", "point_of_interest", "bike", "speedcamera", "trafficcamera",
            "highwaycamera", "toilet", "parkinglot", "train_station", "hospital|doctor|dentist",
            "grocery_or_supermarket|convenience_store", "beauty_salon|hair_care", "lodging", "clothing_store", "bar|night_club",
            "shoe_store", "movie_theater", "shopping_mall|department_store", "gas_station", "school|university",
            "florist", "electronics_store|electrician", "pharmacy", "bank", "travel_agency",
            "book_store", "library", "post_office", "laundry", "locksmith",
            "bicycle_store", "car_repair", "furniture_store", "real_estate_agency", "veterinary_care",
            "aquarium", "BusPosition", "TAXISTAND", "MASK"};

    /**
     * Must stay the same length and order as AllType, since each name is paired with the key at
     * its index.
     */
    public static String[] AllTypeName = {
            "美食小吃","咖啡點心","行李寄放","餐廳","烘焙","捷運站",
            "景點","YouBike", "測速照相","交通路況","國道路況","公共廁所",
            "停車場","火車站","醫院","超商","美容美髮","旅館","服飾店",
            "酒吧","鞋店", "電影院","購物中心","加油站","學校","花店",
            "電器行","藥局","銀行","旅行社","書局","圖書館","郵局",
            "洗衣店","鎖店","自行車行","汽機車行","家俱行","房屋仲介",
            "寵物店","水族館","公車動態位置","計程車招呼站", "口罩地圖" };

    // normal type index
    public static int foodIndex = 0;
    public static int coffeeIndex = 1;
    public static int luggageIndex = 2;
    public static int subwayIndex = 5;
    public static int poiIndex=6;//point_of_interest
    public static int bikeIndex = 7;
    public static int highwayIndex = 10;
    public static int toiletIndex = 11;
    public static int parkingLotIndex = 12;
    public static int gasStationIndex = 23;
    public static int trafficIndex = 9;
    /**
     * The last three positions of both arrays, 41 to 43.
     */
    public static int buspositionIndex = 41;
    public static int taxiStandIndex = 42;
    public static int maskIndex = 43;

    // special type index
    public static ArrayList<Integer> specialNameIndex;

    static {
        // Loops over AllType.length but also reads AllTypeName[i], so a shorter AllTypeName would
        // throw during class initialization.
        typeNameMapping = new HashMap<String, String>();
        for (int i = 0; i < AllType.length; i++) {
            typeNameMapping.put(AllType[i], AllTypeName[i]);
        }

        // If two names were equal, the later index would win, so each name should be distinct.
        nameTypeMapping = new HashMap<String, String>();
        for (int i = 0; i < AllTypeName.length; i++) {
            nameTypeMapping.put(AllTypeName[i], AllType[i]);
        }

        // Copies the current values of the six index fields into the list, so later assignments to
        // those fields do not change it.
        specialNameIndex= new  ArrayList<Integer>(
                Arrays.asList(bikeIndex, poiIndex, luggageIndex, buspositionIndex, taxiStandIndex,maskIndex));
    }

    /**
     * Returns null for a name not in AllTypeName.
     */
    public static String getType(String name) {
        return nameTypeMapping.get(name);
    }

    /**
     * Returns null for a key not in AllType, including single parts of a '|' key such as "doctor".
     */
    public static String getName(String type) {
        return  typeNameMapping.get(type);
    }

    /**
     * Linear scan for an exact match, returning the first matching index or -1. A null argument
     * throws, since equals is called on it.
     */
    public static int getNameIndex(String nameValue) {
        for (int i = 0; i < AllTypeName.length; i++) {
            if (nameValue.equals(AllTypeName[i])) {
                return i;
            }
        }
        return -1;
    }

    // when the names are confusing, we just match it.
    public static String matchConfusingName(String nameValue) {

        // Substring match in array order, so the earliest name in AllTypeName that appears
        // anywhere in the value wins. For example, a value containing both AllTypeName[3] and
        // AllTypeName[1] yields AllTypeName[1].
        for (int i = 0; i < AllTypeName.length; i++) {
            if (nameValue.contains(AllTypeName[i])) {
                // first type name contained in the value
                return AllTypeName[i];
            }
        }
        // no type name found, keep the value unchanged
        return nameValue;
    }

    /**
     * Scans TypeIcon two entries at a time, comparing only even slots, and parses the following
     * slot as an int. Matching is exact, so "hospital" alone gives -1, as do keys listed in
     * AllType but absent from TypeIcon such as "bike" or "post_office". A null type also gives -1.
     */
    public static int getTypeIcon(String type) {
        for (int i = 0; i < TypeIcon.length; i+=2) {
            if (TypeIcon[i].equals(type)) {
                return Integer.parseInt(TypeIcon[i + 1]);
            }
        }
        return -1;
    }
}
