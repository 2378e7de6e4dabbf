/*
 * Represents one beacon: its position, height and profile flags, plus a bounded window of
 * timestamped RSSI readings. setRssi appends readings, while getCount, getAverageRSSI and isValid
 * read them against MyConfig's expiry time and the settings of the current event in
 * EnvironmentInfo, so those calls need that event present in the events map. getAverageRSSI
 * returns a predefined value in test events, a cached Kalman-filtered value in filtered events,
 * and otherwise a trimmed mean. getDistance turns an RSSI into a distance through the event's
 * fingerprint, getTunedDistance fits that distance to a reference beacon, and compare ranks
 * beacons strongest first.
 */
package hk.com.tellavex.bluepinframework.location;

import hk.com.tellavex.bluepinframework.utility.BoundedQueue;
import hk.com.tellavex.bluepinframework.utility.KalmanFilter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Beacon {

    private String id;
    private String macAddress;
    private String alias;
    private double coordinateX;
    private double coordinateY;
    private double height;
    private int eventId=-1;
    private double preDefinedRSSI;
    /**
     * The capacity of 20 lasts only until the first reading, when setRssi replaces the empty queue
     * with one sized from the current event's signalsForAverage.
     */
    private BoundedQueue<Rssi> rSSIList = new BoundedQueue<>(20);
    private boolean isTest;
    /**
     * Cached Kalman output, reused by getAverageRSSI while myUpdateFilterTime matches
     * MyConfig.getUpdateFilterTime().
     */
    private double filteredRSSI;
    private int zeroCounter;
    /**
     * Filter time at which filteredRSSI was last computed; it is also part of the key passed to
     * KalmanFilter.
     */
    private String myUpdateFilterTime="0001";
    private boolean isCorridor;
    private boolean isBridge;
    private boolean disablePrediction;
    private boolean disableDirection;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    String getMacAddress() {
        return macAddress;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getAlias() {
        return alias;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    public BoundedQueue<Rssi> getrSSIList() {
        return rSSIList;
    }

    public double getCoordinateX() {
        return coordinateX;
    }

    void setCoordinateX(double coordinateX) { this.coordinateX = coordinateX; }

    public double getCoordinateY() {
        return coordinateY;
    }

    void setCoordinateY(double coordinateY) {
        this.coordinateY = coordinateY;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height){
        this.height = height;
    }

    public int getEventId() {
        return eventId;
    }

    void setEventId(int eventId) { this.eventId = eventId; }

    /**
     * Clamps the RSSI distance to fit the triangle formed with refBeacon. If both distances sum to
     * less than the separation, e.g. 2 and 3 with beacons 10 apart, this becomes 10 - 3 = 7; if
     * this one exceeds the separation plus the other, e.g. 15 against 10 + 3, it becomes 13;
     * otherwise it is unchanged. When the aliases match, the plain distance is returned.
     */
    public double getTunedDistance(Beacon refBeacon){
        if (this.getAlias()==refBeacon.getAlias())
            return getDistance(this.getAverageRSSI());
        double tunedDistance=getDistance(this.getAverageRSSI());
        double realDistance=Math.hypot(refBeacon.getCoordinateX()-this.getCoordinateX(),refBeacon.getCoordinateY()-this.getCoordinateY());
        if (this.getDistance(this.getAverageRSSI())+refBeacon.getDistance(refBeacon.getAverageRSSI())<realDistance)
            tunedDistance = realDistance - refBeacon.getDistance(refBeacon.getAverageRSSI());
        else if (this.getDistance(this.getAverageRSSI()) > realDistance+refBeacon.getDistance(refBeacon.getAverageRSSI()))
            tunedDistance = realDistance + refBeacon.getDistance(refBeacon.getAverageRSSI());
            return tunedDistance;
    }

    public double getPreDefinedRSSI() {
        return preDefinedRSSI;
    }

    public void setPreDefinedRSSI(double preDefinedRSSI) {
        this.preDefinedRSSI = preDefinedRSSI;
    }

    public void setRssi(double rssi) {
        // With no current event the reading is dropped, since the queue size and every later read
        // depend on that event.
        if (EnvironmentInfo.getInstance().getCurrentEventId() < 0) {
            return;
        }
        // An empty queue, including the initial one, is replaced by one sized for the current
        // event.
        if (this.rSSIList.size()==0) {
            this.rSSIList = new BoundedQueue<>(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getSignalsForAverage());
        }
        // Dropping the oldest reading first keeps the window at the most recent readings.
        if (this.rSSIList.isFull()) {
            this.rSSIList.remove();
        }
        rSSIList.add(new Rssi(rssi,new Timestamp(System.currentTimeMillis())));
    }

    public Date getLastUpdateTime() {
        // With no readings the current time is returned, so a beacon never heard reads as just
        // updated.
        if (this.rSSIList.getLast() !=null) {
            return this.rSSIList.getLast().getUpdatedTime();
        }else
            return new Date();

    }
    /**
     * A beacon still at eventId -1 belongs to no event. In a test event it is valid when its last
     * reading is negative; otherwise it needs at least one reading newer than MyConfig's expiry
     * time.
     */
    public boolean isValid() {
        if (eventId == -1){
            return false;
        }
        if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest())
            return (getLastRSSI() < 0);
        else
            return (getCount() > 0);
    }

    public int getCount() {
        if (rSSIList == null){
            return 0;
        }
        // Test events report 1 whatever the queue holds.
        if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) {
            return 1;
        }
        int count=0;
        for (Rssi r:rSSIList) {
            Timestamp expiredTime = MyConfig.getExpiredTime();
            if((r.updatedTime.after(expiredTime) || EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()))
                count++;
        }
        return count;
    }
    public List<Rssi> toList(){
        List<Rssi> list = new ArrayList<>();
        for (Rssi r : rSSIList) {
            list.add(r);
        }
        return list;
    }
    public double getLastRSSI() {
        if (rSSIList == null) {
            return 0;
        }
        if (rSSIList.getLast()==null) {
            return 0;
        }
        else
            return rSSIList.getLast().getRssi();
    }
    /**
     * Returns 0 when no reading is newer than the expiry time. Test events return preDefinedRSSI,
     * Kalman events return the filtered value, and others a trimmed mean of the unexpired
     * readings.
     */
    public double getAverageRSSI() {
        if ( rSSIList == null || rSSIList.size() == 0 || getCount()==0) {
            return 0;
        }
        if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) //return pre defined RSSI when the event is a test event.
        {
            return preDefinedRSSI;
        }
        if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isKalmanFilter()) {
            // The filter runs again only when MyConfig's update filter time changes; each
            // unexpired reading is fed in queue order under a key of id plus the previous filter
            // time, and the last output is kept.
            if (myUpdateFilterTime.equals(MyConfig.getUpdateFilterTime())) {
                return filteredRSSI;
            } else {
                String hash = getId() + myUpdateFilterTime;
                filteredRSSI=0.0F;
                for (Rssi rssi : rSSIList) {
                    Timestamp expiredTime = MyConfig.getExpiredTime();
                    if (rssi.getUpdatedTime().after(expiredTime)) {
                        this.filteredRSSI = KalmanFilter.filter(rssi.getRssi(), hash);
                    }
                }
                myUpdateFilterTime = MyConfig.getUpdateFilterTime();
                return filteredRSSI;
            }
        }
        double sum = 0;
        List<Rssi> rssiListToSort = new ArrayList<>();
        for (Rssi rssi : rSSIList) {
            Timestamp expiredTime = MyConfig.getExpiredTime();
            if (rssi.getUpdatedTime().after(expiredTime) || EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest())
                rssiListToSort.add(rssi);
        }
        // Sorted strongest first, so the trim below drops about half the discarded readings from
        // each end; an odd remainder falls on the weak end, e.g. 9 readings keeping 8 drops only
        // the weakest.
        Collections.sort(rssiListToSort, new Comparator<Rssi>() {
            @Override
            public int compare(Rssi o1, Rssi o2) {
                return Double.compare(o2.rssi, o1.rssi);
            }
        });
        // Keeps ceil(n * (100 - ignorePercentage) / 100) readings from the middle. Example: 10
        // readings with 20 percent ignored gives 8, and the kept range is indices 1 to 8. With 3 or
        // fewer kept, all unexpired readings are averaged.
        int signalsCounter = (int) Math.ceil(rssiListToSort.size() * ((100.0f - EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getSignalsIgnorePercentage()) / 100));
        if (signalsCounter > 3)
            rssiListToSort = rssiListToSort.subList((rssiListToSort.size() - signalsCounter) / 2, (rssiListToSort.size() - signalsCounter) / 2 + signalsCounter);
        for (Rssi r : rssiListToSort)
            sum += r.rssi;
        return (sum / rssiListToSort.size());
    }

    /**
     * Converts an RSSI to a distance with the current event's fingerprint, passing this beacon's
     * height.
     */
    public double getDistance(double rssi) {
        return EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getFingerPrint().getDistance(rssi, height);
    }

    /**
     * Empties the window and resizes it to the current event's signalsForAverage.
     */
    public void clearAllRssi(){
        this.rSSIList =new BoundedQueue<>(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getSignalsForAverage());
    }

    public boolean isTest() {
        return isTest;
    }

    public void setTest(boolean test) {
        isTest = test;
    }

    public int getZeroCounter() {
        return zeroCounter;
    }

    public void setZeroCounter(int zeroCounter) {
        this.zeroCounter = zeroCounter;
    }

    public boolean isCorridor() {
        return isCorridor;
    }

    public void setCorridor(boolean corridor) {
        isCorridor = corridor;
    }

    public boolean isBridge() {
        return isBridge;
    }

    public void setBridge(boolean bridge) {
        isBridge = bridge;
    }

    public boolean isDisablePrediction() {
        return disablePrediction;
    }

    public void setDisablePrediction(boolean disablePrediction) {
        this.disablePrediction = disablePrediction;
    }

    public boolean isDisableDirection() {
        return disableDirection;
    }

    public void setDisableDirection(boolean disableDirection) {
        this.disableDirection = disableDirection;
    }

    /**
     * Comparator order: a negative result puts beacon1 first, so sorting ranks the strongest
     * average first. When neither has readings, or in a test event, and both averages are 0,
     * larger X and then larger Y go first, so such ties still sort the same way each time. A
     * beacon without unexpired readings goes after one with them.
     */
    public static int compare(final Beacon beacon1, Beacon beacon2, boolean isPredictedResult){
        if (((beacon1.getCount() == 0 && beacon2.getCount() == 0) || EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isTest()) && beacon1.getAverageRSSI() == 0 && beacon2.getAverageRSSI() == 0) {
            if (beacon2.getCoordinateX() != beacon1.getCoordinateX())
                return Double.compare(beacon2.getCoordinateX(),beacon1.getCoordinateX());
            else
                return Double.compare(beacon2.getCoordinateY(), beacon1.getCoordinateY());
        }
        if (beacon1.getCount()==0)
            return 1;
        else if (beacon2.getCount()==0)
            return -1;

        // For predicted results a bridge beacon moves ahead of a non-bridge one if its negative
        // average beats the other's by more than getBridgeRssiDiff and exceeds getFirstBridgeRssi.
        // Example: with a diff of 5 and a threshold of -80, a bridge at -60 outranks a non-bridge
        // at -70, since -60 > -65 and -60 > -80.
        if (isPredictedResult) {
            if (beacon1.isBridge() && beacon1.getAverageRSSI() < 0 && beacon1.getAverageRSSI() > beacon2.getAverageRSSI() + MyConfig.getBridgeRssiDiff() && beacon1.getAverageRSSI()>MyConfig.getFirstBridgeRssi() && !beacon2.isBridge()) {
                return -1;
            } else if (beacon2.isBridge() && beacon2.getAverageRSSI() < 0 && beacon2.getAverageRSSI() > beacon1.getAverageRSSI() + MyConfig.getBridgeRssiDiff() && beacon2.getAverageRSSI()>MyConfig.getFirstBridgeRssi() && !beacon1.isBridge()) {
                return 1;
            } else
                return Double.compare(beacon2.getAverageRSSI(), beacon1.getAverageRSSI());
        } else
            return Double.compare(beacon2.getAverageRSSI(), beacon1.getAverageRSSI());
    }

    /**
     * One reading and the time it was taken; getCount and getAverageRSSI compare that time with
     * MyConfig.getExpiredTime().
     */
    public class Rssi {
        private double rssi;
        private java.sql.Timestamp updatedTime;

        public Rssi(double rssi,Timestamp ts) {
            this.rssi = rssi;
            updatedTime=ts;
        }
        public Rssi(double rssi) {
            this.rssi = rssi;
        }

        public double getRssi() {
            return rssi;
        }

        public Timestamp getUpdatedTime() {
            return updatedTime;
        }
    }
}
