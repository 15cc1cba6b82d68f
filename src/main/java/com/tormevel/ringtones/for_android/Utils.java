/*
 * Static helpers for a ringtone app: they load ringtone lists from a bundled asset, a JSON cache
 * file or stored preferences, parse them with Gson, and save MP3s either from a local path or by
 * download. Every cache file lives in a per-name directory that dirCache builds, on external
 * storage when it is mounted and under the app cache directory otherwise. Loaded lists are held in
 * static fields, so each loader parses once until its field is reset to null. initPrivateKey sets
 * the static endpoints and URL patterns on DataService and URLBuilder, and getToken builds a
 * time-based numeric token.
 */
package com.tormevel.ringtones.for_android;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public static final String KEY_SEARCH_TRENDS = "search_trends";
    public static final String UpdateListView = "UpdateListView";
    public static final String keyCurrent = "keyCurrentIndexFrag";
    public static final String keySeach = "keySeachIndexFrag";
    public static final String keyListSearch = "ListRingtoneSearchListener";
    public static final String keyNotGetBroadCast ="keyNotGetBroadCast";
    public static final int ListRingtoneFrag = 0;
    public static final int SearchFrag = 1;
    public static final int DetailFrag = 2;
    public static final int REQUEST_CODE_CHOOSE_CONTACT=5;
    public static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Turns each argument into text with String.valueOf, so a null argument becomes the text null,
     * then hands the array to the String varargs overload.
     */
    public static void LOG(Object... s) {
        List<String> list = new ArrayList<String>();
        for (Object object : s) {
            list.add(String.valueOf(object));
        }
        LOG(list.toArray(new String[list.size()]));
    }

    /**
     * Passing a null throwable resolves to the Throwable-plus-strings overload, because a String
     * array fits its varargs parameter as a plain array.
     */
    public static void LOG(String... s) {
        LOG(null, s);
    }

    /**
     * Chooses tag and message: with a null array the tag is LOG and the message error, with one
     * string that string is the message under tag LOG, and with two or more the first is the tag
     * and the second the message while any further strings are dropped.
     */
    public static void LOG(Throwable e, String... s) {
        if (s == null) {
            LOG("LOG ", "error: ", e);
        } else if (s.length == 1) {
            LOG("LOG ", s[0], e);
        } else {
            LOG(s[0], s[1], e);
        }
    }

    /**
     * Every other LOG overload ends up here with a tag, a message and an optional throwable.
     */
    public static void LOG(String tag, String message, Throwable e) {
    }

    public static final String DATA_FILE = "infodata.json";
    public static final String CACHE_FILE = "data_cache.json";

    public static final SimpleDateFormat inputFormatDate = new SimpleDateFormat("ddMMyyyy");
    /**
     * Shared by every caller of dataOffline: the online list comes from the cache file and the
     * offline list from the bundled asset.
     */
    public static List<Ringtone> defaultOnlineRingtones = null;
    public static List<Ringtone> defaultOfflineRingtones = null;
    public static List<Ringtone> dataOffline(Context context) {
        return dataOffline(context, false);
    }
    /**
     * Reads one line from the given stream and discards it, then closes the stream. Whether or not
     * a stream was given, it then sets the remote endpoints and the format patterns that
     * URLBuilder fills, and every pattern ends with the same appid parameter.
     */
    public static void initPrivateKey(InputStream computed) {
        if(computed!=null){
            BufferedReader reader = new BufferedReader(new InputStreamReader(computed));
            try {
                // the first line is read and ignored
                reader.readLine();
            } catch (IOException e) {
                LOG(e, new String[]{"Exception"});
            } finally {
                try {
                    computed.close();
                } catch (IOException e) {
                    LOG(e, new String[]{"Exception"});
                }
            }
        }

        String appid = "your_app_id";
        DataService.urlCountry = "http://ipinfo.io/json";
        DataService.urlServerInfo = "https://storage.example/app_data.json";
        URLBuilder.DEFAULT_DOMAIN = "http://api.example/rest/";
        URLBuilder.DEFAULT_STORAGE = "http://storage.example/ringstorage/";
        URLBuilder.pattern = "%s?q=%s&lang=%s&offset=%s&limit=%s&mobileid=%s&token=%s&appid=" + appid;
        URLBuilder.keywordPattern = "statistic?lang=%s&type=keyword&mobileid=%s&token=%s&appid=" + appid;
        URLBuilder.notifyPattern = "notifies?lang=%s&os=android&from=%s&to=%s&sentid=%s&mobileid=%s&token=%s&appid=" + appid;
        URLBuilder.downloadPattern = "download/%s?lang=%s&mobileid=%s&token=%s&appid=" + appid;
        URLBuilder.moreAppPattern = "apps?lang=%s&os=android&mobileid=%s&token=%s&appid=" + appid;
        URLBuilder.clickadvertis = "clickadvertis?advid=%s&lang=%s&mobileid=%s&token=%s&appid=" + appid;
    }

    /**
     * Discards the first line of the stream the same way initPrivateKey does. It then builds a
     * 12-digit token from the current UTC day, hour and minute, a random five-digit key, and that
     * key modulo 9.
     */
    public static String getToken(InputStream computed) {
        if(computed!=null){
            BufferedReader reader = new BufferedReader(new InputStreamReader(computed));
            try {
                // the first line is read and ignored
                reader.readLine();
            } catch (IOException e) {
                LOG(e, new String[]{"Exception"});
            } finally {
                try {
                    computed.close();
                } catch (IOException e) {
                    LOG(e, new String[]{"Exception"});
                }
            }
        }


        // Example: on day 05 at 14:07 UTC the digits 051407 parse to 51407, and adding 112233
        // gives 163640. With keyHide 12345, 12345 % 9 is 6, so the token is 163640123456.
        int high = 99999, low = 10000;
        int keyHide = randInt(low, high);
        int sumTime = keyHide % 9;
        Calendar calTime = getGreenwichMeanTime();
        String day = Utils.getDValue(calTime.get(Calendar.DAY_OF_MONTH), 2);
        String hour = Utils.getDValue(calTime.get(Calendar.HOUR_OF_DAY), 2);
        String minute = Utils.getDValue(calTime.get(Calendar.MINUTE), 2);
        // The first part always has six digits, ranging from 122233 for day 01 at 00:00 up to
        // 424592 for day 31 at 23:59.
        return (112233 + Integer.parseInt(day + hour + minute)) + "" + keyHide + sumTime;
    }


    /**
     * Left-pads with a single zero only, which is enough for the two-digit day, hour and minute
     * fields: 7 becomes 07 and 12 stays 12.
     */
    private static String getDValue(int v, int length) {
        return String.valueOf(v).length() < length ? "0" + String.valueOf(v) : String.valueOf(v);
    }

    /**
     * One SecureRandom instance is shared by every randInt call.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * Returns a value from min to max inclusive; for 10000 and 99999 that is always exactly five
     * digits.
     */
    private static int randInt(int min, int max) {
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return RANDOM.nextInt((max - min) + 1) + min;
    }

    /**
     * Moves the current instant back by the zone and daylight offsets, so the calendar's
     * local-time fields read the UTC wall clock. In a zone at UTC+7, for example, the reading is
     * seven hours earlier.
     */
    private static Calendar getGreenwichMeanTime() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setLenient(false);
        int gmtOffset = calendar.get(Calendar.ZONE_OFFSET) +
                calendar.get(Calendar.DST_OFFSET);
        calendar.setTimeInMillis(System.currentTimeMillis() - gmtOffset);
        return calendar;
    }

    /**
     * With isCached false it parses the bundled asset into the offline list, reloading while that
     * list is null or empty. With isCached true it parses the text cache file into the online
     * list, loading only while that list is null. A read error stores and returns an empty list. A
     * missing cache file reads as an empty string, so the empty online list it yields stays cached
     * until the field is set back to null.
     */
    public static List<Ringtone> dataOffline(Context context, boolean isCached) {
        if (!isCached) {
            if (defaultOfflineRingtones == null || defaultOfflineRingtones.isEmpty()) {
                String str;
                try {
                    InputStream is = context.getAssets().open(DATA_FILE);
                    str = getString(is);
                } catch (IOException e) {
                    LOG(e, new String[]{"IOException"});
                    return defaultOfflineRingtones = new ArrayList<>();
                }
                defaultOfflineRingtones = stringToItems(str, null, Ringtone.getListType());
            }
            return defaultOfflineRingtones;

        } else {
            if (defaultOnlineRingtones == null) {
                String strCached;
                try {
                    strCached = readFileCache(context, CACHE_FILE);
                } catch (IOException e) {
                    LOG(e, new String[]{"IOException"});
                    return defaultOnlineRingtones = new ArrayList<>();
                }
                defaultOnlineRingtones = stringToItems(strCached, null, Ringtone.getListType());
            }
            return defaultOnlineRingtones;
        }
    }


    /**
     * Reads line by line and appends a newline after every line, the last one included, and always
     * closes the stream. On a read error it returns whatever was read so far. Bytes are decoded
     * with the platform default charset.
     */
    public static String getString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the part after the last slash and cuts it at the first .mp3. It then strips the
     * lowercase word music and all spaces, lowercases the rest and adds the action prefix.
     * Example: sounds/Happy music.mp3 for ALARM becomes Happy music, then happy, then
     * alm_happy.mp3. A name that starts with .mp3 is not cut, since the check needs a match after
     * position 0.
     */
    private static String buildName(Ringtone info, DetailFragment.SET_TYPE actionType) {
        String subName = info.getUrl();
        if (subName.indexOf("/") >= 0) {
            subName = subName.substring(subName.lastIndexOf("/") + 1);
        }
        if (subName.indexOf(".mp3") > 0) {
            subName = subName.substring(0, subName.indexOf(".mp3"));
        }
        return getShortName(actionType) + "_" + subName.replace("music", "").replace(" ", "").toLowerCase() + ".mp3";
    }

    /**
     * ALARM, NOTIFICATION, CONTACT and DOWNLOAD each get their own code; any other value, null
     * included, falls through to ring.
     */
    private static String getShortName(DetailFragment.SET_TYPE actionType) {
        return (actionType == DetailFragment.SET_TYPE.ALARM) ? "alm" : (actionType == DetailFragment.SET_TYPE.NOTIFICATION) ? "ntf" :
                (actionType == DetailFragment.SET_TYPE.CONTACT) ? "cont" : (actionType == DetailFragment.SET_TYPE.DOWNLOAD) ? "down" : "ring";
    }

    /**
     * Saves into the action's folder on external storage when it is mounted, and into the app
     * cache directory otherwise. An existing file of the same name is deleted first, because
     * writeMp3file returns an existing file as it is and would then skip the copy or download.
     */
    public static File copyRing(Context mContext, Ringtone info, DetailFragment.SET_TYPE actionType) {
        File dir;
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            dir = new File(android.os.Environment.getExternalStorageDirectory(), actionType.getFolder());
        } else {
            dir = mContext.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String fileNameMp3 = buildName(info, actionType);
        File saved = new File(dir, fileNameMp3);
        if (saved.exists()) {
            saved.delete();
        }
        return writeMp3file(mContext, info, dir, fileNameMp3);
    }

    private static final String DIR_MP3 = "mp3";
    private static final String DIR_TXT = "txt";
    private static final String DIR_ANDROID = "Android";
    private static final String DIR_DATA = "data";
    private static final String DIR_FILES = "files";

    /**
     * Wraps the path in a Ringtone that has only its file set, so writeMp3file copies it into the
     * mp3 cache directory. A true result means a file came back, which includes a file of that
     * name that already existed.
     */
    public static boolean writeMp3ToCache(Context mContext, String mp3FilePath, String fileNameMp3) {
        Ringtone ringtone = new Ringtone();
        ringtone.setFile(mp3FilePath);
        File dirMp3 = dirCache(mContext, DIR_MP3);
        File saved = writeMp3file(mContext, ringtone, dirMp3, fileNameMp3);
        return saved != null;
    }

    /**
     * Returns the target untouched if it already exists. Otherwise it creates the file, copies
     * from the ringtone's local file when that path is set and exists, and falls back to an HTTP
     * download of the ringtone URL. It copies in 1 KB chunks and returns null when no source
     * stream opens or any step throws.
     */
    public static File writeMp3file(Context mContext, Ringtone ringtone, File dirMp3, String fileNameMp3) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            File saved = new File(dirMp3, fileNameMp3);
            if (saved.exists()) return saved;
            saved.createNewFile();
            String path = ringtone.getFile();
            if (!TextUtils.isEmpty(path)) {
                File src = new File(path);
                if (src.exists()) {
                    inputStream = new FileInputStream(src);
                }
            }
            if (inputStream == null) {
                inputStream = HttpRequest.sendGetInputStream(URLBuilder.getInstance().download().with(ringtone.getUrl()).url());
            }
            // With no stream the empty file just created is removed, so the exists check above
            // never hands it back.
            if (inputStream == null) {
                saved.delete();
                return null;
            }
            outputStream = new FileOutputStream(saved);
            byte[] buffer = new byte[1024];
            int byteRead = 0;
            while ((byteRead = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, byteRead);
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            return new File(dirMp3, fileNameMp3);
        } catch (Exception e) {
            Utils.LOG(e, new String[]{Utils.class.getName(), "Error save " + ringtone.toString()});
            // On any exception the streams are closed and the partly written file is removed, so a
            // later call does not return a truncated file through the exists check above.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException closeError) {
                Utils.LOG(closeError, new String[]{"IOException"});
            }
            File saved = new File(dirMp3, fileNameMp3);
            if (saved.exists()) {
                saved.delete();
            }
        }
        return null;
    }

    /**
     * Walks down one directory per name, creating each missing level, and returns the deepest one.
     * With no names it returns start unchanged, and it returns null when start is null.
     */
    public static File buildPath(File start, String... paths) {
        File dir = start;
        for (String path : paths) {
            if (dir == null) return null;
            dir = new File(dir, path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dir;
    }

    /**
     * Gives the path inside the mp3 cache directory without checking that the file exists;
     * dirCache creates the directory itself.
     */
    public static File fileMp3(Context mContext, String fileNameMp3) {
        File dirMp3 = dirCache(mContext, DIR_MP3);
        return new File(dirMp3, fileNameMp3);
    }

    /**
     * Builds Android/data/<package of MainActivity>/files/<dirName> under external storage when it
     * is mounted, or files/<dirName> under the app cache directory otherwise. Each call creates
     * any missing level. The two branches name different places, so a file written while storage
     * is mounted is not found once it is unmounted.
     */
    public static File dirCache(Context mContext, String dirName) {
        File dir = null;
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File external = android.os.Environment.getExternalStorageDirectory();
            final String packageName = MainActivity.class.getPackage().getName();
            dir = buildPath(external, DIR_ANDROID, DIR_DATA, packageName, DIR_FILES, dirName);
        } else {
            dir = buildPath(mContext.getCacheDir(), DIR_FILES, dirName);
        }
        return dir;
    }

    /**
     * Looks in the same txt cache directory that readFileCache and writeFileCache use.
     */
    public static boolean isExitsFileCache(Context mContext, String fileNameTxt) {
        File dirTxt = dirCache(mContext, DIR_TXT);
        File file = new File(dirTxt, fileNameTxt);
        return file.exists();
    }

    /**
     * Returns true whenever the file was present when checked, and false when there was nothing to
     * remove.
     */
    public static boolean removeFileCache(Context mContext, String fileNameTxt) {
        File dirTxt = dirCache(mContext, DIR_TXT);
        File file = new File(dirTxt, fileNameTxt);
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * A missing file gives an empty string rather than an exception, and stringToItems turns that
     * into an empty list; getString closes the stream.
     */
    public static String readFileCache(Context mContext, String fileNameTxt) throws IOException {
        File dirTxt = dirCache(mContext, DIR_TXT);
        File file = new File(dirTxt, fileNameTxt);
        if (!file.exists()) return "";
        InputStream is = new FileInputStream(file);
        return getString(is);
    }


    /**
     * Skips String tokens that are blank after trimming and puts the delimiter only between the
     * tokens it keeps. With a comma delimiter, a, blank, b gives a,b, and a list of only blank
     * strings gives an empty string. Tokens that are not Strings are always kept, using toString.
     */
    public static String join(CharSequence delimiter, Iterable<?> tokens) {

        StringBuilder sb = new StringBuilder();

        for (Object token : tokens) {

            if (token instanceof String) {

                String tokenStr = (String) token;

                if (tokenStr.trim().isEmpty()) {

                    continue;

                }

            }

            if (sb.length() > 0) {

                sb.append(delimiter);

            }

            sb.append(token.toString());

        }

        return sb.toString();

    }

    /**
     * Replaces the file in the txt cache directory: an existing file is deleted and created anew,
     * then the text is written with one trailing newline. Returns true after the write, and false
     * when creating or writing the file fails.
     */
    public static boolean writeFileCache(Context mContext, String fileNameTxt, final String json_data) {
        FileOutputStream fileOut = null;
        BufferedWriter writer = null;
        try {

            File dirTxt = dirCache(mContext, DIR_TXT);
            File dataFile = new File(dirTxt, fileNameTxt);

            if (!dataFile.exists()) {
                try {
                    dataFile.createNewFile();
                } catch (IOException e) {
                    Utils.LOG(e, new String[]{Utils.class.getName(), "WriteFileCache Error: " + e.getMessage()});
                    return false;
                }
            } else {
                File dirParent = dataFile.getParentFile();
                dataFile.delete();
                dataFile = new File(dirParent, fileNameTxt);
                dataFile.createNewFile();
            }

            fileOut = new FileOutputStream(dataFile);
            writer = new BufferedWriter(new OutputStreamWriter(fileOut));
            writer.write(json_data);
            writer.newLine();

            // Closing here flushes the buffered text before true is returned. The finally block
            // closes the streams again, and closing an already closed BufferedWriter or
            // FileOutputStream has no effect.
            try {
                if (writer != null)
                    writer.close();
                if (fileOut != null)
                    fileOut.close();
            } catch (IOException e) {
                Utils.LOG(e, new String[]{Utils.class.getName(), "WriteFileCache Close Error: " + e.getMessage()});
            }
            return true;
        } catch (Exception e) {
            Utils.LOG(e, new String[]{Utils.class.getName(), "WriteFileCache Error: " + e.getMessage()});
        } finally {
            try {
                if (writer != null)
                    writer.close();
                if (fileOut != null)
                    fileOut.close();
            } catch (IOException e) {
                Utils.LOG(e, new String[]{Utils.class.getName(), "WriteFileCache Close Error: " + e.getMessage()});
            }
        }
        return false;
    }


    /**
     * Parses JSON into a list of the given element type. When keyList is set, the input must be an
     * object and only the array under that key is parsed. Null or empty input and any parse error
     * give an empty ArrayList instead of an exception.
     */
    public static <T> List<T> stringToItems(String jsonString, String keyList, Type listType) {
        List<T> result = new ArrayList<>();
        if (jsonString == null || jsonString.isEmpty()) return result;
        try {
            String needJson = jsonString;
            if (keyList != null && !keyList.isEmpty()) {
                JSONObject object = new JSONObject(jsonString);
                JSONArray listRingtone = object.getJSONArray(keyList);
                needJson = listRingtone.toString();
            }
            result = new Gson().fromJson(needJson, listType);
        } catch (Exception e) {
            LOG(e, new String[]{Utils.class.getName(), "Exception"});
        }
        return result;
    }

    /**
     * Shared string constants for play states, click states and the Online and Offline labels.
     */
    public static class Status {
        public final static String playing = "playing";
        public final static String pause = "pause";
        public final static String stop = "stop";
        public final static String click = "click";
        public final static String noClick = "noClick";
        public final static String offline = "Offline";
        public final static String online = "Online";
    }

    /**
     * Built lazily by dataDownloaded; setting it back to null makes the next call rebuild it from
     * preferences.
     */
    public static List<Ringtone> listDownloads = null;

    /**
     * Orders ringtones by getIndex, ascending when isASC is true and descending otherwise.
     */
    public static class ComparatorRingtone implements java.util.Comparator<Ringtone> {
        private boolean isASC = true;

        public ComparatorRingtone(boolean isASC) {

            this.isASC = isASC;
        }

        @Override
        public int compare(Ringtone m1, Ringtone m2) throws ClassCastException {
            return isASC ? m1.getIndex().compareTo(m2.getIndex()) : m2.getIndex().compareTo(m1.getIndex());
        }

    }

    /**
     * Loads the stored download entries once and caches them in listDownloads. Entries are sorted
     * by index, those whose file no longer exists are dropped, and the rest are renumbered from 1.
     * The stored set is rewritten if anything was dropped, and the list comes back with the
     * highest index first. Example: stored indices 3, 7 and 9 with the file for 7 gone become 1
     * and 2, and the list is 2 then 1.
     */
    public static List<Ringtone> dataDownloaded() {
        if (listDownloads == null) {
            synchronized (Utils.class) {
                AppPreferences preferences = AppPreferences.getInstance();
                Set<String> strList = preferences.getStringSet("cached_data_down");
                if (strList.isEmpty()) return listDownloads = new ArrayList<>();

                List<Ringtone> listRingtones = new ArrayList<>();
                // Set.toString joins the entries as [e1, e2], which parses as a JSON array when
                // each entry is a JSON object; the strings written back below come from
                // Ringtone.toString.
                List<Ringtone> listTemp = Utils.stringToItems(strList.toString(), null, Ringtone.getListType());
                Collections.sort(listTemp, new ComparatorRingtone(true)); //tang dan
                int index = 1;
                for (Ringtone ringtone : listTemp) {
                    String name = ringtone.getFile();
                    File file = new File(name);
                    if (file.exists()) {
                        listRingtones.add(ringtone.setIndex(index));
                        index++;
                    }
                }
                // Only a change in count triggers a rewrite, so renumbered indices are stored only
                // when an entry was dropped.
                if (listRingtones.size() != listTemp.size()) {
                    Set<String> listNew = new HashSet<>();
                    for (Ringtone r : listRingtones) {
                        listNew.add(r.toString());
                    }
                    preferences.putStringSet("cached_data_down", listNew);
                }

                Collections.sort(listRingtones, new ComparatorRingtone(false)); //giam dan

                listDownloads = listRingtones;
            }
        }
        return listDownloads;
    }

}
