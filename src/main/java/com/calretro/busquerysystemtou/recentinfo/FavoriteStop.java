/*
 * Keeps the user's favorite bus stops in groups, each group being a text file under
 * Config.rootPath named favoriteStopFile plus "__" and the group key; the bare favoriteStopFile
 * holds the "@@" group. Side files hold deleted groups, group order, aliases, icon indices and
 * three on/off flags. getFolder reads all of these, refreshes the static flags and builds the
 * ordered group list that most other methods walk. When the default-group flag is on, groups that
 * Translation describes by route-name patterns are built from ReadBusInfoDB route names and
 * cached, not read from a file. All the files can be zipped to a backup folder and later extracted
 * back over the root path.
 */
package com.calretro.busquerysystemtou.recentinfo;

import android.os.Build;
import android.os.Environment;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.DBResource;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipFile;

public class FavoriteStop {
    public static final int MAXRECENTQUERY = 10;
    /**
     * Group files are this path with "__" and the group key appended; the "@@" group uses the path
     * alone, as getFileName shows.
     */
    public static String favoriteStopFile = Config.rootPath + "/favoriteStop.txt";
    public static String favoriteStopDeletedGroupFile = Config.rootPath + "/deletedStopGroup.txt";
    public static String favoriteStopGroupOrderFile = Config.rootPath + "/StopGroupOrder.txt";
    public static String favoriteStopAliasFile = Config.rootPath + "/aliasfavoriteStop.txt";
    public static String favoriteStopIconFile = Config.rootPath + "/iconfavoriteStop.txt";
    public static String favoriteStopUseAllFile = Config.rootPath + "/useAllfavoriteStop.txt";
    public static String favoriteStopIconPositionFile = Config.rootPath + "/iconPositionfavoriteStop.txt";
    public static String favoriteStopDefaultGroupFile = Config.rootPath + "/defaultGroupfavoriteStop.txt";

    /**
     * Joins the base file name to a group key in file names; getFolder splits listed names on it,
     * so "favoriteStop.txt__Work" yields the key "Work".
     */
    public static String folderSpliter = "__";
    /**
     * Key of the group stored in the bare favoriteStopFile; getFileName, addNewFolder and
     * deleteFolder map it to that file rather than appending it.
     */
    public static String anyGroupFolderName = "@@";
    /**
     * These three flags are overwritten from their settings files on every getFolder call, so a
     * direct assignment lasts only until the next getFolder.
     */
    public static boolean bShowAllFavoriteStops = true;
    public static boolean bShowIconOnLeft = true;
    /**
     * Also read by readFavoriteStop(folder) and isPatternGroup, which therefore use the value left
     * by the last getFolder call.
     */
    public static boolean bShowDefaultGroup = false;
    /**
     * Maps a group key to the routes matched by that group's patterns; each entry is built at most
     * once, until setfile replaces the map.
     */
    public static HashMap<String, ArrayList<RouteInfo>> cachedRiListMap = new HashMap<>();
    /**
     * The icon settings file stores indices into this array, and getIcon resolves them here, so
     * inserting or reordering entries changes which icon every saved index points to.
     */
    public static int[] iconPool = new int[]
            {
                    R.drawable.unknown48,
                    R.drawable.advantage48, R.drawable.delivery48, R.drawable.security48, R.drawable.halicopter48,
                    R.drawable.travelvehicle48, R.drawable.employeework48,
                    R.drawable.briefcase48, R.drawable.briefcase482, R.drawable.gradute48, R.drawable.jobseek48,
                    R.drawable.airplane48, R.drawable.alarm48, R.drawable.alarmfill40, R.drawable.arrivalbus56, R.drawable.aqurium32,
                    R.drawable.bakery32, R.drawable.bar32,
                    R.drawable.bank32, R.drawable.beautysolon32, R.drawable.bike32orange, R.drawable.bike48, R.drawable.busflower42, R.drawable.busfu42,
                    R.drawable.busji42, R.drawable.busmap48, R.drawable.busmapicon48, R.drawable.busroute48, R.drawable.busshu42, R.drawable.busstop48,
                    R.drawable.bustsung42, R.drawable.busxiang42, R.drawable.camera32,
                    R.drawable.car42,
                    R.drawable.circlegreen, R.drawable.circleorange, R.drawable.circlered, R.drawable.clock48, R.drawable.clothes32, R.drawable.coffee32,
                    R.drawable.delete48, R.drawable.delete248, R.drawable.direction48, R.drawable.downarrow48, R.drawable.easycard,
                    R.drawable.facility48, R.drawable.favorite48, R.drawable.favoriteempty48, R.drawable.ferry32, R.drawable.flower32, R.drawable.food48, R.drawable.fullscreen48,
                    R.drawable.furniture32, R.drawable.gas32, R.drawable.gotowork48, R.drawable.gps32, R.drawable.hospital32, R.drawable.hotel32,
                    R.drawable.hsr48, R.drawable.iconset48, R.drawable.idcard, R.drawable.laundry32, R.drawable.library32, R.drawable.luggage48,
                    R.drawable.map32, R.drawable.marker48, R.drawable.markerhere48, R.drawable.microphone48, R.drawable.mylocation48, R.drawable.next32,
                    R.drawable.offwork48, R.drawable.pet32, R.drawable.phamacy32, R.drawable.photo32, R.drawable.predictdepart32, R.drawable.restaurant32,
                    R.drawable.refresh48, R.drawable.roadmap48, R.drawable.school32, R.drawable.search48, R.drawable.share48, R.drawable.shoe32, R.drawable.sound48,
                    R.drawable.star48, R.drawable.street48, R.drawable.supermarket32, R.drawable.takebus48, R.drawable.taxistandicon48, R.drawable.theater32,
                    R.drawable.ticket48, R.drawable.toilet32, R.drawable.traffic48, R.drawable.train48, R.drawable.train64, R.drawable.transfer32, R.drawable.travel48,
                    R.drawable.uparrow48, R.drawable.userdefine48, R.drawable.walk32, R.drawable.wheelchair,
                    R.drawable.elephant48, R.drawable.leao48, R.drawable.catsmall48, R.drawable.cachrror48, R.drawable.pato48,
                    R.drawable.t9foxy48, R.drawable.catheart48, R.drawable.touro48, R.drawable.girafa48, R.drawable.lobo48, R.drawable.lion48, R.drawable.bullfinch48
            };

