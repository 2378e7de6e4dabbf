package com.pelvinor.sdk.controller;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.ScanBeacon;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpMultipartConnection;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The CyPhy class provides the core public interfaces to the SDK including authentication, scanning
 * and pushes.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate,
		CPMulticastDetector.CPMulticastCallback,
		CPMultiBeaconDetector.CPMultiBeaconCallback {
    /**
     * Static, so it is shared by all instances. The authentication task reads it for database
     * access.
     */
    private static Context mContext;
    private static String batteryReportName = "https://cloud.beacon-platform.example/";

    /**
     * Each status carries an explicit code (unknown 0, invalid 1, valid 2), which differs from the
     * declaration order. Use getValue(), not ordinal().
     */
    public enum AuthenticateStatus {
		InvalidAuthentication(1), 
		UnknownAuthenticationStatus(0), 
		ValidAuthentication(2);
		
		private int value;
		AuthenticateStatus(int val)
		{
			this.value = val;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	/* Inner class for authentication task */ 
	 private class Authentication extends AsyncTask<String, Void, Boolean> {
		private void reportBatteryStatus(String cmsUser) {
			SimpleDateFormat simpDate;
			SparseArray<File> files = generateBatteryReportFile(cmsUser);
			// Levels 1 to 4 match the keys written by generateBatteryReportFile, which come from
			// sbs index + 1. A null entry means that level had no rows or its file failed to
			// write, so no upload is made for it.
			for (int i = 1; i < 5; i++) {
				File tmpFile = files.get(i);
				if (tmpFile != null) {
					if (Constants.DEBUG) {
						simpDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US);
						Log.d(Constants.CYPHY_TAG, "Start Battery Report (Level " + i + ") process - " + simpDate.format(new Date()));
					}
					CustomHttpMultipartConnection conn = null;
					try {
						conn = new CustomHttpMultipartConnection(batteryReportName + "cms/api/batteryInfoApi.php");

						HashMap<String, File> fileParams = new HashMap<String, File>();
						fileParams.put("files", tmpFile);
						conn.addFilePart(fileParams);

						HashMap<String, String> formParams = new HashMap<String, String>();
						formParams.put("battery_level", String.valueOf(i));
						conn.addFormField(formParams);

						conn.establish();			
						int code = conn.getResponseCode();
						if (code == HttpURLConnection.HTTP_OK) {
							String resp = conn.getResponse();
							JsonParser parser = new JsonParser();
							JsonObject jObj = parser.parse(resp).getAsJsonObject();
							String strResp = jObj.get("code").getAsString();
							String errMsg = jObj.get("errMsg").getAsString();
							if (strResp.equals("0")) {
								// Stored rows for a level are deleted only when the server answers
								// code "0". On any other outcome they stay in the database for the
								// next report.
								CyPhyDatabaseHandler.getInstance().removeScanBeaconInBatteryLevel(mContext, i);
								if (Constants.DEBUG) {
									simpDate = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm:SS", Locale.US);
									Log.d(Constants.CYPHY_TAG,
											"Complete Battery Report (Level "
													+ i
													+ ") process - "
													+ simpDate
															.format(new Date()));
								}
							} else {
								// Server-side and HTTP failures are turned into IOException so
								// they end in the catch below. That catch only logs, and the loop
								// goes on to the next level.
								throw new IOException(errMsg);
							}
						} else if (code == HttpURLConnection.HTTP_BAD_GATEWAY
								|| code == HttpURLConnection.HTTP_NOT_FOUND) {
							throw new IOException("404/502 Error");
						} else {
							throw new IOException("Server Error Code = "
									+ code);
						}
					} catch (IOException e) {
						if (Constants.DEBUG) {
							simpDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US);
							Log.d(Constants.CYPHY_TAG, "Complete Battery Report (Level " + i + ") process - " + simpDate.format(new Date()));
						}
					} finally {
						// The connection is released on success and on every IOException path.
						if(conn != null) {
							conn.release();
						}
					}
				}
			}
		}

		/**
		 * Returns a map from level (1–4) to a CSV file. The map is empty when there are no stored
		 * beacons.
		 */
		private SparseArray<File> generateBatteryReportFile(String cmsUser) {
			/** Generate battery report file */
			List<ScanBeacon> listScanBeacons = CyPhyDatabaseHandler
					.getInstance().getScanBeaconId(mContext);

			SparseArray<File> tmpFiles = new SparseArray<File>();
			if (listScanBeacons != null && listScanBeacons.size() > 0) {
				StringBuilder[] sbs = new StringBuilder[] { new StringBuilder(),
						new StringBuilder(), new StringBuilder(),
						new StringBuilder() };
				for (ScanBeacon scanBeacon : listScanBeacons) {
					// The loop stops at the first beacon last updated more than 7 days ago
					// (1000*3600*24*7 = 604,800,000 ms, which fits in an int). Every entry after
					// it is skipped, even fresh ones.
					if (scanBeacon.getLastUpdateTime() + (1000 * 3600 * 24 * 7) < System
							.currentTimeMillis()) {
						break;
					}
					try {
						// Readings map to buckets as follows: 75–100 goes to level 1, 50–74 to
						// level 2, 25–49 to level 3, and 0–24 to level 4. Values above 100,
						// negative values and unparsable strings are rewritten to "-1" and also go
						// to level 4.
						int battery = Integer.parseInt(scanBeacon.getBattery());
						if (battery > 100) {
							scanBeacon.setBattery("-1");
							sbs[3].append(scanBeacon.toCsv());
						} else if (battery > 74) {
							sbs[0].append(scanBeacon.toCsv());
						} else if (battery > 49) {
							sbs[1].append(scanBeacon.toCsv());
						} else if (battery > 24) {
							sbs[2].append(scanBeacon.toCsv());
						} else if (battery > -1) {
							sbs[3].append(scanBeacon.toCsv());
						} else {
							scanBeacon.setBattery("-1");
							sbs[3].append(scanBeacon.toCsv());
						}
					} catch (Exception ex) {
						scanBeacon.setBattery("-1");
						sbs[3].append(scanBeacon.toCsv());
					}
				}
				for (int i = 0; i < sbs.length; i++) {
					String tmpStr = sbs[i].toString();
					if (tmpStr.length() > 0) {
						if (tmpStr.endsWith("\n")) {
							tmpStr = tmpStr
									.substring(0, tmpStr.length() - 2);
						}
						// Example file name: PATH_BATTERY + "user_1700000000000_3.csv" for level
						// 3. The timestamp is read separately for each file.
						File myFile = new File(Constants.PATH_BATTERY + cmsUser
								+ "_" + System.currentTimeMillis() + "_"
								+ (i + 1) + ".csv");
						try {
							myFile.createNewFile();

							FileOutputStream fOut = new FileOutputStream(
									myFile);
							OutputStreamWriter myOutWriter = new OutputStreamWriter(
									fOut);
							myOutWriter.append(tmpStr);

							myOutWriter.close();

							fOut.flush();
							fOut.close();
							// Only files that were written successfully are added. After an
							// IOException the level has no entry, and reportBatteryStatus skips
							// it.
							tmpFiles.put((i + 1), myFile);
						} catch (IOException e) {
						}
					} else {
						tmpFiles.put(i + 1, null);
					}
				}
			}
			return tmpFiles;
		}		
	}
	
	public interface CyPhyListener {
		/**
		 * Event function to get Wi-Fi Drag data and validate whether the SDK can support the media type.
		 * @param draggedMedia	contains the information of media
		 */
		public void CyPhyWifiDrag(DraggedMedia draggedMedia);
		/**
		 * Event function to get drag response from device for Native Drag Event.
		 * @param beacon     	ScannedBeacon containing the information of the iBeacon source
		 */
		public void CyPhyBeaconDrag(ScannedBeacon beacon);

		/**
		 * Event function to get drag response from device for Eddystone Drag Event.
		 * @param beacon     	ScannedEddystone containing the information of the Eddystone source
		 */
		public void CyPhyEddystoneDrag(ScannedEddystone beacon);
		/**
		 * Event function to report Exception from inside the SDK.
		 * @param exception   there contains the function and error message
		 */
		public void CyPhyFunctionException(Exception exception);
		
		/**
		 * Event function to collection of push from server from device 
		 * scan for either iBeacons or Eddystone beacons.
		 * @param listPushes     	collection of CyPhydat
		 * @param scanningMode		scanning mode
		 */
		public void CyPhyBeaconPush (Collection<CyPhyDat> listPushes, CyPhyConfig.ScanningMode scanningMode);
		
		/**
		 * Event function to collection of iBeacons.
		 * @param listScannedBeacons  	collection of ScannedBeacon 
		 */
		public void onReceivedBeacons (Collection<ScannedBeacon> listScannedBeacons);

		/**
		 * Event function to collection of Eddystones.
		 * @param listScannedEddystones  	collection of ScannedEddystone
		 */
		public void onReceivedEddystone (Collection<ScannedEddystone> listScannedEddystones);


		/**
		 * Event function to return a special beacon.
		 * @param beaconDat  	Special beacon received from background scanning
		 */
		public void onReceivedCyPhySpecialBeacon (CyPhyDat beaconDat);
		
		/**
		 * Event function to let users what kind of status of Authentication in CyPhy SDK
		 * @param status 
		 */
		public void CyPhyAuthenticationStatus (AuthenticateStatus status, Exception ex);
		
		public void cyPhyNavigationBeacon(Collection<NavBeacon> collection);

		/**
		 * Event function to let users interact with draggable content when ready to drag event occurs
		 * @param dragId of the draggable content
		 */

		public void CyPhyReadyToDrag(int dragId, boolean isInside);


	}

	

}
