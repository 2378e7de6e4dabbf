/*
 * Runs a JobScheduler job that scans for Bluetooth LE advertisements, keeps the latest sighting of
 * each beacon and Eddystone UID device, and broadcasts the current set at a fixed interval.
 * onStartJob reads its settings from the job extras and starts scanning. scanLeDevice posts
 * pollRunnable, which runs a BroadcastHandle pass in the background to expire stale entries and
 * build intents; each pass reposts pollRunnable after interval until the job stops. Scan callbacks
 * fill shared concurrent maps keyed by encrypted id: sightings, last-seen times and a per-id RSSI
 * window smoothed by calculatedNewRssi. When both rest and scan intervals are set, stopServiceTask
 * ends scanning after scanInterval once the app is not in the foreground, and schedules the same
 * job again after restInterval with the same extras.
 */
package com.pelvinor.sdk.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.utility.Constants;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Configuration and smoothing state live in instance fields that onStartJob resets, so each run
 * starts from the extras it was scheduled with.
 */
@SuppressLint("NewApi")
public class NewBeaconJobService extends JobService {

    /**
     * Key under which the beacon strings are stored in both result bundles; INTENT_ACTION_RECEIVED
     * is the action of the intent that carries that bundle under the extra "test".
     */
    public static final String INTENT_ACTION_PARCEL_BEACON = "com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT";
    public static final String INTENT_ACTION_PARCEL_EDDYSTONEUID = "com.pelvinor.service.CyPhyEddystoneUID.ADVERTISEMENT";
    public static final String INTENT_ACTION_RECEIVED = "com.pelvinor.service.CyPhyBeacon.RECEIVED";
    public static final String INTENT_ACTION_RECEIVED2 = "com.pelvinor.service.CyPhyEddystoneUID.RECEIVED";

	/**
	 * Set by scanLeDevice to the requested state and to true by every scan callback; pollRunnable
	 * reads it to decide whether a pass should restart scanning.
	 */
	private boolean isScanning = false;
	/**
	 * Set by onStopJob and stopServiceTask and cleared by onStartJob; a BroadcastHandle pass that
	 * finishes while it is set stops scanning instead of reposting pollRunnable.
	 */
	private boolean isStopped = false;

	/**
	 * A Handler built with no looper argument uses the constructing thread's looper, which for a
	 * service is the main thread, so both runnables run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Milliseconds between polling passes and between foreground rechecks in stopServiceTask;
	 * replaced by the "interval" extra in onStartJob.
	 */
	private Long interval = 5000L;
	/**
	 * Milliseconds after a last sighting at which an entry is dropped, 120000 by default.
	 */
	private Long timeout = 1000 * 60 * 2L;

	/**
	 * Holds the "package" extra and is used only in log lines.
	 */
	private String TAG = "N/A";

	/**
	 * Both stay -1 unless the extras supply them; stopServiceTask is posted only when neither is
	 * -1, so otherwise the run scans until the system stops it.
	 */
	private Long restInterval = -1L;
	private Long scanInterval = -1L;

    /**
     * Modes 0, 3, 5 and 6 make onStartJob and onStopJob return true and enable the second pair of
     * result broadcasts.
     */
    private int mode;

    /**
     * When true, scanLeDevice uses the legacy startLeScan and stopLeScan even if a
     * BluetoothLeScanner exists.
     */
    private boolean forceOld = false;