    /**
     * Sets the main file to the given path, rebuilds the other settings paths from the current
     * Config.rootPath and drops the pattern-group cache, so later calls use the new locations.
     */
    public static void setfile(String file){
        favoriteStopFile = file;
        favoriteStopDeletedGroupFile = Config.rootPath + "/deletedStopGroup.txt";
        favoriteStopGroupOrderFile = Config.rootPath + "/StopGroupOrder.txt";
        favoriteStopAliasFile = Config.rootPath + "/aliasfavoriteStop.txt";
        favoriteStopIconFile = Config.rootPath + "/iconfavoriteStop.txt";
        favoriteStopUseAllFile = Config.rootPath + "/useAllfavoriteStop.txt";
        favoriteStopIconPositionFile = Config.rootPath + "/iconPositionfavoriteStop.txt";
        favoriteStopDefaultGroupFile = Config.rootPath + "/defaultGroupfavoriteStop.txt";
        cachedRiListMap = new HashMap<>();
    }

    /**
     * Merges the stops of every group except those added only as pattern groups
     * (getFolder(false)); when a stop id is in several groups, the value from the group later in
     * the order wins. getFolder also refreshes bShowDefaultGroup before each group is read.
     */
    public static HashMap<String, String> readFavoriteStop(){
        HashMap<String, String> result = new HashMap<String, String>();
        for(FavoriteStopFolderInfo fsfi : getFolder(false)){
            HashMap<String, String> favoriteStopHashMapMap = readFavoriteStop(fsfi.getFolder());
            for (String _stopId: favoriteStopHashMapMap.keySet()) {
                result.put(_stopId, favoriteStopHashMapMap.get(_stopId));
            }
        }
        return result;
    }

    /**
     * Pattern groups are skipped inside remove(folder, stopid), so only file-backed groups are
     * rewritten.
     */
    public static void remove(String stopid) {
        for(FavoriteStopFolderInfo fsfi : getFolder()){
            remove(fsfi.getFolder(), stopid);
        }
    }

    /**
     * Deletes every group file and all seven settings files, ignoring any failure;
     * importFavoriteStop calls this before extracting a backup.
     */
    public static void deleteSettingFile() {
        try{
            for(FavoriteStopFolderInfo fsfi : getFolder()){
                deleteSettingFile(fsfi.getFolder());
            }
            File file = new File(favoriteStopDeletedGroupFile);
            if(file.exists()) file.delete();
            file = new File(favoriteStopGroupOrderFile);
            if(file.exists()) file.delete();
            file = new File(favoriteStopAliasFile);
            if(file.exists()) file.delete();
            file = new File(favoriteStopIconFile);
            if(file.exists()) file.delete();
            file = new File(favoriteStopUseAllFile);
            if(file.exists()) file.delete();
            file = new File(favoriteStopIconPositionFile);
            if(file.exists()) file.delete();
            file = new File(favoriteStopDefaultGroupFile);
            if(file.exists()) file.delete();
        } catch (Exception e){}
    }

