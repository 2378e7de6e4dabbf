/*
 * Tests, under Robolectric, how raw iBeacon and Eddystone-UID scan records become SDK beacon
 * objects: ID and distance derivation, the UUID filter, equality across repeated scans, parcel
 * round trips and the receiver's merging of sightings. Two builders, iBeacon and eddystone, write
 * 62-byte advertisements by hand. device supplies one Bluetooth device at a fixed address, which
 * every beacon here shares. The broadcast test sets the static Constants.PUSHMODE and puts it back
 * to PUSH afterwards, since that field is shared by every test in the process.
 */
package com.pelvinor.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.utility.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyPhyBeaconTest {

    private static final String CYPHY_UUID = "43795068-794D-6564-6961-426561636F6E";

    /** A 62-byte raw scan record: flags, then iBeacon manufacturer data (0x004C, 0x02, 0x15), zero padded. */
    private static byte[] iBeacon(String uuid, int major, int minor, int txPower) {
        // The record is a fixed 62 bytes; everything after the last written byte stays zero.
        byte[] b = new byte[62];
        // Two advertising structures: the first has length 2, type 0x01 (flags) and value 0x06;
        // the second has length 0x1A (26) and type 0xFF, and its payload starts with the company
        // ID 0x004C in little-endian order, then the iBeacon type 0x02 and its length 0x15 (21).
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, b, 0, head.length);
        String hex = uuid.replace("-", "");
        // The 32 hex digits of the UUID go two at a time into bytes 9 to 24; a UUID of any other
        // length fails here.
        for (int i = 0; i < 16; i++)
            b[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Major and minor are big-endian 16-bit values at bytes 25-26 and 27-28, so minor 258 is
        // written as 0x01, 0x02; only the low 16 bits survive.
        b[25] = (byte) (major >> 8);
        b[26] = (byte) major;
        b[27] = (byte) (minor >> 8);
        b[28] = (byte) minor;
        // The measured power goes at byte 29 as a signed byte, so -59 is stored as 0xC5.
        b[29] = (byte) txPower;
        return b;
    }

    private static BluetoothDevice device() {
        // The connect permission is granted to the test application before the device is fetched;
        // each call returns the same address, so every beacon in these tests comes from one
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    @Test
    public void advertisementBecomesScannedBeaconWithIdAndDistance() throws Exception {
        CyPhyBeacon beacon = new CyPhyBeacon(iBeacon(CYPHY_UUID, 1, 258, -59), device(), -70);
        ScannedBeacon scanned = new ScannedBeacon(beacon);

        // The ID joins UUID, major and minor with underscores and pads each number to five digits:
        // 1 becomes 00001 and 258 becomes 00258.
        assertEquals(CYPHY_UUID + "_00001_00258", scanned.bid);
        assertEquals("258", scanned.minor);
        // rssi -70 against the default -62 reference: 0.42093 * (70/62)^6.9476 + 0.54992
        assertEquals(1.528, Double.parseDouble(scanned.distance), 0.001);
    }

    @Test
    public void onlyCyPhyOrAllFUuidsAreAccepted() throws Exception {
        String allF = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
        // Both fields at 65535 check that major and minor are read as unsigned 16-bit values.
        CyPhyBeacon beacon = new CyPhyBeacon(iBeacon(allF, 65535, 65535, -59), device(), -50);
        assertEquals(allF + "_65535_65535", beacon.getEncryptedId());

        // Any other UUID makes the constructor throw, and the message names the cause.
        Exception refused = assertThrows(Exception.class, () ->
                new CyPhyBeacon(iBeacon("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2, -59), device(), -50));
        assertTrue(refused.getMessage().contains("Invalid UUID"));
    }

    /** One beacon heard through two radios: the receiver's sets hold it once. */
    @Test
    public void serviceReceiverMergesSightingsOfOneBeacon() throws Exception {
        List<Integer> sizes = new ArrayList<>();
        CyPhyServiceReceiver receiver = new CyPhyServiceReceiver() {
            protected void onReceivedBeacons(Collection<ScannedBeacon> beacons) { sizes.add(beacons.size()); }
            protected void onReceivedEddystone(Collection<CyPhyEddystoneUID> beacons) {}
            protected void cyPhyNavigationBeacon(Collection<NavBeacon> beacons) { sizes.add(beacons.size()); }
            protected void onAlive() {}
        };
        Bundle bundle = new Bundle();
        bundle.putStringArray(Constants.INTENT_ACTION_PARCEL_BEACON, new String[]{
                new CyPhyBeacon(iBeacon(CYPHY_UUID, 1, 2, -59), device(), -60).toString(),
                new CyPhyBeacon(iBeacon(CYPHY_UUID, 1, 2, -59), device(), -70).toString()});
        // PUSHMODE is static; the finally block resets it to PUSH even when onReceive throws, so
        // later tests see the usual mode.
        Constants.PUSHMODE = Constants.PushMode.ALL;
        try {
            receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("com.pelvinor.service.CyPhy.BEACON_RECEIVED")
                    .putExtra("com.pelvinor.service.CyPhy.ACTION2", bundle));
        } finally {
            Constants.PUSHMODE = Constants.PushMode.PUSH;
        }
        // The two sightings differ only in RSSI, so they arrive as one beacon in each of the two
        // collections and both recorded sizes are 1.
        assertEquals(List.of(1, 1), sizes);
    }

    @Test
    public void twoScansOfOneBeaconAreOneSetEntry() throws Exception {
        // The record and device are the same and only the RSSI differs, so equals and hashCode
        // treat the two as one beacon.
        assertEquals(1, new HashSet<>(List.of(new CyPhyBeacon(iBeacon(CYPHY_UUID, 1, 2, -59), device(), -70),
                new CyPhyBeacon(iBeacon(CYPHY_UUID, 1, 2, -59), device(), -60))).size());
    }

    @Test
    public void twoScansOfOneEddystoneAreOneSetEntry() throws Exception {
        assertEquals(1, new HashSet<>(List.of(new CyPhyEddystoneUID(eddystone(), device(), -70),
                new CyPhyEddystoneUID(eddystone(), device(), -60))).size());
    }

    @Test
    public void eddystoneComesBackFromAParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        new CyPhyEddystone(eddystone(), device(), -70).writeToParcel(parcel, 0);
        // The read position must go back to the start after writing; reading from the end would
        // find no data.
        parcel.setDataPosition(0);
        assertEquals("00:11:22:33:44:55", CyPhyEddystone.CREATOR.createFromParcel(parcel).macAddress);
    }

    @Test
    public void eddystoneUidComesBackFromAParcel() throws Exception {
        CyPhyEddystoneUID uid = new CyPhyEddystoneUID(eddystone(), device(), -70);
        Parcel parcel = Parcel.obtain();
        uid.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(uid.toString(), CyPhyEddystoneUID.CREATOR.createFromParcel(parcel).toString());
    }

    /** A 62-byte Eddystone-UID record (service 0xFEAA, frame 0x00) of the SDK's namespace, instance 00000A000001. */
    private static byte[] eddystone() {
        byte[] b = new byte[62];
        // First the flags, then a complete list of 16-bit service UUIDs holding 0xFEAA, then
        // service data of length 0x17 (23) for 0xFEAA, with frame type 0x00 and a ranging power of
        // -18.
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) -18};
        System.arraycopy(head, 0, b, 0, head.length);
        // Sixteen bytes, the 10-byte namespace followed by the 6-byte instance, written to bytes
        // 13 to 28.
        String hex = "43795068794D6564696100000A000001";
        for (int i = 0; i < 16; i++)
            b[13 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
