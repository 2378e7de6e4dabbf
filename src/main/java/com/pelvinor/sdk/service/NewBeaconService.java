/*
 * Runs a Bluetooth LE scan and, on a repeating handler loop, broadcasts the beacons it currently
 * sees. onStartCommand reads the extras and calls scanLeDevice(true), which starts the scan and
 * posts pollRunnable. The scan callback parses each advertisement first as a CyPhyBeacon, then as
 * a CyPhyEddystoneUID, and stores it under its encrypted id, with the last-seen time in
 * name2TimeMap. Each poll runs a BroadcastHandle task: in the background it expires stale ids and
 * turns the maps into string arrays; on the main thread it sends the intents and reposts the poll
 * after interval, until onDestroy sets isDestroyed.
 */
package com.pelvinor.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pelvinor.sdk.utility.Constants;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NewBeaconService extends Service {
	/**
	 * Both PARCEL constants are keys inside the extra bundles, not intent actions.
	 * NewBeaconServiceReceiver reads the string arrays back under these same keys.
	 */
	public static final String INTENT_ACTION_PARCEL_EDDYSTONEUID = "com.pelvinor.service.CyPhyEddystoneUID.ADVERTISEMENT";
	public static final String INTENT_ACTION_PARCEL_BEACON = "com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT";

	/**
	 * Actions of the first pair of broadcasts, which are sent in every mode. Each carries its
	 * bundle under the extra "test", which is what NewBeaconServiceReceiver listens for.
	 */
	public static final String INTENT_ACTION_RECEIVED = "com.pelvinor.service.CyPhyBeacon.RECEIVED";
	public static final String INTENT_ACTION_RECEIVED2 = "com.pelvinor.service.CyPhyEddystoneUID.RECEIVED";

	/**
	 * Holds, per encrypted id, up to the last three raw RSSI readings for calculatedNewRssi. An
	 * id's queue is dropped when that id expires.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<Double>> distanceMap = new ConcurrentHashMap<>();
	
	/**
	 * Set by scanLeDevice and by every scan callback. pollRunnable restarts the scan when this is
	 * false.
	 */
	private boolean isScanning = false;
	/**
	 * Lets a BroadcastHandle that finishes after onDestroy stop scanning instead of reposting the
	 * poll.
	 */
	private boolean isDestroyed = false;
	private Handler mHandler = new Handler();
	/**
	 * Both values are in milliseconds: 5000 between polls, and ids not seen for 120000 expire.
	 */
	private Long interval = 5000L;
	private Long timeout = 120000L;
	/**
	 * Modes 0, 3, 5 and 6 make the service sticky and enable the second pair of broadcasts.
	 */
	private int mode;

	/**
	 * Only used in debug log lines.
	 */
	private String TAG = "N/A";

	@Override
	public void onCreate() {
		interval = 5000L;
		timeout = 120000L;
		TAG = "N/A";
		mode = 0;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (intent.getExtras() != null) {
				// Each extra falls back to the onCreate default, so a later start without that
				// extra resets the setting rather than keeping the previous start's value.
				TAG = intent.getExtras().getString("package", "N/A");
				interval = intent.getExtras().getLong("interval", 5000L);
				timeout = intent.getExtras().getLong("timeout", 120000L);
				mode = intent.getExtras().getInt("mode", 0);

			}
		}
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (Constants.DEBUG) {
			Log.d(Constants.CYPHY_TAG, "CyPhyService<" + TAG + "> started");
		}
		// The poll is posted at once, so the first broadcast pass runs right after start. A
		// pending poll is removed first, so a repeated start does not queue two.
		scanLeDevice(true);
		// Sticky only in the modes that also receive the second broadcast.

		if (mode == 0 || mode == 6 || mode == 3 || mode == 5) {
			return START_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Set before stopping so that a task already in flight sees it in onPostExecute.
		isDestroyed = true;
		// Replaces the beacon and time maps with empty ones. The Eddystone map and distanceMap are
		// left as they are.
		scanLeDevice(false);
		mHandler.removeCallbacks(pollRunnable);
		if (Constants.DEBUG) {
			Log.d(Constants.CYPHY_TAG, "CyPhyService<" + TAG + "> destroyed");
		}
		super.onDestroy();
	}

	int count = 0;
	private Runnable pollRunnable = new Runnable() {

		@Override
		public void run() {

			boolean isBluetoothOn = mBluetoothAdapter != null
					&& mBluetoothAdapter.isEnabled();
			if (isBluetoothOn) {
				// If the scan flag is false, the task first restarts the scan through
				// scanLeDevice(true). If it is already scanning, the task only expires and
				// snapshots. With Bluetooth off, false stops the scan and empties the beacon and
				// time maps.
				if (!isScanning) {
					new BroadcastHandle().execute(true);
				} else {
					new BroadcastHandle().execute();
				}
			} else if (!isBluetoothOn) {
				new BroadcastHandle().execute(false);
			} else {
				mHandler.removeCallbacks(pollRunnable);
				mHandler.postDelayed(pollRunnable, interval);
			}
		}
	};

	/**
	 * Refreshed from getDefaultAdapter on each start and in each scanLeDevice call; it is null
	 * where Bluetooth is absent.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * All three maps are keyed by getEncryptedId, and name2TimeMap holds last-seen wall-clock
	 * milliseconds for both kinds. volatile makes the maps swapped in by scanLeDevice(false)
	 * visible to the scan callback and the background task.
	 */
	private volatile ConcurrentHashMap<String, CyPhyEddystoneUID> name2EddystoneUIDMap = new ConcurrentHashMap<String, CyPhyEddystoneUID>();
	private volatile ConcurrentHashMap<String, CyPhyBeacon> name2BeaconMap = new ConcurrentHashMap<String, CyPhyBeacon>();
	private volatile ConcurrentHashMap<String, Long> name2TimeMap = new ConcurrentHashMap<String, Long>();

	/**
	 * A null adapter cancels the pending poll and returns, and nothing reposts it, so the loop
	 * ends. isScanning is still updated before that check.
	 */
	private void scanLeDevice(final boolean enable) {
		isScanning = enable;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			mHandler.removeCallbacks(pollRunnable);
			return;
		}
		if (enable) {

			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
			mHandler.removeCallbacks(pollRunnable);
			mHandler.post(pollRunnable);

		} else {
			name2BeaconMap = new ConcurrentHashMap<String, CyPhyBeacon>();
			name2TimeMap = new ConcurrentHashMap<String, Long>();
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			mHandler.removeCallbacks(pollRunnable);

		}

	}
	
	/**
	 * A repeated id overwrites its earlier entry and refreshes its time. An exception from the
	 * CyPhyBeacon constructor sends the bytes on to CyPhyEddystoneUID. If that also throws, the
	 * advertisement is dropped silently.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				final byte[] advertisement) {
			
			isScanning = true;
			
			try  {
				
				CyPhyBeacon result = new CyPhyBeacon(advertisement, device, rssi);
				// Only beacons are smoothed; Eddystone entries keep their raw reading.
				result.mAvgRssi = calculatedNewRssi(result);
				
				name2BeaconMap.put(result.getEncryptedId(), result);
				name2TimeMap.put(result.getEncryptedId(), new Date(
						System.currentTimeMillis()).getTime());
				
			} catch(Exception je) {
				try {
					
					CyPhyEddystoneUID result = new CyPhyEddystoneUID(advertisement, device, rssi);
					name2EddystoneUIDMap.put(result.getEncryptedId(), result);
					name2TimeMap.put(result.getEncryptedId(), new Date(
							System.currentTimeMillis()).getTime());
					
				} catch(Exception e) {
				}
			}
		}
	};
	
	/**
	 * Non-negative readings are returned unchanged and never queued. The first reading creates the
	 * queue, and until three readings are held the raw value is returned. After that the oldest is
	 * dropped and the newest appended, e.g. [-70,-72,-74] plus -60 gives [-72,-74,-60], so -14.4 -
	 * 22.2 - 30 = -66.6. Any exception yields the raw reading.
	 */
	private double calculatedNewRssi(CyPhyBeacon result) {
		try {
			
			if (result.mRssi >= 0) {
				return result.mRssi;
			}
			
			if (!distanceMap.containsKey(result.getEncryptedId()) || distanceMap.get(result.getEncryptedId()) == null) {
				
				ConcurrentLinkedQueue<Double> newComer = new ConcurrentLinkedQueue<Double>();
				newComer.add(result.mRssi);
				distanceMap.put(result.getEncryptedId(), newComer);
				return result.mRssi;
			}
			
			ConcurrentLinkedQueue<Double> rssiQueue = distanceMap.get(result.getEncryptedId()); 
			
			if (rssiQueue == null || rssiQueue.size() < 3) {
				rssiQueue.add(result.mRssi);
				distanceMap.put(result.getEncryptedId(), rssiQueue);
				return result.mRssi;
			} else {	
				// weighted average of the last three readings, newest weighs most
				rssiQueue.poll();
				rssiQueue.add(result.mRssi);
				double returnValue = 0;
				
				int i = 0;
				Iterator<Double> iter = rssiQueue.iterator();
				while (iter.hasNext()) {
					double rssi = iter.next();
					
					if (i == 0) {
						returnValue += rssi * 0.2;
					} else if (i == 1) {
						returnValue += rssi * 0.3;
					} else if (i == 2) {
						returnValue += rssi * 0.5;
					} else {
						break;
					}
					
					i++; 
				}
				
				distanceMap.put(result.getEncryptedId(), rssiQueue);
				return returnValue;
			}
		} catch (Exception e) {
			return result.mRssi;
		}

	}
	
	

	// case CyPhy Beacon
	public String getGuidFromByteArray(byte[] bytes) {

		// Formats bytes 0 to 15 as lowercase hex in 8-4-4-4-12 groups. An array shorter than 16
		// bytes throws ArrayIndexOutOfBoundsException.
		StringBuilder sb = new StringBuilder();
		sb.append(To2HexStr(bytes[0])).append(To2HexStr(bytes[1]))
				.append(To2HexStr(bytes[2])).append(To2HexStr(bytes[3]))
				.append("-").append(To2HexStr(bytes[4]))
				.append(To2HexStr(bytes[5])).append("-")
				.append(To2HexStr(bytes[6])).append(To2HexStr(bytes[7]))
				.append("-").append(To2HexStr(bytes[8]))
				.append(To2HexStr(bytes[9])).append("-")
				.append(To2HexStr(bytes[10])).append(To2HexStr(bytes[11]))
				.append(To2HexStr(bytes[12])).append(To2HexStr(bytes[13]))
				.append(To2HexStr(bytes[14])).append(To2HexStr(bytes[15]));
		return sb.toString();
	}

	private String To2HexStr(byte b) {

		// Masks to an unsigned 0 to 255 and pads single digits, so 0x0A gives "0a" and (byte) -1
		// gives "ff".
		if ((b & 0xFF) <= 0x0F) {
			return "0" + Integer.toHexString(b & 0xFF);
		} else
			return Integer.toHexString(b & 0xFF);
	}

	/**
	 * doInBackground prunes the maps and builds intents into the fields; onPostExecute on the main
	 * thread sends them and reschedules. Each instance is executed once per poll.
	 */
	private class BroadcastHandle extends AsyncTask<Boolean, Void, Boolean> {

		/**
		 * notifyIntent and notifyIntent3 form the first pair, for beacons and Eddystone entries.
		 * notifyIntent2 and notifyIntent4 form the second pair, sent only in modes 0, 3, 5 and 6.
		 */
		private Intent notifyIntent = null;
		private Intent notifyIntent2 = null;
		private Intent notifyIntent3 = null;
		private Intent notifyIntent4 = null;

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			// false when both maps were empty at the start or nothing survived expiry, and then
			// nothing is sent.
			if (result) {
				if (notifyIntent != null) {
					sendBroadcast(notifyIntent);
				}
				if (notifyIntent3 != null) {
					sendBroadcast(notifyIntent3);
				}
				if (notifyIntent2 != null || notifyIntent4 != null) {
					if (mode == 0 || mode == 6
							|| mode == 3 || mode == 5) {
						if (notifyIntent2 != null)
							sendBroadcast(notifyIntent2);
						if (notifyIntent4 != null)
							sendBroadcast(notifyIntent4);
					}
				}
			}

			// Always reposted, even with nothing to send, so polling continues until the service is
			// destroyed. A pass that ends after onDestroy stops the scan it may have restarted.
			if (isDestroyed) {
				scanLeDevice(false);
				return;
			}
			mHandler.removeCallbacks(pollRunnable);
			mHandler.postDelayed(pollRunnable, interval);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean isBroadcast = false;
			if (params != null && params.length > 0) {
				// pollRunnable passes a parameter only to restart the scan (true) or to stop it
				// when Bluetooth is off (false).
				scanLeDevice(params[0]);
			}

			// Returning here, with neither a beacon nor an Eddystone-UID held, skips both expiry
			// passes and the snapshots.
			if ((name2BeaconMap == null || name2BeaconMap.entrySet().size() <= 0)
					&& (name2EddystoneUIDMap == null || name2EddystoneUIDMap.entrySet().size() <= 0)) {
				if (Constants.DEBUG) {
					Log.d(Constants.CYPHY_TAG, "CyPhyService Broadcast length = 0");
				}
				return isBroadcast;
			}

			// An id expires when its last-seen time plus timeout is at or before now. For example,
			// seen at 1000 with timeout 120000, it expires on the first pass at or after 121000.
			// Removing while iterating works because the ConcurrentHashMap key-set iterator is
			// weakly consistent.
			if (name2TimeMap != null && name2TimeMap.entrySet().size() > 0) {
				Set<String> ids = name2TimeMap.keySet();
				for (String id : ids) {
					Long existedTime = name2TimeMap.get(id);

					if (existedTime + timeout <= new Date(System
							.currentTimeMillis()).getTime()) {
						name2TimeMap.remove(id);
						name2BeaconMap.remove(id);
						distanceMap.remove(id);
					}
				}
			}
			if (name2EddystoneUIDMap != null
					&& name2EddystoneUIDMap.entrySet().size() > 0) {
				Set<String> ids = name2EddystoneUIDMap.keySet();
				for (String id : ids) {
					Long existedTime = name2TimeMap.get(id);

					// a missing time entry means the id has already expired
					if (existedTime == null || existedTime + timeout <= new Date(System
							.currentTimeMillis()).getTime()) {
						name2TimeMap.remove(id);
						name2EddystoneUIDMap.remove(id);
						distanceMap.remove(id);
					}
				}
			}

			// Snapshot of the values; beacons the callback adds after this point wait for the next
			// pass.
			CyPhyBeacon[] beacons = name2BeaconMap.values().toArray(
					new CyPhyBeacon[name2BeaconMap.values().size()]);
			if (beacons.length > 0) {

				Bundle b = new Bundle();

				String[] result = new String[beacons.length];

				for (int i = 0; i < result.length; i++) {
					// The receiver parses each element with Gson into the same class, so toString
					// output and that parsing must agree.
					result[i] = beacons[i].toString();
				}

				b.putStringArray(INTENT_ACTION_PARCEL_BEACON, result);
				// The same array goes out twice, under different actions and extra keys.
				notifyIntent = new Intent(INTENT_ACTION_RECEIVED).putExtra(
						"test", b);

				Bundle b2 = new Bundle();
				b2.putStringArray(INTENT_ACTION_PARCEL_BEACON, result);

				notifyIntent2 = new Intent("com.pelvinor.service.CyPhy.BEACON_RECEIVED").putExtra(
						"com.pelvinor.service.CyPhy.ACTION2", b2);
				if (Constants.DEBUG) {
					Log.d(Constants.CYPHY_TAG, "CyPhyService Broadcast length = "
						+ beacons.length);
				}

			} else {
				if (Constants.DEBUG) {
					Log.d(Constants.CYPHY_TAG, "CyPhyService Broadcast length = 0");
				}

			}

			CyPhyEddystoneUID[] eddystones = name2EddystoneUIDMap.values()
					.toArray(
							new CyPhyEddystoneUID[name2EddystoneUIDMap.size()]);
			if (eddystones.length > 0) {

				Bundle b = new Bundle();

				String[] result = new String[eddystones.length];

				for (int i = 0; i < result.length; i++) {
					result[i] = eddystones[i].toString();
				}

				b.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID, result);
				notifyIntent3 = new Intent(INTENT_ACTION_RECEIVED2).putExtra(
						"test", b);

				Bundle b2 = new Bundle();
				b2.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID, result);

				notifyIntent4 = new Intent("com.pelvinor.service.CyPhy.EDDYSTONEUID_RECEIVED")
						.putExtra("com.pelvinor.service.CyPhy.ACTION3", b2);
				if (Constants.DEBUG) {
					Log.d(Constants.CYPHY_TAG,
						"CyPhyService Broadcast Beacon length = " + result.length);
				}
			} else {
				if (Constants.DEBUG) {
					Log.d(Constants.CYPHY_TAG, "CyPhyService Broadcast length = 0");
				}

			}

			// true if either array is non-empty.
			if (beacons.length > 0 || eddystones.length > 0) {
				return true;
			}
			return isBroadcast;
		}
	}

}