    /**
     * Example: "@@" gives favoriteStopFile itself, while "gotowork" gives favoriteStopFile +
     * "__gotowork".
     */
    public static String getFileName(String folder){
        return folder.equals(anyGroupFolderName)? favoriteStopFile : favoriteStopFile + folderSpliter + folder;
    }

    /**
     * Returns stop id to stored value for one group; a pattern group yields computed entries and
     * never touches the group file.
     */
    public static HashMap<String, String> readFavoriteStop(String folder){
        HashMap<String, String> result = new HashMap<String, String>();
        // This path is used only when the flag is on and Translation returns a non-empty pattern
        // list for the folder; any exception falls through to reading the file.
        if(bShowDefaultGroup){
            try {
                ArrayList<String> preFavoriteStopGroup = Translation.getFavoriteStopGroupRoutes(folder);
                if (preFavoriteStopGroup != null && preFavoriteStopGroup.size() > 0) {
                    if(cachedRiListMap != null) {
                        ArrayList<RouteInfo> tempRiList = cachedRiListMap.get(folder);
                        // Built only on the first request for a folder; later calls reuse the
                        // cached list even if the route map changes.
                        if (tempRiList == null) {
                            tempRiList = new ArrayList<>();
                            for (String preFsg : preFavoriteStopGroup) {
                                preFsg = preFsg.toLowerCase();
                                // Example: "%12" matches route names containing "12", "$12" only
                                // names starting with "12", "&12" only the name "12"; any other
                                // first character matches nothing. Both sides are lowercased
                                // first.
                                String contain = preFsg.substring(0, 1); // match mode: % contains, $ starts with, & equals
                                preFsg = preFsg.substring(1);
                                HashMap<String, ArrayList<RouteInfo>> riListMap = ReadBusInfoDB.routeInfoMapByName;
                                for (String rName : riListMap.keySet()) {
                                    ArrayList<RouteInfo> rIList = riListMap.get(rName);
                                    if (rIList == null) continue;
                                    try {
                                        // When the first city id is "ptl", only the text before
                                        // the first space of a route name is matched, so "12
                                        // North" is compared as "12".
                                        if (Config.cityId != null && Config.cityId.size() > 0) {
                                            if (Config.cityId.get(0).equals("ptl"))
                                                rName = rName.split(" ")[0];
                                        }
                                    } catch (Exception e) {
                                    }
                                    rName = rName.toLowerCase();
                                    if (contain.equals("%")) {
                                        if (rName.contains(preFsg)) tempRiList.addAll(rIList);
                                    } else if (contain.equals("$")) {
                                        if (rName.startsWith(preFsg)) tempRiList.addAll(rIList);
                                    } else if (contain.equals("&")) {
                                        if (rName.equals(preFsg)) tempRiList.addAll(rIList);
                                    }
                                }
                            }
                            cachedRiListMap.put(folder, tempRiList);
                        }
                        if (tempRiList != null) {
                            for (RouteInfo ri : tempRiList) {
                                // Each matched route becomes an entry keyed "ROUTENAME:" plus its
                                // route id, with the route name and ":0" as the value; routes
                                // matched by several patterns collapse to one entry.
                                result.put("ROUTENAME:" + ri.routeId, ri.name + ":0");
                            }
                        }
                        return result;
                    }
                }
            } catch (Exception e) {
            }
        }
        // Lines are "stopId,value"; only the first two comma fields are kept, so "A,5,x" gives A
        // to 5, and lines with one field or a "null" key are dropped.
        String[] favoriteStopHashMapArray = FileUtil.readLine(getFileName(folder));
        if(favoriteStopHashMapArray == null) return result;
        for (int i = 0; i < favoriteStopHashMapArray.length; i++) {
            String[] splitArray = favoriteStopHashMapArray[i].split(",");
            if (splitArray.length > 1 && !splitArray[0].equals("null")) {
                result.put(splitArray[0], splitArray[1]);
            }
        }
        return result;
    }

    /**
     * Replaces the whole group file with one "key,value" line per entry in HashMap iteration
     * order, so the order of lines is not kept across writes.
     */
    public static void writeFavoriteStop(String folder, HashMap<String, String> hashMap){
        String[] tmpstrs = new String[hashMap.size()];
        int i = 0;
        for (String key : hashMap.keySet()) {
            tmpstrs[i] = key + "," + hashMap.get(key);
            i++;
        }
        FileUtil.writeLine(getFileName(folder), tmpstrs);
    }

    public static void remove(String folder, String stopid){
        // Pattern groups are computed, not stored; without this guard the computed "ROUTENAME:"
        // entries would be written into the group's file.
        if(isPatternGroup(folder)) return;
        HashMap<String, String> tmpMap = readFavoriteStop(folder);
        tmpMap.remove(stopid);
        writeFavoriteStop(folder, tmpMap);
    }