    private Runnable stopServiceTask = new Runnable() {

        @Override
        public void run() {
            // While the app owns the top task the stop is postponed and rechecked every interval,
            // so scanning continues as long as the app is visible.
            boolean isForeground = isAppOnForeground(NewBeaconJobService.this);
            if (isForeground) {
                mHandler.postDelayed(stopServiceTask,interval);
            } else {
                // Setting isStopped first makes a BroadcastHandle pass that is still running stop
                // the scan instead of reposting pollRunnable.
                isStopped = true;
                mHandler.removeCallbacks(pollRunnable);
                scanLeDevice(false);
                JobScheduler mJobScheduler = (JobScheduler)getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // The job id is the notify id of a stored OutPushRecord looked up by a fixed key;
                // it stays 0 if no record exists or the lookup throws IOException.
                int id = 0;
                try {
                    OutPushRecord record = CyPhyDatabaseHandler.getInstance()
                            .getSpecificOutPushRecord("a@12345678",
                                    NewBeaconJobService.this,
                                    getPackageName());
                    if(record != null) {
                        id = record.getNotifyId();
                    }
                } catch (IOException e1) {
                    //just drop it
                }
                JobInfo.Builder builder = new JobInfo.Builder(id,
                        new ComponentName(NewBeaconJobService.this,
                                NewBeaconJobService.class));

                // The extras repeat every setting read in onStartJob, so the rescheduled run uses
                // the same package, timeout, interval, mode and both intervals.
                PersistableBundle b = new PersistableBundle();
                b.putString("package",getPackageName());
                b.putLong("timeout",timeout);
                b.putLong("interval",interval);
                b.putInt("mode",mode);
                b.putLong("rest_interval", restInterval);
                b.putLong("scan_interval",scanInterval);
                // Equal minimum latency and deadline make the next run due restInterval
                // milliseconds from now; for example, 60000 gives a run about one minute after
                // this stop.
                builder.setOverrideDeadline(restInterval);
                builder.setMinimumLatency(restInterval);
                builder.setExtras(b);

                // The initial backoff is also restInterval; policy 0 is
                // JobInfo.BACKOFF_POLICY_LINEAR.
                builder.setBackoffCriteria(restInterval, 0);
                JobInfo info = builder.build();
                // schedule returns RESULT_FAILURE (0) when it fails; the code then cancels the
                // computed id, id 0 and all of this app's jobs, and tries once more without
                // checking the result.
                if(mJobScheduler.schedule(info) <= 0) {
                    //If something goes wrong
                    mJobScheduler.cancel(id);
                    mJobScheduler.cancel(0);
                    mJobScheduler.cancelAll();
                    mJobScheduler.schedule(info);
                }
                // Passing false tells the system not to retry this run; the next run comes from
                // the job scheduled above.
                jobFinished(jobParameters,false);
            }
        }
    };


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

    /**
     * Kept from onStartJob so stopServiceTask can hand it to jobFinished.
     */
    private JobParameters jobParameters;
	@Override
	public boolean onStartJob(final JobParameters params) {
		// Defaults are restored before the extras are read, and the getters fall back to the same
		// defaults, so missing extras never inherit values from a previous run.
		jobParameters = params;
		interval = 5000L;
		timeout = 1000 * 60 * 2L;

		TAG = params.getExtras().getString("package", "N/A");
		interval = params.getExtras().getLong("interval", 5000L);
		timeout = params.getExtras().getLong("timeout", 1000 * 60 * 2L);
		mode = params.getExtras().getInt("mode", 0);
        restInterval = params.getExtras().getLong("rest_interval",-1L);
        scanInterval = params.getExtras().getLong("scan_interval",-1L);

		// The RSSI history starts empty for each run; the sighting maps are not recreated here.
		distanceMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<Double>>();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        isScanning = false;
        isStopped = false;

		if (Constants.DEBUG) {
			Log.d(Constants.CYPHY_TAG,
                    "CyPhyJobService<" + TAG + "> started, restIx = " + restInterval + ", scanIx = " + scanInterval + ", mode = " + mode);
		}

        try {
            scanLeDevice(true);
            // Only when both intervals were provided does the run end itself; scanInterval is how
            // long scanning lasts before stopServiceTask first checks the foreground state.
            if(restInterval != -1 && scanInterval != -1){
                mHandler.postDelayed(stopServiceTask, scanInterval);
            }
        } catch (Exception e) {
        }

        // True keeps the job running until jobFinished or a system stop; for any other mode, false
        // tells the system the work is already finished.
        return mode == 0
                || mode == 6
                || mode == 3
                || mode == 5;

	}

	/**
	 * Looks only at the first task returned by getRunningTasks and checks whether its top
	 * activity's class name contains the package name; for example, com.example.app.MainActivity
	 * counts for package com.example.app.
	 */
	private boolean isAppOnForeground(Context context) {
		// The app counts as foreground when the top task's activity belongs to this package
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(10);
		// An empty list means no task is visible to this caller, which counts as background.
		if(appProcesses.isEmpty()) {
			return false;
		}
		ActivityManager.RunningTaskInfo appTask = appProcesses.get(0);
		return appTask.topActivity != null && appTask.topActivity.getClassName().contains(getPackageName());
	}


