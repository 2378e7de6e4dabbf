/*
 * Builds a beacon record from a Bluetooth LE advertisement, taken either from a ScanResult or from
 * the raw bytes, device and RSSI of the older scan callback, and throws when the bytes do not
 * describe an accepted beacon. Both constructors read the UUID and reject unknown ones, read major
 * and minor, settle measured power and type, read the battery, record RSSI, then reject incomplete
 * data. Parcels carry the fields as a ten-string array. equals and hashCode use the encrypted ID
 * built from UUID, major and minor.
 */
package com.pelvinor.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Locale;

public class CyPhyBeacon implements Parcelable {
    /**
     * One Gson instance shared for toString; Gson skips static fields, so this field does not
     * appear in the output.
     */
    private static Gson mGson = new Gson();

    public String mUUID = "";
    /**
     * Major and minor start at -1, and the constructors reject a beacon that still holds -1 after
     * parsing.
     */
    public int mMajor = -1;
    public int mMinor = -1;
    public String macAddress = "";
    public String name = "";
    public double mRssi = 0.0;
    public double mAvgRssi = 0.0;
    public String mMeasuredPower = "";
    public int type = 0;
    public int mBatteryCapacity = -1;

    /**
     * Get Unify ID format
     * @return Unify ID
     * */
    public String getEncryptedId() {
        // Formats major and minor as decimal strings before passing them to Utility with the UUID,
        // then upper-cases the result with the US locale so the ID does not vary with device
        // language.
        return Utility.getBeaconEncryptedID(mUUID,String.valueOf(mMajor), String.valueOf(mMinor)).toUpperCase(Locale.US);
    }

    /**
     * Get Distance between Beacon and Device
     * @return Beacon Distance
     * */
    public double getDistance() {
        // mMeasuredPower must hold integer text such as "-66"; Integer.parseInt throws
        // NumberFormatException on anything else, including the empty default.
        return Utility.calculateDistance(Integer.parseInt(mMeasuredPower), mRssi * 1.0, type);
    }

    //constructor
    /**
     * Beacon Parser and to Build Beacon if it is a valid CyPhyBeacon.
     * @throws Exception Invalid CyPhyBeacon
     * @param result the ScanResult from ScanCallback.
     * */
    public CyPhyBeacon(ScanResult result) throws Exception {
        // A ScanResult can lack a scan record; that case becomes an exception before any parsing.
        byte[] advertisement = result.getScanRecord() == null?null:result.getScanRecord().getBytes();
        if(advertisement == null)
            throw new Exception("Invalid Advertisement");

        macAddress = result.getDevice().getAddress();
        name = result.getDevice().getName();
        mUUID = Utility.BeaconParser.getUuidFromByteArray(advertisement).toUpperCase(Locale.US);
        // Only the UUIDs listed here pass, compared without regard to case; any other UUID ends
        // construction with an exception.
        if( !mUUID.equalsIgnoreCase("43795068-794D-6564-6961-426561636F6E") && !mUUID.equalsIgnoreCase("43795068-794D-6564-6961-426561636F6E") && !mUUID.equalsIgnoreCase("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"))
            throw new Exception("Invalid CyPhyBeacon : Invalid UUID");

        mMajor = Utility.BeaconParser.getMajorFromByteArray(advertisement);
        mMinor = Utility.BeaconParser.getMinorFromByteArray(advertisement);

        type = Utility.BeaconParser.isCyPhyBeaconFromByteArray(advertisement, mMajor, mMinor) ? 0 : 1;
        // When major and minor are both 65535, measured power is fixed at "-66" instead of being
        // read from the bytes.
        mMeasuredPower = mMajor == 65535 && mMinor == 65535 ? "-66" : Utility.BeaconParser.getMeasuredPowerFromByteArray(advertisement);
        // The final type is 1 exactly when measured power is "-66" and 0 otherwise, and the
        // battery read below depends on it.
        type = mMeasuredPower.equals("-66") ? 1 : 0;
        mBatteryCapacity = Utility.BeaconParser.getBatteryFromByteArray(advertisement, type);

        mRssi = result.getRssi();
        mAvgRssi = result.getRssi();

        // Zero RSSI, an unset major or minor, or an empty measured power marks the record as
        // incomplete.
        if(mRssi == 0 || mMajor == -1 || mMinor == -1 || mMeasuredPower.length() <= 0)
            throw new Exception("Invalid CyPhyBeacon : Invalid Information");
    }