    /**
     * True only when the default-group flag is on, the cache map exists and Translation lists
     * patterns for the folder; an exception counts as false.
     */
    private static boolean isPatternGroup(String folder){
        try {
            ArrayList<String> routes = Translation.getFavoriteStopGroupRoutes(folder);
            return bShowDefaultGroup && cachedRiListMap != null && routes != null && routes.size() > 0;
        } catch (Exception e){ return false; }
    }

    /**
     * Read-modify-write of the group file; an existing stop id gets its value replaced.
     */
    public static void add(String folder, String stopid, String interval){
        HashMap<String, String> tmpMap = readFavoriteStop(folder);
        tmpMap.put(stopid, interval);
        writeFavoriteStop(folder, tmpMap);
    }

    /**
     * Removes only this group's stop file; its alias, icon, order and deleted entries stay in
     * their files.
     */
    public static void deleteSettingFile(String folder) {
        try{
            File file = new File(getFileName(folder));
            if(file.exists()) file.delete();
        } catch (Exception e){}
    }

    public static ArrayList<FavoriteStopFolderInfo> getFolder(){
        return getFolder(true);
    }
    /**
     * Builds the group list in three passes: the four default groups, then groups found as
     * "favoriteStop*__key" files, then (when both the flag and the argument are true)
     * Translation's pattern groups. A key already present is skipped, so the first pass to supply
     * a key wins. Groups named in the order file are then moved to the front in that order, and
     * the rest keep discovery order.
     */
    public static ArrayList<FavoriteStopFolderInfo> getFolder(boolean bNeedDefaultGroup){
        ArrayList<FavoriteStopFolderInfo> folders = new ArrayList<FavoriteStopFolderInfo>();
        ArrayList<FavoriteStopFolderInfo> orderFolders = new ArrayList<FavoriteStopFolderInfo>();
        try {
            HashMap<String, String> aliasMap = readAlias();
            HashMap<String, String> iconMap = readIcon();
            // Side effect: these settings reads refresh the static flags that other methods
            // consult.
            bShowAllFavoriteStops = readUseAllGroup();
            bShowIconOnLeft = readIconPosition();
            bShowDefaultGroup = readDefaultGroup();

            File folder = new File(Config.rootPath);
            // The bare favoriteStopFile also passes this filter but has no "__", so the file loop
            // skips it; the "@@" group comes only from the defaults.
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.startsWith("favoriteStop");
                }
            });
            // The defaults table holds label, English label and key for each group; a deleted key
            // is skipped, an alias replaces both labels, and a missing icon index falls back to
            // the icon entry at the same position.
            for(int i=0;i<defaultFavoriteStopFolder.length/3;i++) {
                if (isDeletedGroupFolder(defaultFavoriteStopFolder[(i*3)+2])) continue;
                String alias = getAlias(aliasMap, defaultFavoriteStopFolder[(i*3)+2]);
                String defaultChinese = alias;
                if (alias == null) { defaultChinese = defaultFavoriteStopFolder[(i*3)]; alias = defaultFavoriteStopFolder[(i*3)+1]; }
                Integer icon = getIcon(iconMap, defaultFavoriteStopFolder[(i*3)+2]);
                if (icon == null) icon = FavoriteStop.icon[i];
                folders.add(new FavoriteStopFolderInfo(defaultChinese, alias, defaultFavoriteStopFolder[(i*3)+2], icon));
            }
            for (int i = 0; i < listOfFiles.length; i++) {
                String name = listOfFiles[i].getName();
                String _folder = "";
                if(name.contains(folderSpliter)){
                    // Only the piece after the first "__" is used, so a key that itself contains
                    // "__" is cut at that point.
                    _folder = name.split(folderSpliter)[1];
                    boolean preAdd = true;
                    for(FavoriteStopFolderInfo folderInfo : folders){
                        if(folderInfo.getFolder().equals(_folder)) { preAdd = false; break; }
                    }
                    if(!preAdd) continue;
                    String alias = getAlias(aliasMap, _folder);
                    if(alias == null) alias = _folder;
                    Integer icon = getIcon(iconMap, _folder);
                    if(icon == null) { icon = userIcon; }
                    folders.add(new FavoriteStopFolderInfo(alias, alias, _folder, icon));
                }
            }
            // Pattern groups are checked against the deleted list because they have no file whose
            // removal would hide them.
            if(bShowDefaultGroup && bNeedDefaultGroup) {
                ArrayList<String> preFavoriteStopGroup = Translation.getFavoriteStopGroups();
                for (int i = 0; i < preFavoriteStopGroup.size(); i++) {
                    String fsg = preFavoriteStopGroup.get(i);
                    String _folder = "";
                    if (fsg.contains(folderSpliter)) {
                        _folder = fsg.split(folderSpliter)[1];
                        if (isDeletedGroupFolder(_folder)) continue;
                        boolean preAdd = true;
                        for (FavoriteStopFolderInfo folderInfo : folders) {
                            if (folderInfo.getFolder().equals(_folder)) {
                                preAdd = false;
                                break;
                            }
                        }
                        if (!preAdd) continue;
                        String alias = getAlias(aliasMap, _folder);
                        if (alias == null) alias = _folder;
                        Integer icon = getIcon(iconMap, _folder);
                        if (icon == null) {
                            icon = userIcon;
                        }
                        folders.add(new FavoriteStopFolderInfo(alias, alias, _folder, icon));
                    }
                }
            }
            // Example: order file ["travel","gotowork"] and found groups [gotowork, offwork,
            // travel] give [travel, gotowork, offwork]. Names in the order file with no matching
            // group are ignored.
            ArrayList<String> groupOrder = readGroupOrder();
            for(int i=0;i<groupOrder.size();i++){
                for(int j=0;j<folders.size();j++) {
                    if(folders.get(j).folder.equals(groupOrder.get(i))) {
                        orderFolders.add(folders.get(j));
                        folders.remove(j);
                        break;
                    }
                }
            }
            for(int i=0;i<folders.size();i++){
                orderFolders.add(folders.get(i));
            }
        } catch (Exception e){}
        return orderFolders;
    }

    /**
     * Writes empty content to the group's file so the next getFolder listing finds it; "@@" maps
     * to the bare file.
     */
    public static void addNewFolder(String _folderName) {
        try{
            if(_folderName.equals(anyGroupFolderName)) _folderName = "";
            String finalFileName = _folderName.isEmpty()? favoriteStopFile : favoriteStopFile + folderSpliter + _folderName;
            String initialContent = "";
            FileUtil.writeFile(finalFileName, initialContent);
        } catch (Exception e){}
    }

    /**
     * The key goes into the deleted list first so default and pattern groups, which getFolder adds
     * without a file, stay hidden; then it leaves the order file and its stop file is deleted.
     */
    public static void deleteFolder(String origChinese) {
        try{
            addToDeletedFolder(origChinese);
            removeGroupFromGroupOrder(origChinese);

            if(origChinese.equals(anyGroupFolderName)) origChinese = "";
            String folderName = origChinese.isEmpty()? favoriteStopFile : favoriteStopFile + folderSpliter + origChinese;

            File file = new File(folderName);
            if(file.exists()) file.delete();
        } catch (Exception e){}
    }

    /**
     * Appends the key to the deleted-groups file unless already present and rewrites the whole
     * file.
     */
    public static void addToDeletedFolder(String origChinese){
        try{
            ArrayList<String> orderBuffer = new ArrayList<String>();
            String[] preGroupOrderString = FileUtil.readLine(favoriteStopDeletedGroupFile);
            if(preGroupOrderString != null) orderBuffer.addAll(Arrays.asList(preGroupOrderString));
            if(!orderBuffer.contains(origChinese)) orderBuffer.add(origChinese);
            String[] groupOrderString = new String[orderBuffer.size()];
            for(int i=0;i<groupOrderString.length;i++){
                groupOrderString[i] = orderBuffer.get(i);
            }
            FileUtil.writeLine(favoriteStopDeletedGroupFile, groupOrderString);
        } catch (Exception e){}
    }

    /**
     * Reads the deleted-groups file on every call, so getFolder rereads it once per default and
     * pattern group; a missing file or an exception means not deleted.
     */
    public static boolean isDeletedGroupFolder(String folder){
        try{
            String[] preGroupOrderString = FileUtil.readLine(favoriteStopDeletedGroupFile);
            if(preGroupOrderString == null) return false;
            for(int i=0;i<preGroupOrderString.length;i++){
                if(folder.equals(preGroupOrderString[i])) return true;
            }
            return false;
        } catch (Exception e){}
        return false;
    }

    /**
     * Collects every path a backup must hold, creating missing files empty so each one exists when
     * zipped. Groups that Translation marks as default are left out; the favorite-train files for
     * the "Zh_tw" and "En" suffixes are added at the end.
     */
    public static ArrayList<String> readFavoriteStopFiles(){
        ArrayList<String> files = new ArrayList<String>();
        ArrayList<FavoriteStopFolderInfo> folders = getFolder();
        for(FavoriteStopFolderInfo folder : folders){
            if(Translation.isDefaultGroup(folder.folder)) continue;
            String fileName = getFileName(folder.folder);
            if(!new File(fileName).exists()) FileUtil.writeFile(fileName, "");
            files.add(fileName); }
        if(!new File(favoriteStopDeletedGroupFile).exists()) FileUtil.writeFile(favoriteStopDeletedGroupFile, "");
        files.add(favoriteStopDeletedGroupFile);
        if(!new File(favoriteStopGroupOrderFile).exists()) FileUtil.writeFile(favoriteStopGroupOrderFile, "");
        files.add(favoriteStopGroupOrderFile);
        if(!new File(favoriteStopAliasFile).exists()) FileUtil.writeFile(favoriteStopAliasFile, "");
        files.add(favoriteStopAliasFile);
        if(!new File(favoriteStopIconFile).exists()) FileUtil.writeFile(favoriteStopIconFile, "");
        files.add(favoriteStopIconFile);
        if(!new File(favoriteStopUseAllFile).exists()) FileUtil.writeFile(favoriteStopUseAllFile, "");
        files.add(favoriteStopUseAllFile);
        if(!new File(favoriteStopDefaultGroupFile).exists()) FileUtil.writeFile(favoriteStopDefaultGroupFile, "");
        files.add(favoriteStopDefaultGroupFile);
        if(!new File(favoriteStopIconPositionFile).exists()) FileUtil.writeFile(favoriteStopIconPositionFile, "");
        files.add(favoriteStopIconPositionFile);
        for(String cityName : new String[]{"Zh_tw", "En"}){
            String favoriteTrainBackupFileName = FavoriteTrain.favoriteTrainFile + cityName;
            if(!new File(favoriteTrainBackupFileName).exists()) FileUtil.writeFile(favoriteTrainBackupFileName, "");
            files.add(favoriteTrainBackupFileName);
        }
        return files;
    }
    /**
     * The archive is written to the given path by EstimateTimeProvider.compFiles from the list
     * above.
     */
    public static void zipFavoriteStopFiles(String zipFileName){
        ArrayList<String> files = readFavoriteStopFiles();
        EstimateTimeProvider.compFiles(files, zipFileName);
    }

    /**
     * Ensures the backup folder exists (mkdir makes only the last level) and writes name + ".zip"
     * into it; errors are swallowed.
     */
    public static void exportFavoriteStop(String zipBackupName){
        try {
            File folder = new File(backupFolder());
            if(!folder.exists()) folder.mkdir();
            String zipBackupFolder = backupFolder() + "/" + zipBackupName + ".zip";
            zipFavoriteStopFiles(zipBackupFolder);
        } catch (Exception e){}
    }

    /**
     * Deletes only backupFolder/name.zip; the folder is created if missing even though nothing is
     * written to it.
     */
    public static void deleteBackupFile(String zipBackupName){
        try {
            File folder = new File(backupFolder());
            if(!folder.exists()) folder.mkdir();
            String zipBackupFolder = backupFolder() + "/" + zipBackupName + ".zip";
            File deleteFile = new File(zipBackupFolder);
            if(deleteFile.exists()) deleteFile.delete();
        } catch (Exception e){}
    }

    /**
     * Returns false when the archive is missing, cannot be opened, or extraction fails.
     */
    public static boolean importFavoriteStop(String zipFileName){
        // Returns false when the archive is missing, cannot be opened, or extraction fails.
        try {
            File folder = new File(backupFolder());
            if(!folder.exists()) folder.mkdir();
            String zipBackupFolder = backupFolder() + "/" + zipFileName + ".zip";
            File checkFile = new File(zipBackupFolder);
            if(!checkFile.exists()) return false; // indicate failed!;
            // Opening and closing the archive rejects a file that is not a readable zip before any
            // current setting is deleted.
            new ZipFile(checkFile).close();
            // Existing group and settings files are removed first so groups missing from the
            // backup do not survive the import.
            deleteSettingFile();
            File rootFolder = new File(Config.rootPath);
            DBResource.extractZipFile(zipBackupFolder, rootFolder.getCanonicalPath());
        } catch (Exception e){ return false; }
        return true;
    }

    /**
     * Lists backup names without the extension; replace removes every ".zip" in a name, and any
     * name merely containing ".zip" passes the filter.
     */
    public static ArrayList<String> getFavoriteStopBackupList(){
        ArrayList<String> backups = new ArrayList<String>();
        try {
            File folder = new File(backupFolder());
            if(!folder.exists()) folder.mkdir();
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.contains(".zip");
                }
            });
            for (int i = 0; i < listOfFiles.length; i++) {
                String name = listOfFiles[i].getName();
                backups.add(name.replace(".zip",""));
            }
        } catch (Exception e){}
        return backups;
    }

    /**
     * On Android 10 (API 29) and later backups sit in Config.rootPath beside the settings files;
     * earlier they go to external storage under "/favoriteStop" plus the first city id. The city
     * id is read first in both cases, so if that throws the result is an empty string.
     */
    public static String backupFolder(){
        String backupFolder = "";
        try {
            String city = Config.cityId.get(0);
            backupFolder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Config.rootPath : Environment.getExternalStorageDirectory() + getExportDirectory(city);
        } catch (Exception e){}
        return backupFolder;
    }
    public static String getExportDirectory(String city){
        return "/favoriteStop" + city;
    }

    /**
     * Lines of the order file in file order; empty when the file is missing or unreadable.
     */
    public static ArrayList<String> readGroupOrder(){
        ArrayList<String> orderBuffer = new ArrayList<String>();
        try {
            String[] preGroupOrderString = FileUtil.readLine(favoriteStopGroupOrderFile);
            if(preGroupOrderString != null) orderBuffer.addAll(Arrays.asList(preGroupOrderString));
        } catch (Exception e){}
        return orderBuffer;
    }

    /**
     * Replaces the order file with the folder keys of the given list in its order.
     */
    public static void writeGroupOrder(ArrayList<FavoriteStopFolderInfo> f){
        try {
            String[] groupOrderString = new String[f.size()];
            for(int i=0;i<f.size();i++){
                groupOrderString[i] = f.get(i).getFolder();
            }
            FileUtil.writeLine(favoriteStopGroupOrderFile, groupOrderString);
        } catch (Exception e){}
    }
    /**
     * List.remove(Object) drops only the first occurrence of the key before the file is rewritten.
     */
    public static void removeGroupFromGroupOrder(String g){
        ArrayList<String> preGroupOrders = readGroupOrder();
        preGroupOrders.remove(g);
        String[] newGroupOrderString = new String[preGroupOrders.size()];
        for(int i=0;i<preGroupOrders.size();i++){
            newGroupOrderString[i] = preGroupOrders.get(i);
        }
        FileUtil.writeLine(favoriteStopGroupOrderFile, newGroupOrderString);
    }
    /**
     * Lines are "key##alias"; any line not splitting into exactly two parts is skipped, so
     * "Work##" (trailing empty part dropped by split) and "a##b##c" are both ignored.
     */
    public static HashMap<String, String> readAlias(){
        HashMap<String, String> alias = new HashMap<String, String>();
        try {
            String[] aliasStrings = FileUtil.readLine(favoriteStopAliasFile);
            if(aliasStrings != null) {
                for (int i = 0; i < aliasStrings.length; i++) {
                    String[] sp = aliasStrings[i].split("##");
                    if (sp.length != 2) continue;
                    alias.put(sp[0], sp[1]);
                }
            }
        } catch (Exception e){}
        return alias;
    }

    /**
     * Joins entries with newlines, with no newline before the first, and replaces the whole alias
     * file.
     */
    public static void writeAlias(HashMap<String, String> alias){
        try {
            StringBuilder _aliasBuilder = new StringBuilder();
            for (String n : alias.keySet()) {
                if(!_aliasBuilder.toString().isEmpty()) _aliasBuilder.append("\n");
                _aliasBuilder.append(n + "##" + alias.get(n));
            }
            FileUtil.writeFile(favoriteStopAliasFile, _aliasBuilder.toString());
        } catch (Exception e){}
    }
    /**
     * Read-modify-write; an existing alias for the key is replaced.
     */
    public static void setFavoriteStopAlias(String key, String alias){
        try {
            HashMap<String, String> oriAlias = readAlias();
            oriAlias.put(key, alias);
            writeAlias(oriAlias);
        } catch (Exception e){}
    }

    /**
     * Null means no alias, which getFolder uses to fall back to the default labels or the key.
     */
    public static String getAlias(HashMap<String, String> aliasMap, String key){
        if(aliasMap != null){
            String tmpAlias = aliasMap.get(key);
            if(tmpAlias != null) return tmpAlias;
        }
        return null;
    }

    /**
     * Same "key##value" format and skipping rule as readAlias; values are iconPool indices kept as
     * text.
     */
    public static HashMap<String, String> readIcon(){
        HashMap<String, String> iconHashMap = new HashMap<String, String>();
        try {
            String[] iconStrings = FileUtil.readLine(favoriteStopIconFile);
            if(iconStrings != null) {
                for (int i = 0; i < iconStrings.length; i++) {
                    String[] sp = iconStrings[i].split("##");
                    if (sp.length != 2) continue;
                    iconHashMap.put(sp[0], sp[1]);
                }
            }
        } catch (Exception e){}
        return iconHashMap;
    }

    /**
     * Joins entries with newlines, with no newline before the first, and replaces the whole icon
     * file.
     */
    public static void writeIcon(HashMap<String, String> iconHashMap){
        try {
            StringBuilder _iconBuilder = new StringBuilder();
            for (String n : iconHashMap.keySet()) {
                if(!_iconBuilder.toString().isEmpty()) _iconBuilder.append("\n");
                _iconBuilder.append(n + "##" + iconHashMap.get(n));
            }
            FileUtil.writeFile(favoriteStopIconFile, _iconBuilder.toString());
        } catch (Exception e){}
    }
    /**
     * The icon argument is stored as text and later parsed by getIcon as an iconPool index.
     */
    public static void setFavoriteStopIcon(String key, String icon){
        try {
            HashMap<String, String> oriIconHashMap = readIcon();
            oriIconHashMap.put(key, icon);
            writeIcon(oriIconHashMap);
        } catch (Exception e){}
    }

    /**
     * Example: "0" gives iconPool[0]; "-1", a value at or past the array length, or a non-number
     * all give null, and the caller then picks its own default icon.
     */
    public static Integer getIcon(HashMap<String, String> iconHashMap, String key){
        if(iconHashMap != null){
            try {
                String tmpIcon = iconHashMap.get(key);
                if(tmpIcon != null) {
                    int index = Integer.parseInt(tmpIcon);
                    if(index >= 0 && index < iconPool.length) return iconPool[index];
                }
            } catch (Exception e){}
        }
        return null;
    }

    /**
     * Only a first line of exactly "1" is true; any other first line is false, and a missing or
     * empty file gives true.
     */
    public static boolean readUseAllGroup(){
        try{
            String[] bUseAll = FileUtil.readLine(FavoriteStop.favoriteStopUseAllFile);
            if(bUseAll != null) {
                if (bUseAll.length > 0) {
                    return bUseAll[0].equals("1");
                }
            }
        } catch (Exception e){}
        return true;
    }

    /**
     * Stores "1" or "0" as the whole file, the form readUseAllGroup expects.
     */
    public static void writeUseAllGroup(boolean bUseAll){
        try {
            String _bUseAll = bUseAll == true ? "1" : "0";
            FileUtil.writeFile(favoriteStopUseAllFile, _bUseAll);
        } catch (Exception e){}
    }

    /**
     * Same rule as readUseAllGroup: defaults to true when the file is missing or empty.
     */
    public static boolean readIconPosition(){
        try{
            String[] bIconLeft = FileUtil.readLine(FavoriteStop.favoriteStopIconPositionFile);
            if(bIconLeft != null) {
                if (bIconLeft.length > 0) {
                    return bIconLeft[0].equals("1");
                }
            }
        } catch (Exception e){}
        return true;
    }

    /**
     * Stores "1" or "0" as the whole file, the form readIconPosition expects.
     */
    public static void writeIconPosition(boolean bIconLeft){
        try{
            String _bIconLeft = bIconLeft == true ? "1" : "0";
            FileUtil.writeFile(favoriteStopIconPositionFile, _bIconLeft);
        } catch (Exception e){}
    }

    /**
     * Unlike the other two flags, a missing or empty file gives false, so pattern groups stay off
     * until the flag is written as "1".
     */
    public static boolean readDefaultGroup(){
        try{
            String[] bUseDefault = FileUtil.readLine(FavoriteStop.favoriteStopDefaultGroupFile);
            if(bUseDefault != null) {
                if (bUseDefault.length > 0) {
                    return bUseDefault[0].equals("1");
                }
            }
        } catch (Exception e){}
        return false;
    }

    /**
     * Stores "1" or "0" as the whole file, the form readDefaultGroup expects.
     */
    public static void writeDefaultGroup(boolean bUseDefault){
        try{
            String _bUseDefault = bUseDefault == true ? "1" : "0";
            FileUtil.writeFile(favoriteStopDefaultGroupFile, _bUseDefault);
        } catch (Exception e){}
    }

    /**
     * Triples of label, English label and folder key, read three at a time by getFolder; the third
     * group's key is "@@", so it uses the bare stop file.
     */
    public static String[] defaultFavoriteStopFolder = new String[]{"上班", "Work", "gotowork", "下班", "GoHome", "offwork", "外出", "GoOut", FavoriteStop.anyGroupFolderName, "旅遊", "Travel", "travel"};
    /**
     * One icon per default triple, picked by the same index i in getFolder.
     */
    public static Integer[] icon = new Integer[]{R.drawable.gotowork48, R.drawable.offwork48, R.drawable.takebus48, R.drawable.travel48};
    /**
     * Fallback icon for file and pattern groups that have no saved icon index.
     */
    public static Integer userIcon = R.drawable.userdefine48;
    /**
     * One entry of the group list: two display labels, the key used for file names and settings
     * lookups, and a drawable resource id. getFolder reads the fields directly within the package.
     */
    public static class FavoriteStopFolderInfo{
        String chinese;
        String english;
        String folder;
        Integer icon;
        public FavoriteStopFolderInfo(String c, String e, String f, Integer i){
            chinese = c;
            english = e;
            folder = f;
            icon = i;
        }
        public String getChinese() {return chinese;}
        public String getEnglish() {return english;}
        public String getFolder() {return folder;}
        public Integer getIcon() {return icon;}
    }

}