	/**
	 * Called when the system ends the job early; it stops scanning and polling as stopServiceTask
	 * does but schedules nothing. Returning true for modes 0, 3, 5 and 6 asks JobScheduler to
	 * reschedule under the backoff criteria.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {

        isStopped = true;
        scanLeDevice(false);
        mHandler.removeCallbacks(pollRunnable);

		if (Constants.DEBUG) {
			Log.d(Constants.CYPHY_TAG,
                    "CyPhyJobService<" + TAG + "> destroyed");
		}
		return mode == 0
				|| mode == 6
                || mode == 3
				|| mode == 5;
	}

	/**
	 * Maps each encrypted id to a FIFO of its most recent raw RSSI readings, at most 20; entries
	 * are removed together with expired sightings.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<Double>> distanceMap;

	/**
	 * Returns a smoothed RSSI from the id's reading window: the median for five or more readings,
	 * newest-weighted sums for three or four, and the raw reading otherwise.
	 */
	private double calculatedNewRssi(CyPhyBeacon beacon) {
		double newRssi = beacon.mRssi;
		try {
            // Non-negative readings are returned unchanged and never enter the window.
            if (beacon.mRssi >= 0) {
                return beacon.mRssi;
            }

            ConcurrentLinkedQueue<Double> rssiSet = distanceMap
                    .get(beacon.getEncryptedId());
            // A new queue is stored in distanceMap only at the end, so an exception before then
            // leaves no history for the id.
            if (rssiSet == null) {
                rssiSet = new ConcurrentLinkedQueue<Double>();
            }

            // Limit only the latest 20 records involved
            final int SAVED_RECORD_LIMITS = 20;
            // Dropping the oldest before adding keeps the count at 20 or fewer: with 20 stored,
            // one is removed and the new reading makes 20 again.
            if (rssiSet.size() >= SAVED_RECORD_LIMITS) {
                rssiSet.poll();
            }

            rssiSet.add(beacon.mRssi);

            Iterator<?> it = rssiSet.iterator();

            // The copy keeps queue order, oldest first, which the weighted cases rely on; only the
            // median case sorts.
            Double[] rssiArrays = new Double[rssiSet.size()];
            int index = 0;
            while (it.hasNext()) {
                double temp = (Double) it.next();
                rssiArrays[index] = temp;
                index++;
            }

            // For example, readings -90, -60, -72, -65, -70 sort to -90, -72, -70, -65, -60 and
            // give -70 at index 2; with six readings the two middle values are averaged.
            if (rssiArrays.length > 4 ) {
                // median of the sorted window
                Arrays.sort(rssiArrays);
                int middle = rssiArrays.length / 2;

                if (rssiArrays.length % 2 == 1) {
                    newRssi = rssiArrays[middle];
                }
                else {
                    newRssi = (rssiArrays[middle - 1] + rssiArrays[middle]) / 2.0;
                }
            }else if (rssiArrays.length == 4) { //take 4 element window with hardcoded weights
                // Readings -70, -72, -68, -80 (oldest first) give 0.4*-80 + 0.3*-68 + 0.2*-72 +
                // 0.1*-70 = -73.8.
                newRssi = 0.4*rssiArrays[3]+0.3*rssiArrays[2]+0.2*rssiArrays[1]+0.1*rssiArrays[0];
            } else if (rssiArrays.length == 3) { //take 3 element window with hardcoded weights
                // Three readings weight the newest 0.5, then 0.3 and 0.2; one or two readings fall
                // through to the raw value.
                newRssi = 0.5*rssiArrays[2]+0.3*rssiArrays[1]+0.2*rssiArrays[0];
            }else {
                newRssi =  beacon.mRssi;
            }

            distanceMap.put(beacon.getEncryptedId(), rssiSet);

		} catch (Exception e) {
			// Any exception returns the raw reading.
			return beacon.mRssi;
		}
		return newRssi;
	}

