package hk.com.tellavex.bluepinframework.location;

import hk.com.tellavex.bluepinframework.utility.Point;
import hk.com.tellavex.bluepinframework.utility.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * The type Event.
 */
public class Event {


    /**
     * Holds an event's settings and map geometry. Int settings stay 0 until set. beacons and the
     * map bounds stay null until their setters run.
     */
    private int eventId;
    private ConcurrentMap<String, Beacon> beacons;
    private FingerPrint fingerPrint;
    /**
     * These are boxed, so a bound that was never set is null rather than 0. Unboxing one of them
     * throws NullPointerException.
     */
    private Float mapX1, mapY1, mapX2, mapY2, mapW, mapH;

    private String mapImage;

    /**
     * Area limits used by contains and checkGoDirectly. An empty list means no limit. Both methods
     * ignore entries with fewer than three sides.
     */
    private List<Polygon> polygons;

    private int beaconsForCalDistance;

    private int sortBeaconsRule;

    private int signalsForAverage;
    private int signalsIgnorePercentage;
    private int signalsForActive;
    private int refreshRate;

    private boolean kalmanFilter = false;
    private boolean test = false;
    /**
     * Separate from MyConfig.oldApi, and nothing here keeps the two in step.
     */
    private boolean oldAPI = false;
    private boolean isReversedMap = false;
    private float degreeToNorth = 0;


    /**
     * Instantiates a new Event.
     */
    public Event() {
        // Both are created here so their getters return non-null objects from the start. beacons
        // is not created, and it stays null until setBeacons runs.
        fingerPrint = new FingerPrint();
        polygons = new ArrayList<>();
    }


    /**
     * Gets beacons for cal distance.
     *
     * @return the beacons for cal distance
     */
    public int getBeaconsForCalDistance() {
        return beaconsForCalDistance;
    }

    /**
     * Sets beacons for cal distance.
     *
     * @param beaconsForCalDistance the beacons for cal distance
     */
    public void setBeaconsForCalDistance(int beaconsForCalDistance) {
        this.beaconsForCalDistance = beaconsForCalDistance;
    }

    /**
     * Gets sort beacons rule.
     *
     * @return the sort beacons rule
     */
    public int getSortBeaconsRule() {
        return sortBeaconsRule;
    }

    /**
     * Sets sort beacons rule.
     *
     * @param sortBeaconsRule the sort beacons rule
     */
    public void setSortBeaconsRule(int sortBeaconsRule) {
        this.sortBeaconsRule = sortBeaconsRule;
    }

    /**
     * Gets signals for average.
     *
     * @return the signals for average
     */
    public int getSignalsForAverage() {
        return signalsForAverage;
    }

    /**
     * Sets signals for average.
     *
     * @param signalsForAverage the signals for average
     */
    public void setSignalsForAverage(int signalsForAverage) {
        this.signalsForAverage = signalsForAverage;
    }

    /**
     * Gets signals ignore percentage.
     *
     * @return the signals ignore percentage
     */
    public int getSignalsIgnorePercentage() {
        return signalsIgnorePercentage;
    }

    /**
     * Sets signals ignore percentage.
     *
     * @param signalsIgnorePercentage the signals ignore percentage
     */
    public void setSignalsIgnorePercentage(int signalsIgnorePercentage) {
        this.signalsIgnorePercentage = signalsIgnorePercentage;
    }

    /**
     * Gets signals for active.
     *
     * @return the signals for active
     */
    public int getSignalsForActive() {
        return signalsForActive;
    }

    /**
     * Sets signals for active.
     *
     * @param signalsForActive the signals for active
     */
    public void setSignalsForActive(int signalsForActive) {
        this.signalsForActive = signalsForActive;
    }

    /**
     * Is test boolean.
     *
     * @return the boolean
     */
    public boolean isTest() {
        return test;
    }

    /**
     * Sets test.
     *
     * @param test the test
     */
    public void setTest(boolean test) {
        this.test = test;
    }


    /**
     * Gets refresh rate.
     *
     * @return the refresh rate
     */
    public int getRefreshRate() {
        return refreshRate;
    }

    /**
     * Sets refresh rate.
     *
     * @param refreshRate the refresh rate
     */
    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    /**
     * Is kalman filter boolean.
     *
     * @return the boolean
     */
    public boolean isKalmanFilter() {
        return kalmanFilter;
    }

    /**
     * Sets kalman filter.
     *
     * @param kalmanFilter the kalman filter
     */
    public void setKalmanFilter(boolean kalmanFilter) {
        this.kalmanFilter = kalmanFilter;
    }

    /**
     * Is old api boolean.
     *
     * @return the boolean
     */
    public boolean isOldAPI() {
        return oldAPI;
    }

    /**
     * Sets old api.
     *
     * @param oldAPI the old api
     */
    public void setOldAPI(boolean oldAPI) {
        this.oldAPI = oldAPI;
    }


