/*
 * Provides static helpers for the SDK: permission checks, device facts from the telephony, Wi-Fi
 * and location services, plain text file I/O, and conversion of downloaded data into database
 * records. parseDat turns each DeviceDetailsObject.Step into a DragDat, serialises it to JSON
 * inside a CPMedia, and inserts it through the CyPhyDatabaseHandler singleton. insertCPList does
 * the same for a NewBeaconData JSON payload, storing it as a CPList under the project looked up by
 * package name. parseUrl rewrites a URL's C= query parameter with a Base64 device descriptor. One
 * shared Gson instance serialises the step URL objects.
 */
package com.pelvinor.sdk.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Base64;

import androidx.core.content.PermissionChecker;

import com.pelvinor.sdk.db.CPList;
import com.pelvinor.sdk.db.CPMedia;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DragDat;
import com.pelvinor.sdk.model.NewBeaconData;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.List;

public class Tools {

    /**
     * Gson instances are thread-safe, so one shared copy serves every static call.
     */
    private static Gson mGson = new Gson();

    /**
     * Both branches return true only for PERMISSION_GRANTED. Below API 23 PermissionChecker is
     * used, because Context.checkSelfPermission only exists from API 23.
     */
    public static boolean checkPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            if (PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Fetch device type.
     *
     * @return <pre>
     *            the device type
     *
     *         "4" = no phone radio, "2" = phone radio present
     *         </pre>
     */
    public static String getDeviceType(Context mContext) {
        String deviceType;
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE maps to "4"; GSM, CDMA and SIP all map to "2".
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            deviceType = "4";
        } else {
            deviceType = "2";
        }
        return deviceType;
    }

    /**
     * Fetch the mac address.
     *
     * @param context
     *            the context
     * @return <pre>
     *            the mac address
     *         type : String
     *         format : 001122334455
     *         </pre>
     */
    public static String getMacAddress(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // Example: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". A null address from getMacAddress
        // throws NullPointerException here.
        return info.getMacAddress().replace(":", "").toLowerCase();
    }