	/**
	 * Starts or stops both classic discovery and the LE scan, and starts or cancels the polling
	 * cycle with them.
	 */
	private void scanLeDevice(final boolean enable) {
        // The flag is set before any check, so it reflects the request even when there is no
        // adapter or starting the scan fails.
        isScanning = enable;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, polling is cancelled and nothing is scanned, so no further passes
        // run until something posts pollRunnable again.
        if(mBluetoothAdapter == null) {
            mHandler.removeCallbacks(pollRunnable);
            return;
        }
        // Classic discovery is toggled only while the adapter is enabled; the LE calls below run
        // either way.
        if(mBluetoothAdapter.isEnabled()) {
            if (enable) {
                mBluetoothAdapter.startDiscovery();
            } else {
                mBluetoothAdapter.cancelDiscovery();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                BluetoothLeScanner mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // The legacy callback is used when the newer scanner is unavailable or forceOld is
                // set.
                if(mBluetoothScanner == null || forceOld) {
                    if (enable) {
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        mHandler.removeCallbacks(pollRunnable);
                        // Removing before posting keeps a single pending pollRunnable and starts a
                        // pass right away.
                        mHandler.post(pollRunnable);
                    } else {
                        // Stopping clears the beacon and timestamp maps, so those sightings do not
                        // carry over to the next scan; name2EddystoneUIDMap and distanceMap are
                        // left as they are.
                        name2TimeMap = new ConcurrentHashMap<String, Long>();
                        name2BeaconMap = new ConcurrentHashMap<String, CyPhyBeacon>();
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mHandler.removeCallbacks(pollRunnable);
                    }
                } else {
                    if (enable) {
                        ScanSettings.Builder mSetting = new ScanSettings.Builder();
                        // The aggressive, low-latency, all-matches settings are applied only from
                        // API 23; older versions scan with default settings, and the null filter
                        // list matches every advertisement.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mSetting.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                            mSetting.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                            mSetting.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                            mSetting.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                        }
                        mBluetoothScanner.startScan(null, mSetting.build(), mScanCallback);
                        mHandler.removeCallbacks(pollRunnable);
                        mHandler.post(pollRunnable);
                    } else {
                        name2TimeMap = new ConcurrentHashMap<String, Long>();
                        name2BeaconMap = new ConcurrentHashMap<String, CyPhyBeacon>();
                        mBluetoothScanner.stopScan(mScanCallback);
                        mHandler.removeCallbacks(pollRunnable);
                    }
                }
            } catch (Exception e) {
                // Any exception on the newer path falls back to the legacy calls, with the same
                // start and stop handling.
                if (enable) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    mHandler.removeCallbacks(pollRunnable);
                    mHandler.post(pollRunnable);
                } else {
                    name2TimeMap = new ConcurrentHashMap<String, Long>();
                    name2BeaconMap = new ConcurrentHashMap<String, CyPhyBeacon>();
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mHandler.removeCallbacks(pollRunnable);
                }
            }
        } else {
            if (enable) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                mHandler.removeCallbacks(pollRunnable);
                mHandler.post(pollRunnable);
            } else {
                name2TimeMap = new ConcurrentHashMap<String, Long>();
                name2BeaconMap = new ConcurrentHashMap<String, CyPhyBeacon>();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mHandler.removeCallbacks(pollRunnable);
            }
        }
	}

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Latest Eddystone UID sighting per encrypted id; its timestamps live in name2TimeMap beside
	 * the beacons', so both kinds share one key space there.
	 */
	private volatile ConcurrentHashMap<String, CyPhyEddystoneUID> name2EddystoneUIDMap = new ConcurrentHashMap<String, CyPhyEddystoneUID>();

	private volatile ConcurrentHashMap<String, CyPhyBeacon> name2BeaconMap = new ConcurrentHashMap<String, CyPhyBeacon>();

	private volatile ConcurrentHashMap<String, Long> name2TimeMap = new ConcurrentHashMap<String, Long>();

	// Legacy scan callback, used when no BluetoothLeScanner is available
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		// Each advertisement is parsed as a CyPhyBeacon first; if that constructor throws it is
		// parsed as a CyPhyEddystoneUID, and if that also throws it is dropped. Only beacons get a
		// smoothed RSSI.
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			CyPhyBeacon beacon;
			isScanning = true;
			try {
				beacon = new CyPhyBeacon(scanRecord, device, rssi);

				// calculate new rssi and save
				beacon.mAvgRssi = calculatedNewRssi(beacon);
				name2BeaconMap.put(beacon.getEncryptedId(), beacon);
				// new Date(...).getTime() equals System.currentTimeMillis(); this last-seen time
				// drives expiry in BroadcastHandle.
				name2TimeMap.put(beacon.getEncryptedId(),
						new Date(System.currentTimeMillis()).getTime());
			} catch (Exception e) {
				try {
					CyPhyEddystoneUID uid = new CyPhyEddystoneUID(scanRecord, device, rssi); //Eddystone uid
					name2EddystoneUIDMap.put(uid.getEncryptedId(), uid);
					name2TimeMap.put(uid.getEncryptedId(),
							new Date(System.currentTimeMillis()).getTime());
				} catch (Exception ex) {
				}

			}
		}

	};

	// Scan callback for BluetoothLeScanner (SDK 21+)
	private ScanCallback mScanCallback = new ScanCallback() {

		// Same parse order as the legacy callback, for results BluetoothLeScanner delivers one at
		// a time.
		@Override
		public void onScanResult(int callbackType, ScanResult mScanResult) {
			super.onScanResult(callbackType, mScanResult);

			isScanning = true;

			CyPhyBeacon beacon;
			try {
				beacon = new CyPhyBeacon(mScanResult);
				beacon.mAvgRssi = calculatedNewRssi(beacon);
				name2BeaconMap.put(beacon.getEncryptedId(), beacon);
				name2TimeMap.put(beacon.getEncryptedId(),
						new Date(System.currentTimeMillis()).getTime());
			} catch (Exception e) {
				try {
					CyPhyEddystoneUID uid = new CyPhyEddystoneUID(mScanResult);
					name2EddystoneUIDMap.put(uid.getEncryptedId(), uid);
					name2TimeMap.put(uid.getEncryptedId(),
							new Date(System.currentTimeMillis()).getTime());
				} catch (Exception ex) {
				}
			}
		}

		// Handles each result of a batch the same way; a parse failure on one result does not
		// affect the others.
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);

			isScanning = true;

			CyPhyBeacon beacon;
			for (ScanResult mScanResult : results) {

				try {
					beacon = new CyPhyBeacon(mScanResult);
					beacon.mAvgRssi = calculatedNewRssi(beacon);
					name2BeaconMap.put(beacon.getEncryptedId(), beacon);
					name2TimeMap.put(beacon.getEncryptedId(), new Date(
							System.currentTimeMillis()).getTime());
				} catch (Exception e) {
					try {
						CyPhyEddystoneUID uid = new CyPhyEddystoneUID(mScanResult);
						name2EddystoneUIDMap.put(uid.getEncryptedId(), uid);
						name2TimeMap.put(uid.getEncryptedId(),
								new Date(System.currentTimeMillis()).getTime());
					} catch (Exception ex) {
					}
				}
			}
		}

		// Other error codes are ignored here; the restart also needs an adapter, and
		// scanLeDevice(true) restarts discovery and posts pollRunnable.
		@Override
		public void onScanFailed(final int errorCode) {
			super.onScanFailed(errorCode);
			// On registration failure, restart the adapter and scan again
			if(errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
				if ((ContextCompat.checkSelfPermission(NewBeaconJobService.this,
						android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(NewBeaconJobService.this,
						android.Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED ) && mBluetoothAdapter != null) {
					mBluetoothAdapter.disable();
					mBluetoothAdapter.enable();
					scanLeDevice(true);
				}
			}
		}

	};

	/**
	 * Chooses the argument for each BroadcastHandle pass: true restarts scanning, no argument
	 * leaves the scan as it is, and false stops it. Every case still runs a pass that expires
	 * entries and broadcasts.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (Constants.DEBUG) {
				Log.d(Constants.CYPHY_TAG, "CyPhyJobService Running");
			}
			if(mBluetoothAdapter == null) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			boolean isBTTurnedOn = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
			if(isBTTurnedOn){
                if (!isScanning) {
                    new BroadcastHandle().execute(true);
                } else {
                    new BroadcastHandle().execute();
                }
            }else{
                new BroadcastHandle().execute(false);
			}

		}
	};

	/**
	 * One instance per pass, so the four intents start null each time and only the kinds found in
	 * this pass are sent. doInBackground fills them off the main thread; onPostExecute sends them
	 * and schedules the next pass.
	 */
	private class BroadcastHandle extends AsyncTask<Boolean, Void, Boolean> {

		/**
		 * notifyIntent and notifyIntent3 carry results under the extra "test"; notifyIntent2 and
		 * notifyIntent4 reuse the actions of the onPreExecute broadcasts, with extras under the
		 * ACTION2 and ACTION3 keys.
		 */
		private Intent notifyIntent = null;
        private Intent notifyIntent2 = null;
		private Intent notifyIntent3 = null;
		private Intent notifyIntent4 = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// These two carry no extras and go out before every pass, so receivers of these
			// actions get a bare intent first and, in the listed modes, a second one with results.
			Intent beaconAliveIntent = new Intent("com.pelvinor.service.CyPhy.BEACON_RECEIVED");
			sendBroadcast(beaconAliveIntent);
			Intent eddystoneAliveIntent = new Intent("com.pelvinor.service.CyPhy.EDDYSTONEUID_RECEIVED");
			sendBroadcast(eddystoneAliveIntent);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// result is false when both maps were empty or the pass threw, in which case only the
			// bare broadcasts were sent.
			if (result) {
				//////re-broadcast
				if (notifyIntent != null) {
                    sendBroadcast(notifyIntent);
                }
				if(notifyIntent3 != null) {
					sendBroadcast(notifyIntent3);
				}

                if((notifyIntent2 != null || notifyIntent4 != null) && (mode == 0
                        || mode == 6
                        || mode == 3
                        || mode == 5)) {
                    // From API 24 the second pair is sent as explicit intents, one per receiver
                    // found by queryBroadcastReceivers; below 24 they go out as implicit
                    // broadcasts.
                    if(Build.VERSION.SDK_INT < 24) {
                        if(notifyIntent2 != null)
                            sendBroadcast(notifyIntent2);
                        if(notifyIntent4 != null)
                            sendBroadcast(notifyIntent4);
                    } else {
                        try {
                            PackageManager pm = getPackageManager();
                            if (notifyIntent2 != null) {
                                Intent tmpIntent = new Intent(notifyIntent2);
                                List<ResolveInfo> receiverInfoList = pm.queryBroadcastReceivers(tmpIntent, 0);
                                // The same copy is reused, and each setClassName replaces the
                                // previous target before its send.
                                for (ResolveInfo receiverInfo : receiverInfoList) {
                                    tmpIntent.setClassName(
                                            receiverInfo.activityInfo.packageName,
                                            receiverInfo.activityInfo.name);
                                    sendBroadcast(tmpIntent);
                                }
                            }
                            if (notifyIntent4 != null) {
                                Intent tmpIntent2 = new Intent(notifyIntent4);
                                List<ResolveInfo> receiverInfoList = pm.queryBroadcastReceivers(tmpIntent2, 0);
                                for (ResolveInfo receiverInfo : receiverInfoList) {
                                    tmpIntent2.setClassName(
                                            receiverInfo.activityInfo.packageName,
                                            receiverInfo.activityInfo.name);
                                    sendBroadcast(tmpIntent2);
                                }
                            }
                        } catch (Exception e){
                            //do nothing
                        }
                    }
                }
			}

			// A pass that ends after the job stopped stops the scan it may have restarted.
			if (isStopped) {
				scanLeDevice(false);
				return;
			}
			// Removing first keeps one pending pollRunnable, so passes run every interval
			// milliseconds (5000 by default), counted from the end of the previous pass.
			mHandler.removeCallbacks(pollRunnable);
			mHandler.postDelayed(pollRunnable, interval);
		}

		/**
		 * Runs off the main thread and calls scanLeDevice from here when a scan change was
		 * requested.
		 */
		@Override
		protected Boolean doInBackground(Boolean... params) {

			try {
                if(params != null && params.length > 0) {
                    scanLeDevice(params[0]);
                }

                // This check comes before expiry, so a pass whose entries are all stale still
                // reaches the cleanup and may end with nothing to send.
                if ((name2BeaconMap == null || name2BeaconMap.entrySet() == null
                        || name2BeaconMap.entrySet().size() <= 0)
                        && (name2EddystoneUIDMap == null ||
                        name2EddystoneUIDMap.entrySet() == null
                        || name2EddystoneUIDMap.entrySet().size() <= 0)) {
                    // exception or something cases
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG,
                                "CyPhyJobService Broadcast length = 0");
                    }
                    return false;
                }

                //////cleanup cache list
                if (name2TimeMap != null && name2TimeMap.entrySet() != null
                        && name2TimeMap.entrySet().size() > 0) {
                    Set<String> names = name2TimeMap.keySet();

                    // ConcurrentHashMap key views allow removal during iteration. An entry expires
                    // when its last-seen time plus timeout is at or before now: with 120000 ms, a
                    // sighting at 1000000 is removed by the first pass at or after 1120000.
                    // Eddystone timestamps are removed here too, while their map entries are left
                    // for the next loop.
                    for (String name : names) {
                        if (name2TimeMap.get(name) + timeout <= new Date(
                                System.currentTimeMillis()).getTime()) {
                            name2TimeMap.remove(name);
                            name2BeaconMap.remove(name);
                            distanceMap.remove(name);
                        }
                    }
                }

                if (name2EddystoneUIDMap != null && name2EddystoneUIDMap.entrySet() != null
                        && name2EddystoneUIDMap.entrySet().size() > 0) {
                    // An Eddystone id whose timestamp the loop above just removed has no time
                    // left, which is why a missing time counts as expired.
                    Set<String> names = name2EddystoneUIDMap.keySet();
                    for (String name : names) {
                        // entries without a timestamp are treated as expired
                        Long seenTime = name2TimeMap.get(name);
                        if (seenTime == null || seenTime + timeout <= new Date(
                                System.currentTimeMillis()).getTime()) {
                            name2TimeMap.remove(name);
                            name2EddystoneUIDMap.remove(name);
                            distanceMap.remove(name);
                        }
                    }
                }

                // Snapshots taken after cleanup; the scan callbacks may keep writing to the maps
                // while these arrays are built.
                CyPhyBeacon[] beacons = name2BeaconMap.values().toArray(
                        new CyPhyBeacon[name2BeaconMap.size()]);
                String[] beaconJsons;

                CyPhyEddystoneUID[] eddystones = name2EddystoneUIDMap.values().toArray(
                        new CyPhyEddystoneUID[name2EddystoneUIDMap.size()]);

                String[] eddystoneJsons;

                // Each sighting's toString() becomes one array element, and the same array goes
                // into both intents.
                if (beacons.length > 0) {
                    Bundle bundle = new Bundle();
                    beaconJsons = new String[beacons.length];
                    for (int i = 0; i < beaconJsons.length; i++) {
                        beaconJsons[i] = beacons[i].toString();
                    }
                    bundle.putStringArray(INTENT_ACTION_PARCEL_BEACON, beaconJsons);

                    notifyIntent = new Intent(INTENT_ACTION_RECEIVED)
                            .putExtra("test", bundle);

                    Bundle bundle2 = new Bundle();
                    bundle2.putStringArray(INTENT_ACTION_PARCEL_BEACON, beaconJsons);
                    notifyIntent2 = new Intent("com.pelvinor.service.CyPhy.BEACON_RECEIVED")
                            .putExtra("com.pelvinor.service.CyPhy.ACTION2", bundle2);
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG,
                                "CyPhyJobService Broadcast Beacon length = "
                                        + beaconJsons.length);
                    }
                } else {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG,
                                "CyPhyJobService Broadcast length = 0");
                    }
                }

                if (eddystones.length > 0) {
                    Bundle bundle = new Bundle();
                    eddystoneJsons = new String[eddystones.length];
                    for (int i = 0; i < eddystoneJsons.length; i++) {
                        eddystoneJsons[i] = eddystones[i].toString();
                    }
                    bundle.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID, eddystoneJsons);

                    notifyIntent3 = new Intent(INTENT_ACTION_RECEIVED2)
                            .putExtra("test", bundle);

                    Bundle bundle2 = new Bundle();
                    bundle2.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID, eddystoneJsons);
                    notifyIntent4 = new Intent("com.pelvinor.service.CyPhy.EDDYSTONEUID_RECEIVED")
                            .putExtra("com.pelvinor.service.CyPhy.ACTION3", bundle2);
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG,
                                "CyPhyJobService Broadcast Eddystone length = "
                                        + eddystoneJsons.length);
                    }
                } else {
                    if (Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG,
                                "CyPhyJobService Broadcast length = 0");
                    }
                }

                // True when at least one kind is left after cleanup, which lets onPostExecute send
                // the result intents.
                return beacons.length > 0 || eddystones.length > 0;
            } catch (Exception e){
                // Any exception counts as a pass with nothing to send; onPostExecute still
                // schedules the next pass.
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "CyPhyJobService Broadcast length = 0");
                }
                return false;
            }
		}
	}
}