    /**
     * Contains boolean.
     *
     * @param pt the pt
     * @return the boolean
     */
    public boolean contains(Point pt) {
        // With no polygons, every point counts as inside.
        if (polygons.size() == 0) return true;

        // A point passes only if it lies inside every inbound polygon and outside every other
        // polygon. Example: an inbound room with a non-inbound pillar in it rejects points in the
        // pillar and points outside the room.
        for (Polygon poly : polygons) {
            // A shape with fewer than three sides encloses no area, so it is skipped rather than
            // rejecting points.
            if (poly.getSides().size() >= 3) { //Must be a valid polygon
                if (poly.isInbound()) {
                    if (!poly.contains(pt)) {
                        return false;
                    }
                } else {
                    if (poly.contains(pt)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Check go directly boolean.
     *
     * @param ptFrom the pt from
     * @param ptTo   the pt to
     * @return the boolean
     */
    public boolean checkGoDirectly(Point ptFrom, Point ptTo) {
        // With no polygons, every straight path is allowed.
        if (polygons.size() == 0) return true;

        for (Polygon poly : polygons) {
            if (poly.getSides().size() >= 3) { //Must be a valid polygon
                // Any intersection blocks the path, whether the polygon is inbound or not.
                if (poly.hasIntersection(ptFrom, ptTo)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Is reversed map boolean.
     *
     * @return the boolean
     */
    public boolean isReversedMap() {
        return isReversedMap;
    }

    /**
     * Sets reversed map.
     *
     * @param reversedMap the reversed map
     */
    public void setReversedMap(boolean reversedMap) {
        isReversedMap = reversedMap;
    }

    /**
     * Gets degree to north.
     *
     * @return the degree to north
     */
    public float getDegreeToNorth() {
        return degreeToNorth;
    }

    /**
     * Sets degree to north.
     *
     * @param degreeToNorth the degree to north
     */
    public void setDegreeToNorth(float degreeToNorth) {
        this.degreeToNorth = degreeToNorth;
    }

    /**
     * Gets event id.
     *
     * @return the event id
     */
    public int getEventId() {
        return eventId;
    }

    /**
     * Sets event id.
     *
     * @param eventId the event id
     */
    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    /**
     * Gets beacons.
     *
     * @return the beacons
     */
    public ConcurrentMap<String, Beacon> getBeacons() {
        // Returns the held map itself, so callers share it and see later changes.
        return beacons;
    }

    /**
     * Sets beacons.
     *
     * @param beacons the beacons
     */
    public void setBeacons(ConcurrentMap<String, Beacon> beacons) {
        this.beacons = beacons;
    }

    /**
     * Gets finger print.
     *
     * @return the finger print
     */
    public FingerPrint getFingerPrint() {
        return fingerPrint;
    }

    /**
     * Sets finger print.
     *
     * @param fingerPrint the finger print
     */
    public void setFingerPrint(FingerPrint fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    /**
     * Gets map image.
     *
     * @return the map image
     */
    public String getMapImage() {
        return mapImage;
    }

    /**
     * Sets map image.
     *
     * @param mapImage the map image
     */
    public void setMapImage(String mapImage) {
        this.mapImage = mapImage;
    }

    /**
     * Gets map x 1.
     *
     * @return the map x 1
     */
    public Float getMapX1() {
        return mapX1;
    }

    /**
     * Sets map x 1.
     *
     * @param mapX1 the map x 1
     */
    public void setMapX1(Float mapX1) {
        this.mapX1 = mapX1;
    }

    /**
     * Gets map x 2.
     *
     * @return the map x 2
     */
    public Float getMapX2() {
        return mapX2;
    }

    /**
     * Sets map x 2.
     *
     * @param mapX2 the map x 2
     */
    public void setMapX2(Float mapX2) {
        this.mapX2 = mapX2;
    }

    /**
     * Gets map y 1.
     *
     * @return the map y 1
     */
    public Float getMapY1() {
        return mapY1;
    }

    /**
     * Sets map y 1.
     *
     * @param mapY1 the map y 1
     */
    public void setMapY1(Float mapY1) {
        this.mapY1 = mapY1;
    }

    /**
     * Gets map y 2.
     *
     * @return the map y 2
     */
    public Float getMapY2() {
        return mapY2;
    }

    /**
     * Sets map y 2.
     *
     * @param mapY2 the map y 2
     */
    public void setMapY2(Float mapY2) {
        this.mapY2 = mapY2;
    }

    /**
     * Gets map w.
     *
     * @return the map w
     */
    public Float getMapW() {
        return mapW;
    }

    /**
     * Sets map w.
     *
     * @param mapW the map w
     */
    public void setMapW(Float mapW) {
        this.mapW = mapW;
    }

    /**
     * Gets map h.
     *
     * @return the map h
     */
    public Float getMapH() {
        return mapH;
    }

    /**
     * Sets map h.
     *
     * @param mapH the map h
     */
    public void setMapH(Float mapH) {
        this.mapH = mapH;
    }

    /**
     * Gets polygons.
     *
     * @return the polygons
     */
    public List<Polygon> getPolygons() {
        // Returns the held list itself. Adding to it changes what contains and checkGoDirectly
        // test against.
        return polygons;
    }

    /**
     * Sets polygons.
     *
     * @param polygons the polygons
     */
    public void setPolygons(List<Polygon> polygons) {
        // Must not be null, because contains and checkGoDirectly call size() on it.
        this.polygons = polygons;
    }

}
