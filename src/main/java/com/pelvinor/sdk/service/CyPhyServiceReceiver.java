/*
 * Turns the service's broadcasts into calls on abstract methods that a subclass implements. In a
 * beacon broadcast, JSON strings become CyPhyBeacon objects, wrapped as ScannedBeacon and, in
 * navigation push modes, also as NavBeacon. In an Eddystone-UID broadcast, they become
 * CyPhyEddystoneUID objects. A broadcast that lacks extras or its inner bundle is reported through
 * onAlive instead.
 */
package com.pelvinor.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.utility.Constants;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashSet;

public abstract class CyPhyServiceReceiver extends BroadcastReceiver {
  private static Gson mGson = new Gson();

  /**
   * Replaced on each onReceive, so subclasses can use it inside the callbacks that follow.
   */
  protected Context context;

  @Override
  public void onReceive(Context context, Intent intent) {
    this.context = context;

    // Each action is tested separately; a broadcast matching neither action triggers no callback.
    if (intent.getAction().equals("com.pelvinor.service.CyPhy.BEACON_RECEIVED")) {
      if(intent.getExtras() == null) {
        onAlive();
        return;
      }

      Bundle b = intent.getExtras().getBundle("com.pelvinor.service.CyPhy.ACTION2");
      if(b == null){
        onAlive();
        return;
      }

      String[] data = b.getStringArray("com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT");
      if (data != null) {
        if (data.length > 0) {
          Collection<ScannedBeacon> result = new HashSet<>();
          Collection<NavBeacon> navResult = new HashSet<>();
          for (int i = 0; i < data.length; i++) {
            CyPhyBeacon cyphyBeacon = mGson.fromJson(data[i], CyPhyBeacon.class);
            ScannedBeacon beacon = new ScannedBeacon(cyphyBeacon);

            result.add(beacon);

            // Navigation beacons are built only when PUSHMODE is ALL, NAV_4DBM or NAV_N12DBM; the
            // same test below decides whether cyPhyNavigationBeacon is called at all.
            if (Constants.PUSHMODE == Constants.PushMode.ALL || Constants.PUSHMODE == Constants.PushMode.NAV_4DBM || Constants.PUSHMODE == Constants.PushMode.NAV_N12DBM) {
              NavBeacon navBeacon = new NavBeacon(cyphyBeacon);
              navResult.add(navBeacon);
            }
          }
          // Called once per broadcast with every parsed beacon, and only when the array is
          // non-empty.
          onReceivedBeacons(result);

          if (Constants.PUSHMODE == Constants.PushMode.ALL || Constants.PUSHMODE == Constants.PushMode.NAV_4DBM || Constants.PUSHMODE == Constants.PushMode.NAV_N12DBM)
            cyPhyNavigationBeacon(navResult);

        }
      }
    }

    if (intent.getAction().equals("com.pelvinor.service.CyPhy.EDDYSTONEUID_RECEIVED")) {
      if (intent.getExtras() == null) {
        onAlive();
        return;
      }

      Bundle b = intent.getExtras().getBundle("com.pelvinor.service.CyPhy.ACTION3");
      if (b == null) {
        onAlive();
        return;
      }

      String[] data = b.getStringArray("com.pelvinor.service.CyPhyEddystoneUID.ADVERTISEMENT");
      // An absent or empty array returns without any callback, not even onAlive.
      if (data == null || data.length <= 0) {
        return;
      }

      // A HashSet of CyPhyEddystoneUID keeps one entry per MAC address, since equals and the
      // inherited hashCode both compare macAddress.
      Collection<CyPhyEddystoneUID> result = new HashSet<>();
      for (int i = 0; i < data.length; i++) {
        CyPhyEddystoneUID eddystone = mGson.fromJson(data[i], CyPhyEddystoneUID.class);
        result.add(eddystone);
      }
      onReceivedEddystone(result);

    }
  }

  protected abstract void onReceivedBeacons(Collection<ScannedBeacon> beacons);

  protected abstract void onReceivedEddystone(Collection<CyPhyEddystoneUID> beacons);

  protected abstract void cyPhyNavigationBeacon(Collection<NavBeacon> beacons);

  protected abstract void onAlive();

  public interface CyPhyServiceReceiverCallback {
    public void outMediaNotify(int outMediaCount);
  }
}
