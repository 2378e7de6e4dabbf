package hk.com.tellavex.bluepinframework.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The type Finger print.
 */
public class FingerPrint {

    /**
     * Starts empty. getDistance reads the first and last entries, so it needs at least one.
     */
    private List<FingerPrintDetail> fingerPrintList = new ArrayList<>();

    /**
     * Gets finger print list.
     *
     * @return the finger print list
     */
    public List<FingerPrintDetail> getFingerPrintList() {
        return fingerPrintList;
    }

    /**
     * Sets finger print list.
     *
     * @param fingerPrintList the finger print list
     */
    public void setFingerPrintList(List<FingerPrintDetail> fingerPrintList) {
        this.fingerPrintList = fingerPrintList;
        // Sorts the given list in place by ascending distance, so the caller's list is reordered.
        // Entries added later through getFingerPrintList are not sorted.
        Collections.sort(fingerPrintList, new Comparator<FingerPrintDetail>() {
            @Override
            public int compare(FingerPrintDetail lhs, FingerPrintDetail rhs) {
                return Double.compare(lhs.distance, rhs.distance);
            }
        });

    }

    /**
     * Get distance double.
     *
     * @param rssi   the rssi
     * @param height the height
     * @return the double
     */
    public double getDistance(double rssi, double height) {
        double slantDistance = 0;
        // Assumes RSSI falls as distance grows once the list is sorted. At or above the nearest
        // entry's RSSI, the result is 0 and the height step is skipped.
        if (rssi >= fingerPrintList.get(0).getRssi()) return 0;

        if (rssi <= fingerPrintList.get(fingerPrintList.size() - 1).getRssi()) {
            slantDistance = fingerPrintList.get(fingerPrintList.size() - 1).getDistance();
        } else {
            for (int i = fingerPrintList.size(); i > 0; i--) {
                // Finds the pair whose RSSI range holds rssi and interpolates linearly. Example:
                // entries (-60, 1) and (-70, 3) with rssi -65 give 3 - 0.5 * 2 = 2. When i equals
                // size, the first test is false in this branch, so get(i) is never reached.
                if ((rssi < fingerPrintList.get(i - 1).getRssi()) && (rssi >= fingerPrintList.get(i).getRssi())) {
                    slantDistance = fingerPrintList.get(i).getDistance() -
                            ((((rssi - fingerPrintList.get(i).getRssi()) /
                                    (fingerPrintList.get(i - 1).getRssi() - fingerPrintList.get(i).getRssi())) *
                                    (fingerPrintList.get(i).getDistance() - fingerPrintList.get(i - 1).getDistance())));
                    break;
                }
            }
        }
        return calDistanceByHeight(slantDistance, height);
    }

    /**
     * Turns a slant distance into a horizontal one: distance 5 with height 3 gives 4. A distance
     * at or below the height gives 0.
     */
    private double calDistanceByHeight(double distance, double height) {
        if (distance - height < 0) return 0;
        return Math.sqrt(Math.pow(distance, 2) - Math.pow(height, 2));
    }

    /**
     * The type Finger print detail.
     */
    public class FingerPrintDetail {
        private double rssi, distance;

        /**
         * Instantiates a new Finger print detail.
         *
         * @param rssi     the rssi
         * @param distance the distance
         */
        public FingerPrintDetail(double rssi, double distance) {
            this.rssi = rssi;
            this.distance = distance;
        }


        /**
         * Gets rssi.
         *
         * @return the rssi
         */
        public double getRssi() {
            return rssi;
        }


        /**
         * Gets distance.
         *
         * @return the distance
         */
        public double getDistance() {
            return distance;
        }
    }


}
