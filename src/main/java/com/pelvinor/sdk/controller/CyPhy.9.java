package com.pelvinor.sdk.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.AuthenticationData;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.DeviceUuidFactory;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CyPhy implements DragMotionManager.DragMotionManagerDelegate,
		CPMulticastDetector.CPMulticastCallback,CPMultiBeaconDetector.CPMultiBeaconCallback {
	/**
	 * mDomain indexes this array, so it must stay within 0 to 2.
	 */
	private static String[] domainName = {"https://api.vendor.example/","https://api2.vendor.example/","https://api.partner.example/"};
	private static CyPhyListener			mCallback = null;




	private static CyPhyConfig          	mConfig							= null;


	private static DeviceDetailsObject.Device 	defaultBeacon				= null;
	private static int mDomain 												= 0;
	private static boolean isSDKValidated 									= false;
	public static String	mProjectId 										= "";
	private static Context mContext 										= null;
	private static String locale;
	

	/**
	 * The declaration order differs from the numeric values, so ordinal() does not match
	 * getValue(). Use getValue() for the numeric code.
	 */
	public enum AuthenticateStatus {
		InvalidAuthentication(1),
		UnknownAuthenticationStatus(0),
		ValidAuthentication(2);
		private int value;
		
		private AuthenticateStatus(int value) {
			this.value=value;
		}
		
		public int getValue() {
			return value;
		}
	}


	/**
	 * Detections are forwarded only while a listener is set; otherwise they are dropped.
	 */
	@Override
	public void detectBeacons(Collection<ScannedBeacon> beaconList) {
		if (mCallback != null)
			mCallback.onReceivedBeacons(beaconList);
	}

	@Override
	public void receivedSpecialBeacon( CyPhyDat beacon) {
		if (mCallback != null)
			mCallback.onReceivedCyPhySpecialBeacon(beacon);
	}

	@Override
	public void cyPhyNavigationBeacon(Collection<NavBeacon> beaconList) {
		if (mCallback != null)
			mCallback.cyPhyNavigationBeacon(beaconList);
	}

	@Override
	public void detectEddystone(Collection<ScannedEddystone> eddystoneList) {
		if (mCallback != null) mCallback.onReceivedEddystone(eddystoneList);
	}

	/**
	 * Fills in the large preview image path of the given beacon data from the server.
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public CyPhyDat beaconDataFillInLargePreviewPath(CyPhyDat data) throws IOException {
		// A null or -1 user id means no user record has been stored yet, that is, the SDK has not
		// authenticated.
		Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSWORD_PLACEHOLDER", mContext);
		if (mUserId == null || mUserId == -1)
      		throw new IOException("Please authenticate before retrieving wifi large preview path");
        if (Constants.DEBUG)
        	Log.d(Constants.CYPHY_TAG, "Start Retrieve Beacon Large Preview Path Process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        CustomHttpURLConnection conn = null;
        try {
        	HashMap<String, String> param = new HashMap<String, String>();
            // Only the part of the media hash before the first underscore is sent. For example,
            // "abc_2" sends "abc", and a hash with no underscore is sent whole.
            param.put("hash", data.mediaContent.mediaHash.split("_")[0]);
            param.put("sdk_version", "android_" + getVersion());
            conn = new CustomHttpURLConnection(domainName[mDomain] + "image/getbigimage", "POST");
			conn.addParams(param);
			conn.establish();

			int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
    			String response = conn.getResponse();
    			JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();
    			// The path is taken only when code is "0" and bigurl is present. Otherwise the
    			// data is left unchanged and an IOException is thrown.
    			if (jObject.get("code").getAsString().equals("0") && jObject.has("bigurl")) {
	    			data.mediaContent.mediaPreviewLargeImagePath = jObject.get("bigurl").getAsString();
      			} else {
        			throw new IOException("Retrieve Large Preview Path Fail, please check input");
      			}
            } else if (responseCode == 502 || responseCode == 404) {
            	throw new IOException("404/502 Error");
            } else {
            	throw new IOException("Server Error Code = " + responseCode);
            }
        } catch (IOException ex) {
        	if (conn != null) {
        		conn.release();
        	}
        	conn = null;
        	if (Constants.DEBUG)
         		Log.d(Constants.CYPHY_TAG, "Complete Retrieve Beacon Large Preview Path process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
	      	throw ex;
	    } finally {
	        if (conn != null) {
      			conn.release();
      			conn = null;
      		}
      	}
    	if (Constants.DEBUG)
     		Log.d(Constants.CYPHY_TAG, "Complete Retrieve Beacon Large Preview Path process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        return data;
	}

	/**
	 * Validates the SDK key and app key, using a cached user record while it has not expired.
	 */
	private class Authentication extends AsyncTask<String, Void, Boolean> {
		private String pushInterval = null;

		@Override
		protected Boolean doInBackground(String... params) {
			Gson mGson = new Gson();
			try {
				// The cached user record is looked up by the host app's package name.
				UserRecord localRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSWORD_PLACEHOLDER", mContext, mContext.getPackageName());
				// A cached record is used only while its expiry is still in the future. Any
				// failure reading it falls through to the network request below instead of failing
				// authentication.
				if (localRecord != null && localRecord.getExpiry() >= System.currentTimeMillis()) {
					mConfig.mBeaconScanningConfig.setServiceRestingInterval(localRecord.getServiceRestIx());
					mConfig.mBeaconScanningConfig.setServiceScanInterval(localRecord.getServiceScanIx());
					Type listType = new TypeToken<List<DeviceDetailsObject.Device>>(){}.getType();
					List<DeviceDetailsObject.Device> data = mGson.fromJson(localRecord.getDefaultBeacon(), listType);
					// Only the first device of the cached list becomes the default beacon. An
					// empty or unparsable list leaves it null.
					defaultBeacon = data != null && data.size() > 0 ? data.get(0) : null;
				   	return true;
				}
			} catch (Exception e) {/* No local data */}

			CustomHttpURLConnection conn = null;
			try {
				HashMap<String, String> param = new HashMap<String, String>();
				if (mContext == null) throw new NullPointerException("Application Context = null");
				// Upper-casing with Locale.US keeps the uuid independent of the device language.
				String mUniqueId = new DeviceUuidFactory(mContext).getDeviceUuid().toString().toUpperCase(Locale.US);
				param.put("uuid", mUniqueId);
				locale = Locale.getDefault().toString();
				// Locale mapping: zh_HK becomes zh_TW, zh_SG becomes zh_CN, any other zh locale is
				// sent as is, any ja locale becomes ja, and everything else becomes en.
				if (locale.contains("zh")) {
					if (locale.contains("HK")) locale = "zh_TW";
					else if (locale.contains("SG")) locale = "zh_CN";
				} else if (locale.contains("ja")) locale = "ja";
				else locale = "en";
				String dType = mContext == null ? "-1" : Tools.getDeviceType(mContext);
				// Tools returns "-1" when it cannot read device data. This is turned into a
				// NullPointerException so that it is reported the same way as a null context.
				if (dType != null && dType.equals("-1")) throw new NullPointerException("Application Context = null");
				String dOs = Build.VERSION.RELEASE;
				String aVer = mContext == null ? "-1" : String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
				if (aVer != null && aVer.equals("-1")) throw new NullPointerException("Application Context = null");
				String dId = mContext == null ? "-1" : Tools.getMacAddress(mContext);
				if (dId != null && dId.equals("-1")) throw new NullPointerException("Application Context = null");
				param.put("locale", locale);
				param.put("location", "hk");
				param.put("deviceType", dType);
				param.put("deviceOS", dOs);
				param.put("appVer", aVer);
				// Latitude and longitude are sent only when a GPS fix is available.
				String[] gps = mContext == null ? null : Tools.getUserGPS(mContext); 
				if (gps != null) {
					param.put("lat", gps[0]);
					param.put("long", gps[1]);
				}
				String ipAddr = mContext == null ? "-1" : Tools.getUserIPAddress(mContext);
				if (ipAddr != null && ipAddr.equals("-1")) throw new NullPointerException("Application Context = null");
				param.put("ipAddr", ipAddr);
				param.put("deviceId", dId);
				param.put("devToken", "");
				param.put("devTokenOs", "2");
				// params must hold the SDK key at index 0 and the app key at index 1. The app key
				// is sent as both app_key and appID.
				param.put("sdk_key", params[0]);
				param.put("app_key", params[1]);
				param.put("appID", params[1]);
				
				param.put("action", "validate");
				param.put("sdk_version", "android_" + getVersion());
             	conn = new CustomHttpURLConnection(domainName[mDomain] + "my/sdk", "POST");
				conn.addParams(param);
				conn.establish();

				int responseCode = conn.getResponseCode();
				if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Authentication Response code = "+responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String response = conn.getResponse();
					AuthenticationData data = new Gson().fromJson(response, AuthenticationData.class);
					if (data == null || !data.isValid()) {
						if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Authentication Response Invalid");
						throw new Exception("SDK Key/Package Name Invalid Error");
					}
					if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Authentication Response Valid");
					if (data != null) {
						if (data.getUser() == null && data.getToken() == null) 
							throw new IOException("Empty User Id & Token");
						else if (data.getUser() == null) 
							throw new IOException("Empty User Id");
						else if (data.getToken() == null) 
							throw new IOException("Empty Token");
						else {
							pushInterval = data.getPushInterval();
							mProjectId = data.getProjectId();
							// Only the first server device becomes the default beacon, but the
							// full list is stored in the record.
							defaultBeacon = data.devices != null && data.devices.size() > 0 ? data.devices.get(0) : null;
							// The drag and battery paths are static and are rebuilt per project on
							// every successful online authentication.
							Constants.PATH_DRAG = Constants.PATH_FILES+"drag/"+data.getProjectId()+"/";
							if (!new File(Constants.PATH_DRAG).exists()) new File(Constants.PATH_DRAG).mkdirs();
							Constants.PATH_BATTERY = Constants.PATH_FILES+"battery/"+data.getProjectId()+"/";
							if (!new File(Constants.PATH_BATTERY).exists()) new File(Constants.PATH_BATTERY).mkdirs();
							UserRecord record = new UserRecord();
							record.setPackageName(mContext.getPackageName());
							// Server intervals take precedence. When one is absent, the current
							// config value is kept and also stored in the record.
							Long restIx = data.getServiceRestIx() != null ? data.getServiceRestIx() : mConfig.mBeaconScanningConfig.getServiceRestingInterval();
							Long scanIx = data.getServiceScanIx() != null ? data.getServiceScanIx() : mConfig.mBeaconScanningConfig.getServiceScanInterval();
							record.setServiceRestIx(restIx);
							record.setServiceScanIx(scanIx);
							mConfig.mBeaconScanningConfig.setServiceRestingInterval(restIx);
							mConfig.mBeaconScanningConfig.setServiceScanInterval(scanIx);
							record.setToken(data.getToken());
							record.setUserId(data.getUser());
							record.setProjectId(data.getProjectId());
							record.setAutoNotify(mConfig.mExtraConfig.getAutoNotification());
							// An empty device list is stored as an empty string. On the cached
							// path this yields a null default beacon.
							record.setDefaultBeacon(data.devices != null && data.devices.size() > 0 ? mGson.toJson(data.devices) : "");
							// authCache is in minutes, with a default of one hour. For example,
							// "30" gives 1,800,000 ms; an unparsable value keeps the default.
							long cache = 60*60*1000;
							try {
								cache = Long.valueOf(data.getAuthCache()) * 60 * 1000;
							} catch (Exception e) {}
							Long currentTime = System.currentTimeMillis();
							record.setExpiry(currentTime+cache);
							record.setScanningMode(mConfig.mBeaconScanningConfig.getScanningMode().getMode());
							record.setAuthDate(currentTime);
							CyPhyDatabaseHandler.getInstance().insertUserRecord("DB_PASSWORD_PLACEHOLDER", mContext, record);
							Long outRecordId = CyPhyDatabaseHandler.getInstance().isOutPushRecordExist("DB_PASSWORD_PLACEHOLDER", mContext);
							// An existing out-push record keeps its beacon list, last push time
							// and count, and only its package, interval and limit are refreshed. A
							// new record starts empty with a count of 0.
							if (outRecordId != -1) {
								OutPushRecord tmp = CyPhyDatabaseHandler.getInstance().getOutPushRecordById("DB_PASSWORD_PLACEHOLDER", mContext, outRecordId);
								tmp.setPackageName(mContext.getPackageName());
								try {
									// pushInterval is in minutes, so "5" gives 300,000 ms. When it
									// is missing or unparsable, the interval falls back to 3
									// minutes.
									tmp.setInterval(Long.parseLong(pushInterval) * 60 * 1000);
								} catch (Exception e) {
									tmp.setInterval(3 * 60 * 1000L);
								}
								try {
									// When the push limit is missing or unparsable, it is stored
									// as -1.
									tmp.setLimit(Long.parseLong(data.getPushLimit()));
								} catch (Exception e) {
									tmp.setLimit(-1L);
								}
								CyPhyDatabaseHandler.getInstance().insertOutPushRecord("DB_PASSWORD_PLACEHOLDER", mContext, tmp);
							} else {
								OutPushRecord tmp = new OutPushRecord();
								tmp.setBeaconList("");
								tmp.setLastPushTime(null);
								tmp.setPackageName(mContext.getPackageName());
								try {
									tmp.setInterval(Long.parseLong(pushInterval) * 60 * 1000);
								} catch (Exception e) {
									tmp.setInterval(3 * 60 * 1000L);
								}
								try {
									tmp.setLimit(Long.parseLong(data.getPushLimit()));
								} catch (Exception e) {
									tmp.setLimit(-1L);
								}
								tmp.setCount(0L);
								CyPhyDatabaseHandler.getInstance().insertOutPushRecord("DB_PASSWORD_PLACEHOLDER", mContext, tmp);
							}
							conn.release();
							return true;
						}
					}
				} else if (responseCode == 502 || responseCode == 404) {
					throw new Exception("404/502 Error");
				} else {
					throw new Exception("SDK Key/Package Name Invalid Error");
				}
			} catch (Exception e) {
				if (e instanceof NullPointerException) {
					if (mCallback != null) mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.InvalidAuthentication,e);
				} else if (e instanceof PackageManager.NameNotFoundException) {
					if (mCallback != null) mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.InvalidAuthentication,e);
				} else if (e instanceof UnknownHostException) {
					// A host lookup failure is replaced by a connectivity message, so the listener
					// does not receive the raw exception.
					if (mCallback != null) mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.InvalidAuthentication, new Exception("Please ensure network connection success"));
				} else {
					if (mCallback != null) mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.InvalidAuthentication,e);
				}
			} finally {
				if (conn != null) {
					conn.release();
				}
			}
			return false;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			
			// This runs on the main thread after doInBackground, for both cached and online
			// results.
			isSDKValidated = result;
			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG, "SDK Validated = "+isSDKValidated);
			// ValidAuthentication is reported even if detector setup fails. That failure is
			// reported separately through CyPhyFunctionException.
			if (isSDKValidated == true) {
				try {
					if (mContext != null) {
						CPMultiBeaconDetector.initWith(mContext, CyPhy.this, mConfig);
					} else {
						if (mCallback != null)
							mCallback.CyPhyFunctionException(new Exception("Initialize Drag Sensor Failure, application context = null"));
					}
				} catch (Exception e) {
					if (mCallback != null)
						mCallback.CyPhyFunctionException(new Exception("Initialize Drag Sensor Failure, motion sensor not supported"));
				}
				if (mCallback != null)
					mCallback.CyPhyAuthenticationStatus(AuthenticateStatus.ValidAuthentication, null);
			}
	        if (Constants.DEBUG)
	        	Log.d(Constants.CYPHY_TAG, "Complete Authentication process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		}
		
		@Override
		public void onPreExecute() {
	        if (Constants.DEBUG)
	        	Log.d(Constants.CYPHY_TAG, "Start Authentication process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		}		
	}
	
	/**
	 * CyPhy SDK Listener Interface
	 */
	public interface CyPhyListener {
		/**
		 * receive CyPhy beacons
		 * @param beaconList
		 */
		public void onReceivedBeacons(Collection<ScannedBeacon> beaconList);
		/**
		 * receive CyPhy special beacon
		 * @param beacon
		 */
		public void onReceivedCyPhySpecialBeacon(CyPhyDat beacon);
		/**
		 * rececive Eddy Stone beacon
		 * @param eddyStoneList
		 */
		public void onReceivedEddystone(Collection<ScannedEddystone> eddyStoneList);
		/**
		 * authentication completed
		 * @param status
		 * @param e
		 */
		public void CyPhyAuthenticationStatus(AuthenticateStatus status,Exception e);
		/**
		 * CyPhy error call back
		 * @param e
		 */
		public void CyPhyFunctionException(Exception e);
		/**
		 * Wifi drag notification
		 * @param draggedMedia
		 */
		public void CyPhyWifiDrag(DraggedMedia draggedMedia);
		/**
		 * Beacon drag notification
		 * @param beacon
		 */
		public void CyPhyBeaconDrag(ScannedBeacon beacon);
		/**
		 * Eddystone drag notification
		 * @param eddystone
		 */
		public void CyPhyEddystoneDrag(ScannedEddystone eddystone);
		/**
		 * Beacon push notification
		 * @param beaconList
		 * @param scanningMode
		 */
		public void CyPhyBeaconPush(Collection<CyPhyDat> beaconList, CyPhyConfig.ScanningMode scanningMode);

		public void cyPhyNavigationBeacon(Collection<NavBeacon> beaconList);

		public void CyPhyReadyToDrag(int dragStatus, boolean bUseDragGesture);
	}
}
