package com.pelvinor.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Only frames whose namespace matches the fixed ID are accepted.
 */
public class CyPhyEddystoneUID extends CyPhyEddystone implements Parcelable {
    private static Gson mGson = new Gson();

    public String namespaceId = "";
    public String instanceId = "";
    public double mBattery = -1;
    public String mMeasuredPower = "";

    /**
     * Built from the namespace and instance IDs, not from the MAC that equals uses.
     */
    public String getEncryptedId() {
        return Utility.EddystoneUIDParser.getEddystoneEncryptedID(namespaceId, instanceId);
    }

    //constructor
    /**
     * Eddystone-UID Parser and to Build Beacon if it is a valid CyPhyEddystoneUID.
     * @throws Exception Invalid CyPhyEddystoneUID
     * @param result the ScanResult from ScanCallback.
     * */
    public CyPhyEddystoneUID(ScanResult result) throws Exception {
        // The base constructor runs first, so a missing scan record or a zero RSSI fails before
        // the namespace is read.
        super(result);
        byte[] advertisement = result.getScanRecord() == null?null:result.getScanRecord().getBytes();
        if(advertisement == null)
            throw new Exception("Invalid CyPhyEddystoneUID : Invalid Advertisement");

        namespaceId = Utility.EddystoneUIDParser.getNameSpaceIdFromByteArray(advertisement);
        // Case-insensitive match. Rejection happens before the instance, battery and power are
        // parsed.
        if( !namespaceId.equalsIgnoreCase("43795068794D65646961"))
            throw new Exception("Invalid CyPhyEddystoneUID : Invalid Namespace Id");

        instanceId = Utility.EddystoneUIDParser.getInstanceIdFromByteArray(advertisement);
        mBattery = Utility.EddystoneUIDParser.getBatteryFromByteArray(advertisement);
        mMeasuredPower = Utility.EddystoneUIDParser.getMeasuredPowerFromByteArray(advertisement);

    }

    /**
     * Eddystone-UID Parser and to Build Beacon if it is a valid CyPhyEddystoneUID.
     * @throws Exception Invalid CyPhyEddystoneUID
     * @param advertisement data from LeScanCallback.
     * @param device data from LeScanCallback.
     * @param rssi data from LeScanCallback.
     * */
    public CyPhyEddystoneUID(byte[] advertisement, BluetoothDevice device, int rssi) throws Exception {
        super(advertisement, device, rssi);
        // Checked after super, because the base constructor does not look at the advertisement.
        if(advertisement == null)
            throw new Exception("Invalid CyPhyEddystoneUID : Invalid Advertisement");

        namespaceId = Utility.EddystoneUIDParser.getNameSpaceIdFromByteArray(advertisement);
        if( !namespaceId.equalsIgnoreCase("43795068794D65646961"))
            throw new Exception("Invalid CyPhyEddystoneUID : Invalid Namespace Id");

        instanceId = Utility.EddystoneUIDParser.getInstanceIdFromByteArray(advertisement);
        mBattery = Utility.EddystoneUIDParser.getBatteryFromByteArray(advertisement);
        mMeasuredPower = Utility.EddystoneUIDParser.getMeasuredPowerFromByteArray(advertisement);

    }

    //parcel
    public CyPhyEddystoneUID(Parcel in){
        // The base constructor reads the base array; this reads the full array written after it.
        super(in);
        String[] data = in.createStringArray();
        macAddress = data[0];
        name = data[1];
        mRssi = Double.valueOf(data[2]);

        // Indices 3 to 6 follow the order in writeToParcel.
        namespaceId = data[3];
        instanceId = data[4];
        mBattery = Double.parseDouble(data[5]);
        mMeasuredPower = data[6];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base array goes first, for the base constructor. Then the full array in the order
        // MAC, name, RSSI, namespace, instance, battery, power; the first three match the base layout.
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[] {
                this.macAddress,
                this.name,
                String.valueOf(this.mRssi),
                this.namespaceId,
                this.instanceId,
                String.valueOf(this.mBattery),
                this.mMeasuredPower
        });
    }

    public static final Parcelable.Creator<CyPhyEddystoneUID> CREATOR = new Parcelable.Creator<CyPhyEddystoneUID>() {
        public CyPhyEddystoneUID createFromParcel(Parcel in) {
            return new CyPhyEddystoneUID(in);
        }
        public CyPhyEddystoneUID[] newArray(int size) {
            return new CyPhyEddystoneUID[size];
        }
    };

    /**
     * Compares MAC only and accepts any CyPhyEddystone, so a base instance with the same MAC
     * counts as equal.
     */
    @Override
    public boolean equals(Object other){
        if(other instanceof CyPhyEddystone){
            return macAddress.equals(((CyPhyEddystone)other).macAddress);
        }else
            return false;
    }

    /**
     * Gson writes both subclass and inherited fields and leaves out the static mGson.
     */
    public String toString(){
        return mGson.toJson(this);
    }
}
