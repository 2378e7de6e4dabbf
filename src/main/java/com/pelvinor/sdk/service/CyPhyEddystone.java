package com.pelvinor.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Base Eddystone record holding only MAC, name and RSSI; subclasses parse the payload.
 */
public class CyPhyEddystone implements Parcelable {
    private static Gson mGson = new Gson();

    public String macAddress = "";
    public String name = "";
    public double mRssi = -1;

    //constructor
    /**
     * Eddystone Parser and to Build Beacon if it is a valid CyPhyEddystone.
     * @throws Exception Invalid CyPhyEddystone
     * @param result the ScanResult from ScanCallback.
     * */
    public CyPhyEddystone(ScanResult result) throws Exception {
        // Only the presence of the scan record is checked; its contents are not parsed here.
        byte[] advertisement = result.getScanRecord() == null?null:result.getScanRecord().getBytes();
        if(advertisement == null)
            throw new Exception("Invalid CyPhyEddystone : Invalid Advertisement");

        macAddress = result.getDevice().getAddress();
        name = result.getDevice().getName();
        mRssi = result.getRssi();
        // A zero RSSI is rejected.
        if(mRssi == 0)
            throw new Exception("Invalid CyPhyEddystone : Invalid Information");
    }

    /**
     * Eddystone Parser and to Build Beacon if it is a valid CyPhyEddystone.
     * @throws Exception Invalid CyPhyEddystone
     * @param advertisement data from LeScanCallback.
     * @param device data from LeScanCallback.
     * @param rssi data from LeScanCallback.
     * */
    public CyPhyEddystone(byte[] advertisement, BluetoothDevice device, int rssi) throws Exception {
        // The advertisement is not inspected here.
        macAddress = device.getAddress();
        name = device.getName();
        mRssi = rssi;
        if(mRssi == 0)
            throw new Exception("Invalid CyPhyEddystone : Invalid Information");
    }

    //parcel
    public CyPhyEddystone(Parcel in){
        String[] data = in.createStringArray();
        macAddress = data[0];
        name = data[1];
        mRssi = Double.valueOf(data[2]);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Order is MAC, name, RSSI. Subclasses write this array first and their own after it.
        dest.writeStringArray(new String[] {
                this.macAddress,
                this.name,
                String.valueOf(this.mRssi)
        });
    }

    public static final Parcelable.Creator<CyPhyEddystone> CREATOR = new Parcelable.Creator<CyPhyEddystone>() {
        public CyPhyEddystone createFromParcel(Parcel in) {
            return new CyPhyEddystone(in);
        }
        public CyPhyEddystone[] newArray(int size) {
            return new CyPhyEddystone[size];
        }
    };

    @Override
    public boolean equals(Object other){
        if(other instanceof CyPhyEddystone){
            // Equality is by MAC address only.
            return macAddress.equals(((CyPhyEddystone)other).macAddress);
        }else
            return false;
    }

    @Override
    public int hashCode(){
        return macAddress.hashCode();
    }

    public String toString(){
        return mGson.toJson(this);
    }
}