    /**
     * Fetch the current user's GPS from the:
     *
     * GPS_PROVIDER
     * NETWORK_PROVIDER
     *
     * @param context
     *            the context
     * @return <pre>
     *            the coordinates of the user location
     *         return - type : String[]
     *         return - format : {Latitude : Longitude }
     *         </pre>
     */
    public static String[] getUserGPS(Context context) {
        final String[] GPS = new String[2];
        try {
            LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The GPS fix is tried first and the network fix is the fallback. The method returns
            // null when neither provider has a last fix, or when the lookup throws, for example a
            // SecurityException without location permission.
            Location mlocation = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mlocation != null) {
                GPS[0] = String.valueOf(mlocation.getLatitude());
                GPS[1] = String.valueOf(mlocation.getLongitude());
                return GPS;
            } else {
                mlocation = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (mlocation != null) {
                    GPS[0] = String.valueOf(mlocation.getLatitude());
                    GPS[1] = String.valueOf(mlocation.getLongitude());
                    return GPS;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetch the current user's IP address
     *
     * @param context
     *            the context
     * @return <pre>
     *            the user IP address
     *         type : String
     *         format : 192.168.0.2
     *         </pre>
     */
    public static String getUserIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }


    public static void parseDat(Context context, List<DeviceDetailsObject.Step> data, String cppDuration, boolean cppExist,
                                String deviceid,
                                String eventid, String projectName, String eventTime,
                                String enterNear, String enterGPS,
                                String domain, String leaveGPS, String breakTime) {
        // An empty duration becomes "361", the last segment of every record id built below. A null
        // duration throws NullPointerException.
        if (cppDuration.length() <= 0)
            cppDuration = "361";
        DragDat dat = null;
        CPMedia record = null;
        // A step that carries nested steps takes all its fields from its first nested step only;
        // otherwise the step's own fields are used. Each iteration builds exactly one CPMedia
        // record.
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).steps != null && data.get(i).steps.size() > 0) {
                    String strURL = null;
                    if (data.get(i).steps.get(0).url != null) {
                        strURL = mGson.toJson(data.get(i).steps.get(0).url);
                        // Removes an underscore that directly follows a quote in Gson's output.
                        // Example: {"_link":"x"} becomes {"link":"x"}. This applies to string
                        // values starting with "_" as well as keys.
                        strURL = strURL.replace("\"_", "\"");
                    }

                    dat = new DragDat(data.get(i).steps.get(0).imgId, data.get(i).steps.get(0).type, projectName,
                            data.get(i).steps.get(0).tel, data.get(i).steps.get(0).sms, data.get(i).steps.get(0).gps,
                            data.get(i).steps.get(0).tag, data.get(i).steps.get(0).allowLoc, strURL == null ? "" : strURL,
                            data.get(i).steps.get(0).desc, data.get(i).steps.get(0).info, data.get(i).steps.get(0).sh,
                            data.get(i).steps.get(0).shTm, data.get(i).steps.get(0).mediaId,
                            data.get(i).steps.get(0).destination, data.get(i).steps.get(0).shareid,
                            data.get(i).steps.get(0).imageid);
                    dat.setDevice(deviceid);
                    dat.setDeviceGPS(leaveGPS);

                    dat.setEventGPS(enterGPS);

                    dat.setEventId(eventid);
                    dat.setEventTime(eventTime);
                    dat.setEventType(enterNear);
                    dat.setDragAction(data.get(i).steps.get(0).dragAction);
                    dat.setHash(data.get(i).steps.get(0).hashDrag);
                    dat.setDel(data.get(i).steps.get(0).del);

                    dat.setDomain(domain);
                    dat.setBreakTime(breakTime);

                    record = new CPMedia();
                    record.setData(dat.toJSON());
                    record.setLastUpdateTime(String.valueOf(System.currentTimeMillis()));
                    // Example: eventid "E1", imgId "7" and duration "361" give "E1_7_361". Steps
                    // sharing an imgId within one event therefore produce the same id.
                    record.setDatId(eventid + "_" + data.get(i).steps.get(0).imgId + "_" + cppDuration);
                    // A failed insert is swallowed, so the loop moves on and the remaining steps
                    // are still stored.
                    try {
                        CyPhyDatabaseHandler.getInstance().insertCPMediaRecord("a@12345678", context, record);
                    } catch (Exception e) {
                        // continue
                    }
                } else {
                    // Flat step: the same mapping as above, read directly from the step rather
                    // than a nested one.
                    String strURL = null;
                    if (data.get(i).url != null) {
                        strURL = mGson.toJson(data.get(i).url);
                        strURL = strURL.replace("\"_", "\"");
                    }
                    dat = new DragDat(data.get(i).imgId, data.get(i).type, projectName, data.get(i).tel,
                            data.get(i).sms, data.get(i).gps, data.get(i).tag, data.get(i).allowLoc,
                            strURL == null ? "" : strURL, data.get(i).desc, data.get(i).info, data.get(i).sh,
                            data.get(i).shTm, data.get(i).mediaId, data.get(i).destination, data.get(i).shareid,
                            data.get(i).imageid);

                    dat.setDevice(deviceid);
                    dat.setEventGPS(enterGPS);
                    dat.setEventId(eventid);
                    dat.setEventTime(eventTime);
                    dat.setEventType(enterNear);
                    dat.setDragAction(data.get(i).dragAction);
                    dat.setHash(data.get(i).hashDrag);
                    dat.setDel(data.get(i).del);

                    dat.setDomain(domain);
                    dat.setBreakTime(breakTime);

                    record = new CPMedia();
                    record.setData(dat.toJSON());
                    record.setLastUpdateTime(String.valueOf(System.currentTimeMillis()));
                    record.setDatId(eventid + "_" + data.get(i).imgId + "_" + cppDuration);
                    try {
                        CyPhyDatabaseHandler.getInstance().insertCPMediaRecord("a@12345678", context, record);
                    } catch (Exception e) {
                        // continue
                    }
                }

            }
        }
    }

    /**
     * Replaces the file's contents in the platform default charset and creates missing folders.
     * Every error is swallowed, including a path with no parent folder, in which case nothing is
     * written.
     */
    public static void writeTxtFile(String path, String in) {
        FileOutputStream fOut = null;
        OutputStreamWriter myOutWriter = null;
        try {
            File file = new File(path);
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            if (!file.exists())
                file.createNewFile();
            fOut = new FileOutputStream(file);
            myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(in);
        } catch (Exception e) {

        } finally {
            try {
                // The writer is closed first so its buffered characters are flushed into fOut
                // before fOut closes.
                if (null != myOutWriter)
                    myOutWriter.close();
                if (null != fOut)
                    fOut.close();
            } catch (Exception e) {

            }
        }
    }

    public static void insertCPList(Context context, String data, String deviceId) {
        // Malformed JSON makes fromJson throw before the try blocks, so that exception reaches the
        // caller.
        NewBeaconData beaconData = new Gson().fromJson(data, NewBeaconData.class);
        String strProjectId = "";
        CPList record = null;
        try {
            // The project is looked up by the app's package name. If the lookup fails, the method
            // returns without inserting anything.
            strProjectId = CyPhyDatabaseHandler.getInstance().getProjectIdByName("a@12345678", context,
                    context.getPackageName());
        } catch (Exception e) {
            return;
        }
        record = new CPList();
        record.setDevice(deviceId);
        record.setProjectId(strProjectId);
        record.setLastUpdateTime(beaconData.lastUpdate);
        // Requires area1 and a non-empty slideshow list. Otherwise an exception escapes here
        // before anything is inserted.
        record.setPlaylistId(beaconData.area1.slideshow.get(0).playlistId);
        record.setData(data);
        try {
            CyPhyDatabaseHandler.getInstance().insertCPListRecord("a@12345678", context, record);
        } catch (Exception e) {
            // continue
        }
    }

    /**
     * Lines are joined without separators in the platform default charset. A missing or unreadable
     * file gives whatever was read so far, which is empty if the file never opened.
     */
    public static String readTxtFile(String path) {
        File file = new File(path);
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(new FileReader(file));
            boolean first = true;
            while ((line = br.readLine()) != null) {
                // Strip a leading byte order mark
                if (first && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                    first = false;
                }
                text.append(line);
            }
        } catch (Exception e) {

        } finally {
            try {
                if (null != br)
                    br.close();
            } catch (Exception e) {

            }
        }
        return text.toString();
    }

    /**
     * Replaces the value of the "C=" query parameter with a Base64 encoded, URL-encoded
     * JSON describing the device (MAC, OS, OS version, app version).
     */
    public static String parseUrl(Context context, String url) {
        String strRetVal = "";
        if (null != url && url.length() > 0 && url.contains("?") && url.contains("C=")) {
            String[] parts = url.split("\\?");
            String base = "";
            if (parts.length > 0)
                base = parts[0];
            String query = "";
            // Every piece after the first '?' that differs from base is concatenated, so further
            // '?' characters disappear from the query.
            for (String piece : parts) {
                if (piece.equals(base)) {
                    ;
                } else {
                    query += piece;
                }
            }
            parts = query.split("&");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                // Each part containing "C=" is replaced as a whole by C= plus the new value. Other
                // parts are copied as they are.
                if (part.contains("C=")) {
                    WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = manager.getConnectionInfo();
                    String address = info.getMacAddress().replaceAll(":", "");
                    String osType = "Android";
                    String osVersion = Build.VERSION.RELEASE;
                    String appVersion = "";
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                        appVersion = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    boolean ok = true;
                    try {
                        // Builds JSON by string concatenation, e.g.
                        // {"MAC":"aabbccddeeff","OS":"Android","OSVer":"<release>","AppVer":"<name>"}.
                        // Unlike getMacAddress, the MAC here keeps its original letter case.
                        String rawC = "{\"MAC\":\"" + address + "\",\"OS\":\"" + osType + "\",\"OSVer\":\"" + osVersion
                                + "\",\"AppVer\":\"" + appVersion + "\"}";
                        byte[] bData = rawC.getBytes("UTF-8");
                        // NO_WRAP keeps the Base64 free of line breaks. URL-encoding then escapes
                        // its '+', '/' and '=' characters so they survive as a query value.
                        String base64C = URLEncoder.encode(Base64.encodeToString(bData, Base64.NO_WRAP), "UTF-8");
                        // '&' is prefixed to every part after index 0, so the rebuilt query keeps
                        // the original part order and separators.
                        strRetVal += (i == 0 ? "" : "&") + "C=" + base64C;
                    } catch (Exception e) {
                        ok = false;
                    }
                    // If encoding fails, the parameter is kept with an empty value, so the query
                    // still has the same number of parts.
                    if (false == ok) {
                        strRetVal += (i == 0 ? "" : "&") + "C=";
                    }
                } else {
                    strRetVal += (i == 0 ? "" : "&") + part;
                }
            }
            // Reattaches the part before the first '?' to the rebuilt query.
            strRetVal = base + "?" + strRetVal;
            return strRetVal;
        }
        return url;
    }
}
