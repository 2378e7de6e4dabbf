/*
 * Starts the beacon SDK when the application process is created and authenticates with it. After a
 * valid authentication, a background task refreshes the project beacon list and then starts
 * Bluetooth, Wi-Fi, scanning, foreground and background push, and the service. The application
 * registers itself as the SDK listener, and most listener methods are empty. The working path is
 * CyPhyBeaconPush, which sorts pushed beacons by rssi, passes the strongest one to the callback
 * set through setCallback, and asks the SDK to refresh that beacon's media. Setup failures are
 * only logged or swallowed.
 */
package hk.com.tellavex.map.emsd4f;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CyPhyApplication extends Application implements CyPhy.CyPhyListener {
    /**
     * The Interface CyPhy info callback.
     */
    public interface CyPhyInfoCallback {
        /**
         * Received cy phy info.
         *
         * @param info the info
         */
        void receivedCyPhyInfo(CyPhyDat info);
    }

    /**
     * The only receiver of pushed beacons; while it is null, pushes are logged but not sorted or
     * reported, and no media refresh is requested.
     */
    private CyPhyInfoCallback mCallback;

    @Override
    public void onCreate () {
        super.onCreate ();
        // Runs once per process, so the SDK is started before any screen can call setCallback;
        // pushes that arrive before a callback is set are dropped.
        iniCyPhySDK ();
    }

    public void setCallback (CyPhyInfoCallback listener) {
        mCallback = listener;
    }

    public void iniCyPhySDK () {
        Log.d("JordanTest2", "called");
        // Any exception from building the config, initialising or authenticating is only logged,
        // and callers are never told that setup failed.
        try {
            CyPhyConfig mConfig = new CyPhyConfig ();
            mConfig.mNetworkConfig.setFailureLimit (3);
            mConfig.mNetworkConfig.setFailureRetryTimeout (180000);
            mConfig.mBeaconScanningConfig.setBeaconTimeoutInterval (5000);
            mConfig.mExtraConfig.setAutoNotification (false);
            mConfig.mDragSensingConfig.setDragDelay (1000);
            // Beacon scanning is limited to the foreground-only mode, and the SDK's automatic
            // notification is turned off.
            mConfig.mBeaconScanningConfig.setScanningMode (new CyPhyConfig.ScanningMode (CyPhyConfig.BeaconScanningConfig.MODE_FOREGROUND_ONLY));
            mConfig.mNetworkConfig.enableCustomDomain (true);
            mConfig.mBeaconScanningConfig.setServiceRestingInterval (1000);
            mConfig.mBeaconScanningConfig.setServiceScanInterval (10000);
            mConfig.mNetworkConfig.setApiDomain ("https://api.cyphy.com/");
            mConfig.mNetworkConfig.setCloudDomain ("https://cloud.cyphy.com/");
            mConfig.mNetworkConfig.setShareDomain ("https://share.cyphy.com/");
            mConfig.mNetworkConfig.setBatteryReportDomain ("https://cloud.cyphy.com/");
            // The application is passed in as the listener, which is why the CyPhyListener methods
            // below are invoked; auth goes through getInstance, so it must come after initSDK, and
            // its outcome is handled in CyPhyAuthenticationStatus.
            CyPhy.initSDK (this, "com", this, mConfig);
            CyPhy.getInstance().auth (this);
        } catch (Exception e) {
            Log.d("JordanTest2", "init failed, e = " + e.toString());
        }
    }

    @Override
    public void CyPhyAuthenticationStatus (CyPhy.AuthenticateStatus status, Exception e) {
        // Only a valid authentication starts the project-list refresh; any other status just logs
        // the exception.
        if (status.equals (CyPhy.AuthenticateStatus.ValidAuthentication)) {
            Log.d("JordanTest2", "auth success");
            // The refresh runs in AsyncTask.doInBackground so the project-list call stays off the
            // main thread; the task holds the application only through a weak reference.
            RefreshProjectList task = new RefreshProjectList (this);
            task.execute ();
        }
        else {
            Log.d("JordanTest2", "auth failed, e = " + e.toString());
        }
    }

    @Override
    public void CyPhyBeaconDrag (ScannedBeacon scannedBeacon) {
    }

    @Override
    public void CyPhyEddystoneDrag (ScannedEddystone scannedEddystone) {
    }

    @Override
    public void CyPhyBeaconPush (Collection<CyPhyDat> collection, CyPhyConfig.ScanningMode scanningMode) {
        Log.d("JordanTest2", "CyPhyBeaconPush : " + collection.size());
        // Copied into a new list so it can be sorted; the collection the SDK passed in is left
        // unchanged.
        List<CyPhyDat> list = new ArrayList<>(collection);
        // An empty push returns early, which guarantees that list.get(0) below has an element.
        if (list.size() <= 0) {
            return;
        }

        if (mCallback != null) {
            // Order the pushed beacons by rssi, strongest (nearest) first, before reporting the first one
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Each item's rssi is taken from physicalContent when present, otherwise from
                // physicalContent_es, and o2 is compared against o1 so the larger rssi sorts
                // first. For example, with rssi -60 and -80, compare(-60 item, -80 item) =
                // Double(-80).compareTo(-60) = -1, so the -60 item goes first. An item that has
                // neither content compares as equal to every other item.
                list.sort(new Comparator<CyPhyDat>() {
                    @Override
                    public int compare(CyPhyDat o1, CyPhyDat o2) {
                        if (o1.physicalContent != null) {
                            if (o2.physicalContent != null) {
                                return Double.valueOf(o2.physicalContent.rssi).compareTo(Double.valueOf(o1.physicalContent.rssi));
                            } else if (o2.physicalContent_es != null) {
                                return Double.valueOf(o2.physicalContent_es.rssi).compareTo(Double.valueOf(o1.physicalContent.rssi));
                            }
                        } else {
                            if (o1.physicalContent_es != null) {
                                if (o2.physicalContent_es != null) {
                                    return Double.valueOf(o2.physicalContent_es.rssi).compareTo(Double.valueOf(o1.physicalContent_es.rssi));
                                } else if (o2.physicalContent != null) {
                                    return Double.valueOf(o2.physicalContent.rssi).compareTo(Double.valueOf(o1.physicalContent_es.rssi));
                                }
                            }
                        }
                        return 0;
                    }
                });
            }
            else {
                // The same comparison for API levels below N, where List.sort is unavailable, so
                // Collections.sort is used instead.
                Collections.sort(list, new Comparator<CyPhyDat>() {
                    @Override
                    public int compare(CyPhyDat o1, CyPhyDat o2) {
                        if (o1.physicalContent != null) {
                            if (o2.physicalContent != null) {
                                return Double.valueOf(o2.physicalContent.rssi).compareTo(Double.valueOf(o1.physicalContent.rssi));
                            } else if (o2.physicalContent_es != null) {
                                return Double.valueOf(o2.physicalContent_es.rssi).compareTo(Double.valueOf(o1.physicalContent.rssi));
                            }
                        } else {
                            if (o1.physicalContent_es != null) {
                                if (o2.physicalContent_es != null) {
                                    return Double.valueOf(o2.physicalContent_es.rssi).compareTo(Double.valueOf(o1.physicalContent_es.rssi));
                                } else if (o2.physicalContent != null) {
                                    return Double.valueOf(o2.physicalContent.rssi).compareTo(Double.valueOf(o1.physicalContent_es.rssi));
                                }
                            }
                        }
                        return 0;
                    }
                });
            }
            // The sort is descending by the rssi's value, so this is the item with the strongest signal.
            mCallback.receivedCyPhyInfo (list.get(0));
            // CYPHY_BEACON items are refreshed by the bid in physicalContent and every other type
            // by the id in physicalContent_es, so the chosen item must carry the content object
            // that matches its type.
            CyPhy.getInstance ().refreshSpecificBeaconMediaContent (
                    list.get(0).getType () == CyPhyDat.CyPhyBeaconType.CYPHY_BEACON ?
                            list.get(0).physicalContent.bid :
                            list.get(0).physicalContent_es.id);
        }
    }

    @Override
    public void CyPhyFunctionException (Exception e) {
        Log.d("JordanTest2", "CyPhyFunctionException failed, e = " + e.toString());
    }

    @Override
    public void CyPhyReadyToDrag(int dragId, boolean isInside) {
    }

    @Override
    public void CyPhyWifiDrag(DraggedMedia draggedMedia) {
    }

    /**
     * The type Refresh project list.
     */
    private static class RefreshProjectList extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak, so a pending task does not hold the application; every use checks get() for null
         * again.
         */
        private final WeakReference<CyPhyApplication> parent;

        /**
         * Instantiates a new Refresh project list.
         *
         * @param parent the parent
         */
        RefreshProjectList (CyPhyApplication parent) {
            this.parent = new WeakReference<> (parent);
        }

        @Override
        protected Boolean doInBackground (Void... params) {
            // Null, rather than false, marks a refresh that was skipped or failed, and
            // onPostExecute stops when it sees null.
            if (this.parent.get() == null) {
                return null;
            }
            if (CyPhy.getInstance() == null) {
                return null;
            }
            try {
                return CyPhy.getInstance ().refreshProjectBeaconList (parent.get());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onPostExecute (Boolean result) {
            Log.d("JordanTest2", "refresh project beacon list  :" + result);
            // Only null stops here; a false result from refreshProjectBeaconList still goes on to
            // start Bluetooth, Wi-Fi, scanning and the push steps.
            if (result == null)
                return;
            if (CyPhy.getInstance () == null)
                return;
            if (parent.get() == null)
                return;
            Log.d("JordanTest2", "project push beacon : " + CyPhy.getInstance().getProjectPushBeacon().size());
            // Each start step has its own try block, so an exception in one step, such as
            // Bluetooth, does not prevent Wi-Fi, scanning or the push and service steps from being
            // tried; caught exceptions are discarded.
            try {
                CyPhy.getInstance().initBluetooth(parent.get());
            } catch (IOException e1) {
            } catch (SecurityException e1) {
            }

            try {
                CyPhy.getInstance().initWifi(parent.get());
            } catch (IOException e1) {
            } catch (SecurityException e1) {
            }

            try {
                CyPhy.getInstance().resumeBeaconScan();
            } catch (IOException e) {
            } catch (SecurityException e) {
            }

            // The push and service resume calls catch NameNotFoundException instead of
            // SecurityException.
            try {
                CyPhy.getInstance().resumeCyPhyForegroundPush();
            } catch (IOException e) {
            } catch (PackageManager.NameNotFoundException e) {
            }

            try {
                CyPhy.getInstance().resumeCyPhyBackgroundPush();
            } catch (IOException e) {
            } catch (PackageManager.NameNotFoundException e) {
            }

            try {
                CyPhy.getInstance().resumeCyPhyService();
            } catch (IOException e) {
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * Raw scan, Eddystone, navigation and special-beacon callbacks are accepted and ignored; only
     * pushed beacons are acted on.
     */
    @Override
    public void onReceivedBeacons (Collection<ScannedBeacon> collection) {
    }

    @Override
    public void onReceivedEddystone (Collection<ScannedEddystone> collection) {
    }

    @Override
    public void cyPhyNavigationBeacon (Collection<NavBeacon> collection) {
    }

    @Override
    public void onReceivedCyPhySpecialBeacon (CyPhyDat dat) {
    }
}
