package com.pelvinor.sdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives one random UUID per install, kept in SharedPreferences so later calls return the same
 * value until the app data is cleared.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "com.pelvinor.sdk.device";
    private static final String PREFS_DEVICE_ID = "device_uuid";

    private UUID uuid = null;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
