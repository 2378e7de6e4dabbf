package com.pelvinor.sdk.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.LogMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback {

    private static String locale;
    private static Context mContext;
    private static String[] cloudName = {"https://cloud.vendor.example/", "https://cloud-b.vendor.example/",
            "https://cloud.partner.example/"};
    private static String[] domainName = {"https://api.vendor.example/", "https://api-b.vendor.example/",
            "https://api.partner.example/"};
    private static boolean isBeaconMode = false;
    private static ScannedBeacon mBeacon = null;
    private static ScannedEddystone mEddystone = null;
    private static CyPhyListener mCallback = null;
    /**
     * Handler() binds to the Looper of the thread that first loads this class, and throws if that
     * thread has none. Every delayed clear posted below runs on that thread.
     */
    private static Handler mHandler = new Handler();
    private static String mMulticastFilePath = null;
    /**
     * This is an index into both cloudName and domainName. It must stay within 0..2, and the two
     * arrays must keep the same length and order so one index picks a matching pair.
     */
    private static int mDomain = 0;
    private static boolean isDragEnabled = false;

    public interface CyPhyListener{

        /**
         * Callback for cloud difference detection related events.
         * @param list the CyPhyDat received
         */
        void onReceivedCyPhySpecialBeacon(CyPhyDat list);

        /**
         * A feature to notify when Wi-Fi touch is triggered.
         */
        void CyPhyWifiDrag(DraggedMedia media);

        /**
         * A feature to notify when beacon touch is triggered.
         */
        void CyPhyBeaconDrag(ScannedBeacon beacon);

        /**
         * A feature to notify when eddystone touch is triggered and beacon id returned.
         */
        void CyPhyEddystoneDrag(ScannedEddystone eddystone);

        /**
         * Callback for received the ready to drag media information
         * @param dragType 0 for Multicast, 1 for beacon
         * @param isPause similar to is stop. For multicast IP, is is referring the IP is activated / deactivated.
         */
        void CyPhyReadyToDrag(int dragType, boolean isPause);
        /**
         * Callback when authentication progress is on going
         *
         * @param authenticationStatus the authentication status
         * @param exception the exception that occurred, may be null
         */
        void CyPhyAuthenticationStatus(AuthenticateStatus authenticationStatus, Exception exception);

        /**
         * In case there is exception occurred during function run, this delegate method is invoked
         * @param exception the exception back to the upper layer to call for catching the exception
         */
        void CyPhyFunctionException(Exception exception);

        void onReceivedBeacons(Collection<ScannedBeacon> mBeacons);
        void onReceivedEddystone(Collection<ScannedEddystone> mEddyStones);

        /**
         * Callback when detected Beacon message by pushbeacon scanning
         *
         * @param mCyPhyPushBeacons cyphy pushbeacon data detected
         */
        void CyPhyBeaconPush(Collection<CyPhyDat> mCyPhyPushBeacons, CyPhyConfig.ScanningMode scanningMode);

        /**
         * Callback when detect the nearby beacon for navigation purpose.
         * The application can use this callback to find the closest beacon to the device
         */
        void cyPhyNavigationBeacon(Collection<NavBeacon> mNavBeacons);



    };

    /**
     * This searches images for the stored user, sorted by likes. Passing null for any filter sends
     * it empty or leaves it out.
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendObject imageSearchByFavour(
            String lim, String off, String aft, String mSearch, String mTags, String mLoc,
            Double mLat, Double mLong,Double mDist,String opt,  String mRerank)  throws IOException {
        // A missing network permission is signalled with NullPointerException, not IOException.
        // Callers that catch only IOException will not see it.
        if(!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }
        Long mUId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSPHRASE_PLACEHOLDER",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSPHRASE_PLACEHOLDER",mContext,mUId);
        // The user record is read before this check, so an unauthenticated state is only rejected
        // here with an IOException.
        if(mUId!=null&&mUId!=-1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Start Get Image Search by Favour Tag#" + mTags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> parmMap = new HashMap<>();
                // A null or empty limit, offset or after is sent as "0". The value is passed
                // through unparsed otherwise.
                parmMap.put("limit", (lim!=null&&lim.length()>0)?lim:"0");
                parmMap.put("offset", (off!=null&&off.length()>0)?off:"0");
                parmMap.put("after", (aft!=null&&aft.length()>0)?aft:"0");
                parmMap.put("userId", mUserRecord.getUserId());
                parmMap.put("token", mUserRecord.getToken());
                parmMap.put("searchText",(mSearch!=null? mSearch : ""));
                parmMap.put("location", (mLoc!=null? mLoc : ""));
                parmMap.put("sdk_version", "android_" + getVersion());
                // Latitude is sent only within ±85.05115, longitude only within ±180, and distance
                // only when it is not negative. Any other value, or null, leaves the key out of
                // the request entirely.
                if(mLat!=null&&mLat>=-85.05115&&mLat<=85.05115){
                    parmMap.put("lat",String.valueOf(mLat));
                }
                if(mLong!=null&&mLong>=-180&&mLong<=180){
                    parmMap.put("long",String.valueOf(mLong));
                }
                if(mDist!=null&&mDist>=0){
                    parmMap.put("distance",String.valueOf(mDist));
                }
                parmMap.put("tags", mTags != null ? mTags : "");
                parmMap.put("option",opt == null ? "" : opt);
                parmMap.put("filter", mRerank != null ? mRerank : "");
                // This method and imageSearchByTime build the same request. The only difference is
                // sortBy: "like" here and "time" there.
                parmMap.put("sortBy","like");
                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/search", "POST");
                conn.addParams(parmMap);
                conn.establish();
                int httpCode = conn.getResponseCode();
                if (httpCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();
                    RecommendResponseObject mRObject = (new Gson()).fromJson(response,RecommendResponseObject.class);
                    if(mRObject.isValid()) {
                        RecommendObject mMObject = mRObject.toRecommendObject();
                        // Each image URL is rewritten through Tools.parseUrl before the result is
                        // returned, so callers receive the resolved form.
                        for (RecommendResponseObject.Img mImg:mMObject.getImgs()) {
                            mImg.setUrl(Tools.parseUrl(mContext, mImg.getUrl()));
                        }
                        // The connection is released and conn set to null before returning, so the
                        // finally block finds null and does not release it a second time.
                        conn.release();
                        conn = null;
                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Favour Tag#" + mTags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                        }
                        return mMObject;
                    }else{
                        throw new IOException("Data Retrieved Invalid");
                    }
                }else if (httpCode == 502 || httpCode == 404) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + String.valueOf(httpCode));
                }
            } catch (IOException e) {
                // Exceptions that are not IOException skip this block and are released only in
                // finally. IOExceptions are released here, and conn is set to null so finally does
                // nothing.
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Favour Tag#" + mTags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw e;
            } finally {
                if (conn != null) {
                    conn.release();
                }
            }
        }else{
            throw new IOException("Please authenticate before retrieving image search data");
        }
    }

    /**
     * This searches images for the stored user, sorted by time. It has the same parameter rules as
     * imageSearchByFavour.
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendObject imageSearchByTime(
            String lim, String off, String aft, String mSearch, String mTags, String mLoc,
            Double mLat, Double mLong,Double mDist,String opt,  String mRerank)  throws IOException {
        if(!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }
        Long mUId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSPHRASE_PLACEHOLDER",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSPHRASE_PLACEHOLDER",mContext,mUId);
        if(mUId!=null&&mUId!=-1){
            if(Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Start Get Image Search by Time Tag#"+mTags+" List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            CustomHttpURLConnection conn = null;
            try{
                HashMap<String,String> parmMap = new HashMap<>();
                parmMap.put("limit",(lim!=null&&lim.length()>0)?lim:"0");
                parmMap.put("offset", (off!=null&&off.length()>0)?off:"0");
                parmMap.put("after",(aft!=null&&aft.length()>0)?aft:"0");
                parmMap.put("userId", mUserRecord.getUserId());
                parmMap.put("token", mUserRecord.getToken());
                parmMap.put("searchText",(mSearch!=null? mSearch : ""));
                parmMap.put("location", (mLoc!=null? mLoc : ""));
                parmMap.put("sdk_version", "android_" + getVersion());
                if(mLat!=null&&mLat>=-85.05115&&mLat<=85.05115){
                    parmMap.put("lat",String.valueOf(mLat));
                }
                if(mLong!=null&&mLong>=-180&&mLong<=180){
                    parmMap.put("long",String.valueOf(mLong));
                }
                if(mDist!=null&&mDist>=0){
                    parmMap.put("distance",String.valueOf(mDist));
                }
                parmMap.put("tags", mTags!=null ? mTags:"");
                parmMap.put("option",opt == null ? "" : opt);
                parmMap.put("filter", mRerank != null ? mRerank : "");
                parmMap.put("sortBy","time");
                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/search","POST");
                conn.addParams(parmMap);
                conn.establish();
                int httpCode = conn.getResponseCode();
                if(httpCode == HttpURLConnection.HTTP_OK){
                    String response = conn.getResponse();
                    RecommendResponseObject mRObject = (new Gson()).fromJson(response,RecommendResponseObject.class);
                    if(mRObject.isValid()){
                        RecommendObject mMObject = mRObject.toRecommendObject();
                        for (RecommendResponseObject.Img mImg:mMObject.getImgs()) {
                            mImg.setUrl(Tools.parseUrl(mContext,mImg.getUrl()));
                        }
                        conn.release();
                        conn = null;
                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Time Tag#"+mTags+" List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                        }
                        return mMObject;
                    }else{
                        throw new IOException("Data Retrieved Invalid");
                    }
                }else if(httpCode == 502||httpCode == 404){
                    throw new IOException("404/502 Error");
                }else{
                    throw new IOException("Server Error Code = " + String.valueOf(httpCode));
                }
            }catch(IOException e){
                if(conn!=null){
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Time Tag#"+mTags+" List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw e;
            }finally {
                if(conn!=null){
                    conn.release();
                }
            }
        }else{
            throw new IOException("Please authenticate before retrieving image search data");
        }
    }

    /**
     *
     * @param mContext the activity context
     * @param mEmail the account email address
     * @param mPassword the account password
     * @return true if the server reports that sharing is enabled for the account
     */
    @RequiresPermission("android.permission.INTERNET")
    public boolean isSharePermissionAvailable(
            Context mContext , String mEmail , String mPassword )
            throws IOException, JSONException, PackageManager.NameNotFoundException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Check Share Permission Task - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        TelephonyManager mTelephonyManager = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = mTelephonyManager.getPhoneType();
        String deviceType = "2";
        // A device with no telephony radio reports deviceType "4". Every other phone type reports
        // "2".
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            deviceType = "4";
        }
        String deviceOS = Build.VERSION.RELEASE;
        String appVer = "-1";
        try {
            // the version is read from the SDK's stored context, not the one passed in
            appVer = CyPhy.mContext == null ? "-1" : String.valueOf(CyPhy.mContext.getPackageManager().getPackageInfo(CyPhy.mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw e;
        }
        String appId = mContext.getPackageName();
        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> parmMap = new HashMap<>();
            parmMap.put("email", mEmail);
            parmMap.put("password", mPassword);
            parmMap.put("locale", locale);
            parmMap.put("deviceType", deviceType);
            parmMap.put("deviceOS", deviceOS);
            parmMap.put("appId", appId);
            parmMap.put("appVer", appVer);
            parmMap.put("sdk_version", "android_" + getVersion());
            conn = new CustomHttpURLConnection(cloudName[mDomain] + "cms/logonapi", "POST");
            conn.addParams(parmMap);
            conn.establish();
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server Error Code = " + String.valueOf(responseCode));
            }
            String response = conn.getResponse();
            JSONObject mJSONObject = new JSONObject(response);
            // A missing key gives false. Only a value reading exactly "1" gives true; getString
            // also turns a numeric 1 into "1".
            return mJSONObject.has("enableShare") && mJSONObject.getString("enableShare").equals("1");
        } catch (JSONException | IOException e) {
            if (conn != null) {
                conn.release();
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Check Share Permission Task - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw e;
        }
    }

    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null. That case is treated as background, so drags are
        // ignored.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process whose name equals the package name counts. Processes with their own
            // name, such as "pkg:remote", are never treated as foreground.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void OnDragAction(){
        /*
         * Called on a drag motion. Only handled while the app is in the foreground;
         * reports the current Wi-Fi multicast media, or the current beacon / eddystone in beacon mode.
         */
        if(!isAppOnForeground(mContext)){
            //App in background
            return;
        }

        if(!isBeaconMode){
            if (mMulticastFilePath != null && mMulticastFilePath.length() > 0) {
                try {
                    LogMedia logMedia = LogMedia.initWithFileName(mMulticastFilePath);
                    // A file that yields no LogMedia, or fails JSON parsing (caught below),
                    // produces no Wi-Fi drag callback.
                    if (logMedia != null) {
                        DraggedMedia draggedMedia = new DraggedMedia();
                        draggedMedia.setFilePath(mMulticastFilePath);
                        draggedMedia.mediaType = "Wifi";
                        draggedMedia.mediaDel = logMedia.getDel();
                        draggedMedia.mediaDesc = logMedia.getDesc();
                        draggedMedia.mediaEvent = logMedia.getEvent();
                        draggedMedia.mediaEventId = logMedia.getEventId();
                        draggedMedia.mediaEventType = logMedia.getEventType();
                        draggedMedia.mediaGPSLat = logMedia.getGPSLat();
                        draggedMedia.mediaGPSLong = logMedia.getGPSLong();
                        draggedMedia.setHash(logMedia.getHash());
                        draggedMedia.mediaInfoEmail = logMedia.getInfoEmail();
                        draggedMedia.mediaInfoLink = logMedia.getInfoLink();
                        draggedMedia.mediaInfoSMS = logMedia.getInfoSMS();
                        draggedMedia.mediaLoc = logMedia.getLoc();
                        draggedMedia.mediaPreviewLargeImagePath = logMedia.getPreviewImagePath();
                        // This removes every ".json" in the path, not only a trailing one. For
                        // example, "media/a.json" becomes "media/a".
                        draggedMedia.mediaPreviewImagePath = mMulticastFilePath.replace(".json","");
                        draggedMedia.mediaShMode = logMedia.getShMode();
                        draggedMedia.mediaTag = logMedia.getTag();
                        draggedMedia.mediaTelNo = logMedia.getTelNo();
                        draggedMedia.mediaURL = Tools.parseUrl(mContext,logMedia.getURL());
                        draggedMedia.mMediaId = logMedia.getMediaId();
                        draggedMedia.mDevice = logMedia.getDevice();
                        draggedMedia.mImageId = logMedia.getImageId();
                        draggedMedia.action = logMedia.getDragAction();
                        draggedMedia.actionTime = logMedia.getDragActionAfterSec();

                        // Date, time, hash, device ID, event ID, user ID
                        String[] data = new String[6];

                        Calendar calender = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        // The date and time are always formatted in GMT+8, whatever the device
                        // zone is. With "HH:mmZ" the time reads like "14:05+0800".
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        data[0] = sdf.format(calender.getTime());
                        sdf = new SimpleDateFormat("HH:mmZ");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        data[1] = sdf.format(calender.getTime());
                        data[2] = draggedMedia.mediaHash;
                        data[3] = draggedMedia.mDevice;
                        data[4] = draggedMedia.mediaEventId;

                        // Any failure in the user lookup is swallowed and leaves data[5] null. The
                        // drag is still reported below.
                        try {
                            Long mUId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSPHRASE_PLACEHOLDER",mContext);
                            UserRecord mUser = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSPHRASE_PLACEHOLDER",mContext,mUId);
                            data[5] = mUser.getUserId();
                        } catch (Exception e) {

                        }

                        if (mCallback != null) {
                            mCallback.CyPhyWifiDrag(draggedMedia);
                        }
                    }
                } catch (JsonSyntaxException jException) {
                    //cannot parse response
                }
            }
        }else{
            // In beacon mode both callbacks can fire on one drag, when a beacon and an eddystone
            // are both held.
            if(mCallback != null && mBeacon!=null && isDragEnabled){
                mCallback.CyPhyBeaconDrag(mBeacon);
            }
            if(mCallback != null && mEddystone!=null && isDragEnabled){
                mCallback.CyPhyEddystoneDrag(mEddystone);
            }
        }
    }

    private final static Runnable cleanCPMulticast = new Runnable() {
        // This clears the current multicast file once its 30 s drag window ends, then tells the
        // listener dragging is paused if drag is enabled.
        @Override
        public void run() {
            mMulticastFilePath = null;
            if (mCallback != null && isDragEnabled) {
                // The drag type is read when the clear fires, not when it was posted. If beacon
                // mode was switched on in between, this reports type 1 for an expired multicast
                // file.
                mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
            }
        }
    };

    @Override
    public void onStateChanged(int gotPicture) {
        // 100: a multicast file has been received and is ready to drag
        if (gotPicture == 100) {

            if(mHandler == null){
                mHandler = new Handler();
            }
            mHandler.removeCallbacks(cleanCPMulticast);
            // If no detector instance exists, the path becomes null and no clear is scheduled. The
            // ready callback still fires.
            mMulticastFilePath = CPMulticastDetector.getInstance("CyPhySDK") == null ? null : CPMulticastDetector.getInstance("CyPhySDK").getShowingFilePath();

            if (mCallback != null && !isBeaconMode && isDragEnabled) {
                mCallback.CyPhyReadyToDrag(0, false);
            }

            if (mMulticastFilePath != null) {
                // The drag window is 30000 ms (30 s). If no new file arrives in that time,
                // cleanCPMulticast clears the path and reports the drag as paused. Removing the
                // pending clear above first keeps at most one clear queued, so each new file
                // restarts the full 30 s.
                mHandler.postDelayed(cleanCPMulticast, 30000);
            }

        }
    }

    @Override
    public void readyToDragEddystoneId(ScannedEddystone mEddyStone) {
        if(mHandler == null){
            mHandler = new Handler();
        }
        // Dropping any queued clear before storing the new eddystone means each detection restarts
        // its 30 s window instead of being cut short by an earlier one.
        mHandler.removeCallbacks(cleanCPEddystone);
        mEddystone = mEddyStone;
        if(mCallback != null && isBeaconMode && isDragEnabled){
            mCallback.CyPhyReadyToDrag(1,false);
        }
        if (mEddystone != null) {
            mHandler.postDelayed(cleanCPEddystone, 30000);
        }
    }

    @Override
    public void readyToBeaconDrag() {

    }


    /**
     * This stops the drag receiver, motion monitoring, and both multicast and beacon scanning.
     * Each step is skipped when its instance is absent.
     */
    public void pauseDrag() throws IOException{
        if(Constants.DEBUG){
            Log.d(Constants.CYPHY_TAG, "Pause Drag Functions");
        }
        if(mContext!=null && mReceiver!=null){
            // Android throws IllegalArgumentException if this receiver is not registered. Calling
            // pause twice without re-registering fails at this point.
            mContext.unregisterReceiver(mReceiver);
        }
        if (DragMotionManager.getInstance("CyPhySDK")!=null) {
            DragMotionManager.getInstance("CyPhySDK").stopDragMotionMonitoring();
        }
        if(CPMulticastDetector.getInstance("CyPhySDK") !=null){
            CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        }
        if(CPMultiBeaconDetector.getInstance("CyPhySDK") !=null){
            CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        }
        // Clearing the path stops a later drag from reporting multicast media even before the
        // queued clear runs.
        mMulticastFilePath = null;
    }

    /**
     * This stops only beacon scanning. Multicast and drag monitoring keep running.
     */
    public void pauseScanPushBLE() throws IOException {
        if(CPMultiBeaconDetector.getInstance("CyPhySDK") !=null){
            CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        }
    }

    /**
     * This stops only multicast scanning. Beacon scanning and drag monitoring keep running.
     */
    public void pauseWifiMulticast() {
        if(CPMulticastDetector.getInstance("CyPhySDK") !=null){
            CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        }
    }
}
