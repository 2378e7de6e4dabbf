/*
 * Turns the service's first-pair broadcasts back into objects and hands them to a callback. For
 * each of the two actions it takes the bundle "test" and reads the string array under the matching
 * PARCEL key. It parses each element with Gson, upper-cases its id field, and calls the
 * receiveNotification overload for that type. Any exception, including one bad element, drops the
 * whole broadcast silently.
 */
package com.pelvinor.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.Locale;

public class NewBeaconServiceReceiver extends BroadcastReceiver {
	/**
	 * With the no-argument constructor this stays null, so broadcasts are parsed but the results
	 * are discarded.
	 */
	private BeaconServiceReceiverCallback mCallback = null;
	private final Gson mGson;

	public NewBeaconServiceReceiver() {
		mCallback = null;
		mGson = new Gson();
	}

	public NewBeaconServiceReceiver(BeaconServiceReceiverCallback callback) {
		mCallback = callback;
		mGson = new Gson();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Actions are compared exactly. Each block returns early on a missing bundle or an
			// empty array, without delivering anything.
			if (intent.getAction().equals(
					NewBeaconService.INTENT_ACTION_RECEIVED)
					&& context != null && intent != null
					&& intent.getExtras() != null) {

				if (intent.getExtras() == null) {
					return;
				}
				Bundle b = intent.getExtras().getBundle("test");
				if (b == null) {
					return;
				}

				String[] data = b
						.getStringArray(NewBeaconService.INTENT_ACTION_PARCEL_BEACON);
				if (data == null || data.length <= 0) {
					return;
				}

				CyPhyBeacon[] beacons = new CyPhyBeacon[data.length];
				for (int i = 0; i < data.length; i++) {
					beacons[i] = mGson.fromJson(data[i], CyPhyBeacon.class);
					// Upper-casing with Locale.US keeps the hex letters consistent whatever the
					// device locale; a null mUUID throws and loses the whole array.
					beacons[i].mUUID = beacons[i].mUUID.toUpperCase(Locale.US);
				}
				if (mCallback != null) {
					mCallback.receiveNotification(beacons);
				}
			}

			if (intent.getAction().equals(
					NewBeaconService.INTENT_ACTION_RECEIVED2)
					&& context != null && intent != null
					&& intent.getExtras() != null) {

				if (intent.getExtras() == null) {
					return;
				}
				Bundle b = intent.getExtras().getBundle("test");
				if (b == null) {
					return;
				}

				String[] data = b
						.getStringArray(NewBeaconService.INTENT_ACTION_PARCEL_EDDYSTONEUID);
				if (data == null || data.length <= 0) {
					return;
				}

				CyPhyEddystoneUID[] beacons = new CyPhyEddystoneUID[data.length];
				for (int i = 0; i < data.length; i++) {
					beacons[i] = mGson.fromJson(data[i],
							CyPhyEddystoneUID.class);
					beacons[i].namespaceId = beacons[i].namespaceId
							.toUpperCase(Locale.US);
				}
				if (mCallback != null) {
					mCallback.receiveNotification(beacons);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Has one overload per advertisement type, called once per broadcast with every entry from
	 * that broadcast.
	 */
	public static interface BeaconServiceReceiverCallback {
		public void receiveNotification(CyPhyBeacon[] beaconArray);

		public void receiveNotification(CyPhyEddystoneUID[] beaconArray);

	}

}
