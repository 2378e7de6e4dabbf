package com.pelvinor.sdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import androidx.annotation.RequiresPermission;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.FollowResult;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.LikeResult;
import com.pelvinor.sdk.model.RecommendEventObject;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.google.gson.Gson;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK. It also receives drag-motion, multicast and multi-beacon callbacks.
 * Every field is static, so all instances share one context, config, key, domain and set of status
 * flags.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback,
		CPMultiBeaconDetector.CPMultiBeaconCallback {
	
	// The context 
	private static Context mContext = null;
	
	// The config to store and control the sdk behavior 
	private static CyPhyConfig mConfig = null;
	
	// The country code and language to attach in request
	private static String locale = null;
	
	// The service url
	private static String[] domainName = {"https://api.sdk-vendor.example/", "https://rabbit-api.sdk-vendor.example/","https://cp-api.partner.example/"};

	// Whether the Bluetooth adapter is available and enabled for beacon scanning
	private static boolean isBeaconMode = false;
	
	// The Intent Filter to check Bluetooth State Change
	private static IntentFilter mBLEFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); 
	
	// The current event sdk api key
	private static String mKey = null;
	
	// The index of the current service domain in domainName
	private static int mDomain = 0;
	
	// The booking flag to explain the background scanning service status
	private static boolean isPushEnabled = false;
	
	// The booking flag to explain the beacon scanning service status
	private static boolean isScanBeaconEnabled = false;
	
	// The booking flag to explain the wifi scanning service status
	private static boolean isScanWifiEnabled = false;

	// The booking flag to explain the beacon scanning initialize status
	private static boolean isInitBluetooth = false;
	
    /**
     * Resume background push
     * @throws IOException 
     * @throws NameNotFoundException 
     */	
	public void resumeCyPhyBackgroundPush() throws IOException, PackageManager.NameNotFoundException
	{
		// Update the booking variable
		boolean isForegroundEnabled = true;
		boolean isBackgroundEnabled = true;
		// Foreground and background are both forced on. The service flag is carried over from the
		// current mode: only modes 0, 3, 5 and 6 keep it, and any other mode drops it.
		boolean isServiceEnabled = (mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 0 || mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 3 || mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 5 || mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 6);
		
		// Change the scanning mode			
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));

		// Update the old configuration file
		setConfig(mConfig);
		
		// Change resume background push status
		isPushEnabled = true;
	}
	
    /**
     * Pause background push
     * @throws IOException 
     * @throws NameNotFoundException 
     */
	public void pauseCyPhyBackgroundPush() throws IOException, PackageManager.NameNotFoundException
	{              
		// Update the booking variable
		boolean isForegroundEnabled = (mConfig.mBeaconScanningConfig.getScanningMode().getMode() < 4);		
		// Only foreground can survive a pause, and only when the current mode is below 4.
		// Background and service are always cleared before the mode is recomputed.
		boolean isBackgroundEnabled = false;
		boolean isServiceEnabled = false;
		
		// Change the scanning mode
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));

		// Update the old configuration file
		setConfig(mConfig);
		
		// Change resume background push status
		isPushEnabled = true;	
	}
	
	/**
     * Resume the beacon scan service
	 * @throws IOException 
     */
	@RequiresPermission(allOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH"})
	public void resumeBeaconScan() throws IOException
	{
		// The detector is looked up under the fixed tag "CyPhySDK". A null result means the
		// detector was never initialised. The status flag changes only when a detector exists, so
		// it cannot drift from the detector's real state.
		CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null){
			mDetector.setCyPhyScan(true);
			isScanBeaconEnabled = true;
		}
		else{
			throw new IOException("Please call initBluetooth() before resume CyPhy Beacon Scan");
		}
	}
	
	/**
     * Pause the beacon scan service
	 * @throws IOException 
     */
	public void pauseBeaconScan() throws IOException
	{		
		CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null){
			mDetector.setCyPhyScan(false);
			isScanBeaconEnabled = false;
		}
		else{
			throw new IOException("Please call initBluetooth() before pause CyPhy Beacon Scan");
		}
	}
	
	/**
     * Resume the wifi scan service
	 * @throws IOException 
     */
	public void resumeWifiScan() throws IOException
	{
		// The multicast detector is created by initWifi() through CPMulticastDetector.initWith().
		// Until then this lookup returns null and the call fails with IOException.
		CPMulticastDetector mDetector = CPMulticastDetector.getInstance("CyPhySDK");
		if (mDetector != null){
			mDetector.setWifiScan(true);
			isScanWifiEnabled = true;
		}
		else{
			throw new IOException("Please call initWifi() before resume CyPhy Wifi Scan");
		}
	}
	
	/**
     * Pause the wifi scan service
	 * @throws IOException 
     */
	public void pauseWifiScan() throws IOException
	{
		CPMulticastDetector mDetector = CPMulticastDetector.getInstance("CyPhySDK");
		if (mDetector != null){
			mDetector.setWifiScan(false);
			isScanWifiEnabled = false;
		}
		else{
			throw new IOException("Please call initWifi() before pause CyPhy Wifi Scan");
		}
	}
	
    /**
     * Initial Authentication
     * Reads the sdk key from the app meta-data and starts the authentication in the background
     * @param context The context attached
     */
	@RequiresPermission(allOf = {"android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE"})
	public void auth(final Context context) throws PackageManager.NameNotFoundException, NullPointerException 
	{   
		// A missing permission is reported as NullPointerException, not SecurityException. Every
		// network method here follows this pattern, so callers must catch NPE to detect it.
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Get the private app data, sdk key provided in the app meta-data
	    	ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    	Bundle bundle = ai.metaData;
	    	// A missing key falls back to "-1", which the check below rejects the same way as
	    	// null.
	    	mKey = bundle.getString("com.cyphy.sdk.key", "-1");
			if (ai == null || bundle == null || mKey == null || mKey.equals("-1")){
				throw new NullPointerException("Please ensure your Package Name & SDK Key is correct");
			}
			else
			{
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Instant Authentication process [" + context.getPackageName() + "]");
				// Authentication runs in the background and auth() returns before it finishes.
				// Until the user record is stored, the network methods below fail with their
				// "authenticate/initialize" IOException.
				new Authentication().execute(mKey, context.getPackageName());
			}
		}
    }
	
	/**
     * Init bluetooth for beacon scanning
 	 * @param context The context attached
 	 * @throws IOException 
     */
	public void initBluetooth(final Context context) throws IOException 
	{	
		// This runs only once per process because the flag is static. Later calls do nothing, even
		// when passed a different context.
		if (!isInitBluetooth){
			
			// Init BLE Scanning
			isInitBluetooth = true;
			// Beacon mode is on only when the device has a Bluetooth adapter and it is enabled.
			// getDefaultAdapter() returns null on devices without Bluetooth.
			isBeaconMode = (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) ? false : true;	
			mBLEFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); 
			// Unregistering first keeps the receiver from being registered twice.
			// unregisterReceiver throws when the receiver was never registered, which the empty
			// catch absorbs.
			try{
				mContext.unregisterReceiver(mReceiver);
			}
			catch(Exception e){}
			mContext.registerReceiver(mReceiver, mBLEFilter); 
		}
	}
	
	/**
     * Init wifi for wifi scanning
 	 * @param context The context attached
 	 * @throws IOException 
     */
	public void initWifi(final Context context) throws IOException 
	{
		// Init WIFI Scanning
		CPMulticastDetector.initWith(context, this);
	}
	
	/**
     * Init Drag Motion Sensor for drag motion detection
 	 * @param context The context attached
 	 * @throws IOException 
     */
	public void initDragSensor(final Context context) throws IOException 
	{
		// Init Drag Motion Scanning
		DragMotionManager.initWith(context, this, mConfig);
	}
	
	/**
     * Like or dislike a shared media
     * Here we need to ensure the attached data with correct and compulsory information 
     * @param dat The media share object, required to contain complete information to like a media
     * @throws JSONException 
     * @throws IOException 
     */
	@RequiresPermission("android.permission.INTERNET")
	public LikeResult addFavMedia(ImageDetailObject dat) throws IOException, JSONException 
	{    
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
	    	// Input problems raise NullPointerException, while a missing user raises IOException.
	    	// Callers must handle both types.
	    	if (dat == null){
	    		throw new NullPointerException("Input data null pointer exception");
	    	}
	    	if (dat.getEventId() == null){
	    		throw new NullPointerException("Invalid media event exception");
	    	}
	    	if (dat.getImageid() == null){
	    		throw new NullPointerException("Invalid media id exception");
	    	}
	    	if (dat.getShareid() == null){
	    		throw new NullPointerException("Invalid share record exception");
	    	}
	    	// An id of null or -1 means no authenticated user has been stored yet.
	    	if (mUserId == null || mUserId == -1){
	    		throw new IOException("Please initialize before sharing media");
	    	}
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try{
				
				// Add the required request params
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("userId", mUserRecord.getUserId());
				param.put("token", mUserRecord.getToken());
				param.put("shareId", dat.getShareid());
				param.put("imgId", dat.getImageid());
				param.put("eventId", dat.getEventId());
				param.put("locale", locale);
		    	param.put("sdk_version", "android_" + CyPhy.getVersion());
		    	
				// Start HttpURLConnection access service
				mCon = new CustomHttpURLConnection (domainName[mDomain] + "fav/like", "POST");
				// This overload and the RecommendResponseObject.Img overload send identical
				// parameters to the same endpoint. Keep them in step.
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				// Only HTTP 200 has its body read. 404 and 502 share one message, and any other
				// status carries its numeric code.
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content					
					LikeResult result = new LikeResult();			
					String response = mCon.getResponse();
					// The body is parsed before the outcome check. A non-JSON body therefore fails
					// with JSONException even when it contains a known code.
					JSONObject jObj =  new JSONObject(response);
		            // The outcome is found by matching raw text, so the body must contain "code":0
		            // or "code":101 with no space after the colon. For example,
		            // {"code":101,"collectCount":7} gives like = "dislike" and likeCount = 7.
		            if (response.contains("\"code\":0")){
		            	// The catch only releases on failure, so each success path must release
		            	// the connection itself before returning.
		            	mCon.release();
			        	result.like = "like";
			        	result.likeCount = jObj.getInt("collectCount");
			        	result.shareId = dat.getShareid();
			            return result;
		            } else if (response.contains("\"code\":101")){
		            	mCon.release();
			        	result.like = "dislike";
			        	result.likeCount = jObj.getInt("collectCount");
			        	result.shareId = dat.getShareid();
			            return result;
		            }
		            else{
		            	// An unrecognised code makes the whole response body the exception
		            	// message. The catch below releases the connection and rethrows it
		            	// unchanged.
		            	throw new IOException(response);
		            }
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (JSONException | IOException e)
			{	
				// The same exception is rethrown after the release. The "Complete" log line is
				// written on failure too.
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw e;
			}
		}
    }
	
	/**
     * Like or dislike a shared media
     * Here we need to ensure the attached data with correct and compulsory information 
     * @param dat The media share object, required to contain complete information to like a media
     * @throws JSONException 
     * @throws IOException 
     */
	@RequiresPermission("android.permission.INTERNET")
	public LikeResult addFavMedia(RecommendResponseObject.Img dat) throws IOException, JSONException 
	{    
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
	    	// This mirrors the ImageDetailObject overload: the same checks in the same order, with
	    	// the same exception types.
	    	if (dat == null){
	    		throw new NullPointerException("Input data null pointer exception");
	    	}
	    	if (dat.getEventId() == null){
	    		throw new NullPointerException("Invalid media event exception");
	    	}
	    	if (dat.getImageid() == null){
	    		throw new NullPointerException("Invalid media id exception");
	    	}
	    	if (dat.getShareid() == null){
	    		throw new NullPointerException("Invalid share record exception");
	    	}
	    	if (mUserId == null || mUserId == -1){
	    		throw new IOException("Please initialize before sharing media");
	    	}
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try{
				
				// Add the required request params
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("userId", mUserRecord.getUserId());
				param.put("token", mUserRecord.getToken());
				param.put("shareId", dat.getShareid());
				param.put("imgId", dat.getImageid());
				param.put("eventId", dat.getEventId());
				param.put("locale", locale);
		    	param.put("sdk_version", "android_" + CyPhy.getVersion());
		    	
				// Start HttpURLConnection access service
				mCon = new CustomHttpURLConnection (domainName[mDomain] + "fav/like", "POST");
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content					
					String response = mCon.getResponse();
					LikeResult result = new LikeResult();
					JSONObject jObj =  new JSONObject(response);
	            	// The outcome is decided by substring match as in the other overload: "code":0
	            	// maps to "like" and "code":101 maps to "dislike".
	            	if (response.contains("\"code\":0")){
	            		mCon.release();
	            		result.like = "like";
	            		result.likeCount = jObj.getInt("collectCount");
	            		result.shareId = dat.getShareid();
	            		return result;
	            	} else if (response.contains("\"code\":101")){
	            		mCon.release();
	            		result.like = "dislike";
	            		result.likeCount = jObj.getInt("collectCount");
	            		result.shareId = dat.getShareid();
	            		return result;
	            	}
	            	else{
	            		throw new IOException(response);
	            	}
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (IOException | JSONException e)
			{	
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw e;
			}
		}
    }
	
	/**
     * Search events by the given key
     * @param searchText The text query to search the event
     * @param after Get events after certain event id
     * @param offset  Set the start index of event list
     * @param limit  Set the output record count of event list
     * @return RecommendEventObject if success
     * @throws IOException If the request fails
     */
	@RequiresPermission("android.permission.INTERNET")
	public RecommendEventObject eventSearch (String searchText, Integer after, Integer offset, Integer limit) throws IOException
	{
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);	
			// Unlike addFavMedia, there is no check on the search arguments. Any of them may be
			// null.
			if (userId == null || userId == -1){
				throw new IOException("Please authenticate before retrieving recommend event search data");
			}
			
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get Recommend Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try
			{					
				// Add the required request params
				HashMap<String,String> param = new HashMap<String,String>();
				param.put("userId", mUserRecord.getUserId());
				param.put("token", mUserRecord.getToken());
				// Null optional arguments are sent as empty strings, so every key is always
				// present in the request.
				param.put("searchText", searchText != null ? searchText : "");
				param.put("after", after != null ? String.valueOf(after) : "");
				param.put("offset", offset != null ? String.valueOf(offset) : "");
				param.put("limit", limit != null ? String.valueOf(limit) : "");
				param.put("sdk_version", "android_" + CyPhy.getVersion());

				// Start HttpURLConnection access service
				mCon = new CustomHttpURLConnection (domainName[mDomain] + "event/search", "POST");
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content
					String response = mCon.getResponse();
    		        RecommendEventObject data = new Gson().fromJson(response, RecommendEventObject.class);
					// isValid() decides success even after HTTP 200. An invalid object is turned
					// into an IOException and released in the catch.
					if (data.isValid()){
						mCon.release();
						if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
						return data;
					} else{
						throw new IOException("Recommend Event Search Object not valid");
					}
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (IOException ex) 
			{
				// Only IOException is logged here. Other failures go to the Throwable branch,
				// which releases and rethrows without logging.
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw ex;
			}
			catch (Throwable e)
			{
				// This catches unchecked failures such as a Gson JsonSyntaxException on a
				// malformed body. The connection is released before the original throwable is
				// rethrown.
				if(mCon != null) mCon.release();
				throw e;
			}
		}
    }
	
	
	/**
	 * Follow user
     * Here we need to ensure follow id and follow user name are not null pointer
 	 * @param followUserId The target user id
 	 * @param followUsername The target user username
 	 * @return FollowResult if success
     * @throws IOException If the request fails
 	 */
	@RequiresPermission("android.permission.INTERNET")
	public FollowResult followUser (String followUserId, String followUsername) throws IOException
	{
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
			if (mUserId == null || mUserId == -1){
	    		throw new IOException("Please authenticate before retrieving like data");
	    	}
			else if (followUserId == null || followUsername == null){
				throw new IOException("Please ensure follow id & follow name are not null");
			}
		
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try{
				
				// Add the required request params
				HashMap<String,String> param = new HashMap<String,String>();
				param.put("userId", mUserRecord.getUserId());
				param.put("token", mUserRecord.getToken());
				param.put("userIdFollow", followUserId);
				param.put("userFollowName", followUsername);
				// The locale is sent as the fixed value "zh_TW", not the static locale field that
				// addFavMedia sends.
				param.put("locale", "zh_TW");
				param.put("sdk_version", "android_" + CyPhy.getVersion());
		    	
				// Start HttpURLConnection access service
				mCon = new CustomHttpURLConnection (domainName[mDomain] + "user/follow", "POST");
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content
					String response = mCon.getResponse();
					FollowResult data = new Gson().fromJson(response, FollowResult.class);
			          if (data.isValid()){
			        	  mCon.release();
			        	  if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			        	  return data;
			          } else{
			        	  // The server's own code goes into the message, so callers can tell
			        	  // rejection reasons apart.
			        	  throw new IOException("Follow fail, response code = " + data.code);
			          }
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (IOException ex)
			{
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw ex;
			}
			catch (Throwable e)
			{
				// Non-IO failures still release the connection before propagating.
				if(mCon != null) mCon.release();
				throw e;
			}
		}
	}
	/**
     * Get the related media list of an event
     * @param eventId The id of the event
     * @param after Get Media after this media id 
     * @param offset Get the start index of image list
     * @param limit Get the output record count of image list
     * @return RecommendObject if success
     * @throws IOException If the request fails
     */
	@RequiresPermission("android.permission.INTERNET")
	public RecommendObject getEventMediaList (String eventId, Integer after, Integer offset, Integer limit) throws IOException
	{
		if(!checkNetworkPermission()){
    		throw new NullPointerException("Permission not granted");
    	}
		else
		{
			// Validate Input data
			Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
			UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);	
			if (userId == null || userId == -1){
				throw new IOException("Please authenticate before retrieving event media data");
			}
			if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Start Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			
			// Prepare HttpUrlConnection objects
			CustomHttpURLConnection mCon = null;
			try
			{
				// Add the required request params
				HashMap<String,String> param = new HashMap<String,String>();
				param.put("userId", mUserRecord.getUserId());
				// Null paging arguments and a null eventId are sent as empty strings rather than
				// omitted.
				param.put("after", after != null ? String.valueOf(after) : "");
				param.put("offset", offset != null ? String.valueOf(offset) : "");
				param.put("limit", limit != null ? String.valueOf(limit) : "");
				param.put("eventId", eventId != null ? eventId : "");
				param.put("sdk_version", "android_" + CyPhy.getVersion());
				
				// Start HttpURLConnection access service
				mCon = new  CustomHttpURLConnection (domainName[mDomain] +  "image/relatedShare", "POST");
				mCon.addParams(param);
				mCon.establish();
				
				// Monitor status code
				int responseCode = mCon.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					// Prepare the response content
					String response = mCon.getResponse();
					RecommendResponseObject data = new Gson().fromJson(response, RecommendResponseObject.class);
					// The response is converted with toRecommendObject() before the connection is
					// released. The converted object, not the raw response, is returned.
					if (data.isValid()){
						RecommendObject result = data.toRecommendObject();
						mCon.release();
						if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
						return result;
					} else{
						throw new IOException("Your project does not contain any beacons");
					}	
				}
				else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
					throw new IOException("404/502 Error");
				}else
					throw new IOException ("Server Error Code = " + responseCode);
			}
			catch (IOException ex)
			{
				// The completion log uses eventId as passed, so a null id logs as "#null".
				if(mCon != null) mCon.release();
				if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Complete Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
				throw ex;
			}
			catch (Throwable e)
			{
				if(mCon != null) mCon.release();
				throw e;
			}
		}
    }
	
}
