/*
 * Subclasses the SDK service receiver with empty handlers for the alive signal and for iBeacon,
 * Eddystone and navigation-beacon deliveries. Every callback it receives is accepted and ignored.
 */
package hk.com.tellavex.map.emsd4f;

import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.service.CyPhyEddystoneUID;
import com.pelvinor.sdk.service.CyPhyServiceReceiver;

import java.util.Collection;

public class CPReceiver extends CyPhyServiceReceiver {

    @Override
    public void onAlive() {
    }

    @Override
    public void onReceivedBeacons(Collection<ScannedBeacon> collectionIBeacon) {
    }

    @Override
    protected void onReceivedEddystone(Collection<CyPhyEddystoneUID> collectionEddystone) {
    }

    @Override
    protected void cyPhyNavigationBeacon(Collection<NavBeacon> collectionNavBeacon) {
    }
}