    /**
     * Beacon Parser and to Build Beacon if it is a valid CyPhyBeacon.
     * @throws Exception Invalid CyPhyBeacon
     * @param advertisement data from LeScanCallback.
     * @param device data from LeScanCallback.
     * @param rssi data from LeScanCallback.
     * */
    public CyPhyBeacon(byte[] advertisement, BluetoothDevice device, int rssi) throws Exception {
        macAddress = device.getAddress();
        name = device.getName();
        mUUID = Utility.BeaconParser.getUuidFromByteArray(advertisement).toUpperCase(Locale.US);
        if( !mUUID.equalsIgnoreCase("43795068-794D-6564-6961-426561636F6E") && !mUUID.equalsIgnoreCase("43795068-794D-6564-6961-426561636F6E") && !mUUID.equalsIgnoreCase("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"))
            throw new Exception("Invalid CyPhyBeacon : Invalid UUID");

        mMajor = Utility.BeaconParser.getMajorFromByteArray(advertisement);
        mMinor = Utility.BeaconParser.getMinorFromByteArray(advertisement);

        type = Utility.BeaconParser.isCyPhyBeaconFromByteArray(advertisement, mMajor, mMinor) ? 0 : 1;
        mMeasuredPower = mMajor == 65535 && mMinor == 65535 ? "-66" : Utility.BeaconParser.getMeasuredPowerFromByteArray(advertisement);
        type = mMeasuredPower.equals("-66") ? 1 : 0;
        mBatteryCapacity = Utility.BeaconParser.getBatteryFromByteArray(advertisement, type);

        mRssi = rssi;
        mAvgRssi = rssi;

        if(mRssi == 0 || mMajor == -1 || mMinor == -1 || mMeasuredPower.length() <= 0)
            throw new Exception("Invalid CyPhyBeacon : Invalid Information");
    }

    //parcel
    public CyPhyBeacon(Parcel in){

        // Indices 0 to 9 must stay in the order of the array built in writeToParcel: UUID, major,
        // minor, MAC, name, RSSI, power, battery, type, average RSSI.
        String[] data = new String[10];
        in.readStringArray(data);
        mUUID = data[0];
        mMajor = Integer.valueOf(data[1]);
        mMinor = Integer.valueOf(data[2]);
        macAddress = data[3];
        name = data[4];
        mRssi = Double.valueOf(data[5]);
        mMeasuredPower = data[6];
        mBatteryCapacity = Integer.valueOf(data[7]);
        type = Integer.valueOf(data[8]);
        mAvgRssi = Double.valueOf(data[9]);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Numbers are written as strings and parsed back by the Parcel constructor, so any reorder
        // here must be mirrored there.
        dest.writeStringArray(new String[] {
                this.mUUID,
                String.valueOf(this.mMajor),
                String.valueOf(this.mMinor),
                this.macAddress,
                this.name,
                String.valueOf(this.mRssi),
                this.mMeasuredPower,
                String.valueOf(this.mBatteryCapacity),
                String.valueOf(type),
                String.valueOf(this.mAvgRssi)
        });
    }

    public static final Parcelable.Creator<CyPhyBeacon> CREATOR = new Parcelable.Creator<CyPhyBeacon>() {
        public CyPhyBeacon createFromParcel(Parcel in) {
            return new CyPhyBeacon(in);
        }
        public CyPhyBeacon[] newArray(int size) {
            return new CyPhyBeacon[size];
        }
    };

    /**
     * Identity is the encrypted ID. Two scans with the same UUID, major and minor compare equal
     * whatever their MAC or RSSI, and hash alike.
     */
    @Override
    public boolean equals(Object other){
        if(other instanceof CyPhyBeacon){
            return getEncryptedId().equals(((CyPhyBeacon)other).getEncryptedId());
        }else
            return false;
    }

    @Override
    public int hashCode(){
        return getEncryptedId().hashCode();
    }

    public String toString(){
        return mGson.toJson(this);
    }
}
