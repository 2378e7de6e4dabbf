/*
 * Computes one indoor position fix from beacon signal readings and returns it as a BluepinResult.
 * The public entry calls a private routine that reads beacons and events from EnvironmentInfo,
 * reads and writes the current, calculated and predicted positions and the adjust and backward
 * counters held in PositionInfo, and writes timing and beacon counters in MyConfig. The steps run
 * in a fixed order: rank all beacons, decide whether to reuse or predict a position, possibly
 * switch the current event, locate the device inside that event by corridor interpolation or by
 * multilateration over growing beacon sets, and then reconcile the fix with the prediction. Two
 * static fields carry event-switch debounce state from one call to the next, so results depend on
 * earlier calls.
 */
package hk.com.tellavex.bluepinframework.core;

import android.annotation.SuppressLint;
import android.util.Log;

import hk.com.tellavex.bluepinframework.location.Beacon;
import hk.com.tellavex.bluepinframework.location.CPCalculator;
import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.MyConfig;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import hk.com.tellavex.bluepinframework.utility.KalmanFilter;
import hk.com.tellavex.bluepinframework.utility.Point;
import hk.com.tellavex.bluepinframework.utility.PointD;
import hk.com.tellavex.bluepinframework.utility.Polygon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * All members are static, so the debounce fields below are shared by every caller in the process
 * and persist between calls.
 */
public class GetBluepinResult {
    /**
     * Debounce count for switching to a non-bridge event. The first call that sees a new event
     * sets changeEventId and leaves this at 0. The second call that sees the same event raises it
     * to 1. The third call switches. Calls whose top beacon belongs to the current event leave it
     * unchanged.
     */
    private static int changeEventCounter = 0;
    /**
     * Event id being debounced, starting at -1. A different candidate event replaces it and
     * restarts the count. It is not cleared after a switch.
     */
    private static int changeEventId = -1;

    /**
     * Recomputed near the start of each calculation before it is read, so its value is never
     * carried into the next call's decisions.
     */
    private static boolean disablePrediction = false;

    /**
     * Runs one full calculation and passes the flag straight through.
     */
    public static BluepinResult getBluepinResult(boolean logToDB) {
        return calculateBluepinResult(logToDB);
    }


    @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
    @SuppressWarnings("unchecked")
    private static BluepinResult calculateBluepinResult(boolean logToDB) {

        KalmanFilter.clearAll();

        // Stores the current minutes and seconds as a four-digit "mmss" string, for example 12:07
        // becomes "1207". The end of the calculation parses it back to decide whether to reset the
        // beacon counters.
        MyConfig.setUpdateFilterTime(new SimpleDateFormat("mmss").format(new Date()));
        MyConfig.setExpiredTime();

        boolean isCal = false;
        boolean isPredict = false;

        // Copies the beacons of every event into a local list so that sorting does not reorder the
        // shared map. The copies are shallow, so RSSI changes made below affect the shared Beacon
        // objects.
        final List<Beacon> allBeaconList = (List<Beacon>) new ArrayList<Beacon>(EnvironmentInfo.getInstance().getAllBeacons().values()).clone();

        PointD predictPoint = null;
        // Captured before this call changes any position. The movement checks use it as the origin
        // for direction tests. isPredict only becomes true when this value is non-null.
        final PointD previousPosition = PositionInfo.getInstance().getCurrentPosition();

        boolean treatAsCorridor = false;
        boolean isStandStillResult = false;

        try {
            // If sorting throws, the message is printed and the list keeps whatever order it has.
            // Index 0 is treated as the top-ranked beacon from here on.
            Collections.sort(allBeaconList, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon b1, Beacon b2) {
                    return Beacon.compare(b1, b2, true);
                }
            });
        } catch (Exception ex) {
            System.out.print(ex.getMessage());
        }

        if (allBeaconList.size() > 0) {
            // The interference flag is sticky because it is ORed with its stored value. Prediction
            // is disabled when the top beacon asks for it or when the direction rule exceeds the
            // configured limit. An empty beacon list leaves prediction enabled.
            PositionInfo.getInstance().setInterfered(allBeaconList.get(0).isDisableDirection() || PositionInfo.getInstance().isInterfered());
            disablePrediction = allBeaconList.get(0).isDisablePrediction() || PositionInfo.getInstance().getDirectionRule() > MyConfig.getDirectionRule();
        } else {
            disablePrediction = false;
        }
        // While standing still, the last position is reused as the prediction. isStandStillResult
        // later clears the reported prediction flag, so a reused position is not reported as
        // predicted.
        if (PositionInfo.getInstance().isStandStill()) {
            if (PositionInfo.getInstance().getCurrentPosition() != null) {
                predictPoint = PositionInfo.getInstance().getCurrentPosition();
                isStandStillResult = true;
                isPredict = true;
            }
        } else if (!disablePrediction) {


            // Recording movement here lets a later standstill pass detect the change from moving
            // to standing, which the movement check below acts on.
            PositionInfo.getInstance().setMovingBefore(true);
            if (PositionInfo.getInstance().getCurrentPosition() != null) {
                PointD p = PositionInfo.getInstance().calculatePredictedPoint();
                // A predicted point is kept only if it lies inside the current event's area.
                if (Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).contains(new Point(p.getX(), p.getY()))) {
                    predictPoint = p;
                    isPredict = true;
                }
            }
        }

        // In test events, live RSSI is replaced by each beacon's predefined value before any
        // decision uses it. With no event chosen yet (-1) there is no event to ask.
        if (EnvironmentInfo.getInstance().getCurrentEventId() != -1 && Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).isTest()) {
            for (Beacon beacon : allBeaconList) {
                beacon.clearAllRssi();
                beacon.setRssi(beacon.getPreDefinedRSSI());
            }
        }


        // Event switching needs at least two ranked beacons. When the two top beacons are both
        // bridges above their RSSI thresholds and the second is valid, the switch to the top
        // beacon's event happens at once, without debounce.
        if (allBeaconList.size() > 1) {
            if (allBeaconList.get(0).isBridge() && allBeaconList.get(1).isBridge()
                    && allBeaconList.get(0).getAverageRSSI() > MyConfig.getFirstBridgeRssi()
                    && allBeaconList.get(1).getAverageRSSI() > MyConfig.getSecondBridgeRssi()
                    && allBeaconList.get(1).isValid()) {
                if (EnvironmentInfo.getInstance().getCurrentEventId() != allBeaconList.get(0).getEventId()) {

                    EnvironmentInfo.getInstance().setCurrentEventId(allBeaconList.get(0).getEventId());
                    // Old coordinates belong to the previous event, so the current and calculated
                    // positions are cleared and the prediction is dropped.
                    PositionInfo.getInstance().setCurrentPosition(null);
                    PositionInfo.getInstance().resetCalculatedPosition();
                    changeEventCounter = 0;
                    isPredict = false;
                    System.out.print("change to bridge: " + EnvironmentInfo.getInstance().getCurrentEventId());
                }
            } else {

                // A switch is considered only for a non-bridge top beacon with a nonzero average
                // RSSI that belongs to an event other than the current one.
                if (allBeaconList.get(0).getAverageRSSI() != 0
                        && EnvironmentInfo.getInstance().getCurrentEventId() != allBeaconList.get(0).getEventId()
                        && !allBeaconList.get(0).isBridge()) {
                    if (changeEventCounter == 1
                            && changeEventId == allBeaconList.get(0).getEventId()) {

                        EnvironmentInfo.getInstance().setCurrentEventId(allBeaconList.get(0).getEventId());
                        PositionInfo.getInstance().setCurrentPosition(null);
                        PositionInfo.getInstance().resetCalculatedPosition();
                        changeEventCounter = 0;
                        isPredict = false;
                        System.out.print("change to floor");
                    } else if (changeEventId == allBeaconList.get(0).getEventId()) {
                        changeEventCounter++;
                    } else {
                        changeEventId = allBeaconList.get(0).getEventId();
                        changeEventCounter = 0;
                    }
                }
            }

        }

        // No event has been chosen yet, so the calculation stops with code -2. The debounce fields
        // may already have been updated by this call.
        if (EnvironmentInfo.getInstance().getCurrentEventId() == -1) {

            return new BluepinResult(-2);
        }


        // From here on, only the current event's beacons are used. They are ranked with the
        // comparator flag set to false.
        final List<Beacon> beaconList = (List<Beacon>) new ArrayList<Beacon>(Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                .get(EnvironmentInfo.getInstance().getCurrentEventId())).getBeacons().values()).clone();

        // Applies the test-event RSSI overwrite to this list as well, so every beacon used for
        // positioning reads its predefined value.
        if (Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).isTest()) {
            for (Beacon beacon : beaconList) {
                beacon.clearAllRssi();
                beacon.setRssi(beacon.getPreDefinedRSSI());
            }
        }

        try {
            Collections.sort(beaconList, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon b1, Beacon b2) {
                    return Beacon.compare(b1, b2, false);
                }
            });

        } catch (Exception ex) {
            System.out.print("Sort: " + ex.getMessage());
        }


        CPCalculator cpc = new CPCalculator();
        // Stays null until the corridor branch, the multilateration loop or the corridor fallback
        // sets it.
        PointD calPoint = null;

        boolean outOfBound = false;
        StringBuilder beaconStr = new StringBuilder();
        boolean move2Stand = false;
        boolean shift = false;

        boolean isCorridorOrBridge = false;


        // Corridor or bridge case: the fix comes from the top one or two beacons rather than from
        // multilateration. isCorridorOrBridge later makes the multilateration loop only build the
        // debug string.
        if ((beaconList.get(0).isCorridor() || beaconList.get(0).isBridge()) && beaconList.get(0).isValid()) {
            isCorridorOrBridge = true;
            int ratioIndex = 5;

            if (beaconList.size() > 1 && (beaconList.get(1).isCorridor() || beaconList.get(1).isBridge())
                    && beaconList.get(1).isValid()
                    && beaconList.get(0).getAverageRSSI() < -80) {
                // Interpolates toward the second beacon by the RSSI gap. With the top beacon at
                // -85 and the second at -88, the gap is 3 and the ratio is (5-3)/10 = 0.2, so the
                // point moves 20% of the way toward the second beacon. Equal RSSI gives the
                // midpoint. A gap of 5 or more clamps the ratio to 0, which puts the point on the
                // top beacon.
                double ratio = (ratioIndex - (beaconList.get(0).getAverageRSSI() - beaconList.get(1).getAverageRSSI())) / (ratioIndex * 2.0);
                if (ratio < 0) {
                    ratio = 0.0;
                }

                double x = (beaconList.get(0).getCoordinateX() - beaconList.get(1).getCoordinateX()) * ratio;
                double y = (beaconList.get(0).getCoordinateY() - beaconList.get(1).getCoordinateY()) * ratio;

                double pointX = beaconList.get(0).getCoordinateX() - x;
                double pointY = beaconList.get(0).getCoordinateY() - y;

                calPoint = new PointD(pointX, pointY);
            } else {
                // With the top beacon at -80 or stronger, or no suitable second beacon, the point
                // is placed on the top beacon itself.
                calPoint = new PointD(beaconList.get(0).getCoordinateX(), beaconList.get(0).getCoordinateY());
            }
            if (!Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                    .get(EnvironmentInfo.getInstance().getCurrentEventId())).contains(new Point(calPoint.getX(), calPoint.getY()))) {
                // The point is kept but flagged, which skips the movement checks and blocks it
                // from becoming the current position.
                outOfBound = true;
            }
        }

        // Round i uses i+3 beacons. For example, a getBeaconsForCalDistance value of 5 gives
        // rounds with 3, 4 and 5 beacons. A value below 3 means the loop never runs. The loop ends
        // early once a fix is accepted or the corridor fallback is chosen.
        for (int i = 0; i <= Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                .get(EnvironmentInfo.getInstance().getCurrentEventId())).getBeaconsForCalDistance() - 3; i++) {
            if (treatAsCorridor || isCal) {
                break;
            }

            // make beaconStr for normal beacon
            if (beaconList.get(0).isValid() || Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                    .get(EnvironmentInfo.getInstance().getCurrentEventId())).isTest()) {
                outOfBound = false;
                // The debug string is rebuilt each round, so it reflects the last round that ran.
                beaconStr = new StringBuilder();
                List<Beacon> selectedBeacons = new ArrayList<Beacon>();
                int counter = 0;
                // Scans at most the first 10 ranked beacons. Valid non-bridge beacons are selected
                // until i+3 are chosen and are tagged "C" with a distance tuned against the top
                // beacon. The rest are tagged "U", and invalid or bridge beacons show a distance
                // of 0.
                for (Beacon beacon : beaconList) {
                    if (counter >= 10) {
                        break;
                    }
                    counter += 1;
                    if (beacon.isValid() && !beacon.isBridge()) {
                        if (selectedBeacons.size() < i + 3) {
                            selectedBeacons.add(beacon);
                            beaconStr.append(String.format("%.2f_%.2f_%.2f_%.2f_%s_%s_%s,",
                                    beacon.getCoordinateX(),
                                    beacon.getCoordinateY(),
                                    beacon.getTunedDistance(beaconList.get(0)),
                                    beacon.getAverageRSSI(),
                                    "C",
                                    beacon.getAlias(),
                                    beacon.getCount()));
                        } else {
                            beaconStr.append(String.format("%.2f_%.2f_%.2f_%.2f_%s_%s_%s,",
                                    beacon.getCoordinateX(),
                                    beacon.getCoordinateY(),
                                    beacon.getDistance(beacon.getAverageRSSI()),
                                    beacon.getAverageRSSI(),
                                    "U",
                                    beacon.getAlias(),
                                    beacon.getCount()));
                        }
                    } else {
                        beaconStr.append(String.format("%.2f_%.2f_%.2f_%.2f_%s_%s_%s,",
                                beacon.getCoordinateX(),
                                beacon.getCoordinateY(),
                                0.0,
                                beacon.getAverageRSSI(),
                                "U",
                                beacon.getAlias(),
                                beacon.getCount()));
                    }
                    // In the corridor or bridge case the fix already exists, so the loop only
                    // collects debug text. isCal stays false, so every round runs.
                    if (isCorridorOrBridge) {
                        continue;
                    }
                    outOfBound = false;
                    if (selectedBeacons.size() < i + 3) {
                        continue;
                    }

                    // Once i+3 beacons are selected, a fix is computed from them.
                    calPoint  = cpc.calculate_coordinates(selectedBeacons);

                    // A fix with a zero X or Y coordinate is treated as no result, and the scan
                    // moves on.
                    if (!(calPoint.getX() != 0 && calPoint.getY() != 0)) {
                        continue;
                    }

                    // Measures how far the fix lies from the top beacon. It is compared with the
                    // range estimated from that beacon's own RSSI.
                    double distance = Math.sqrt(
                            Math.pow(
                                    beaconList.get(0).getCoordinateX() - calPoint.getX(),
                                    2
                            ) + Math.pow(
                                    beaconList.get(0).getCoordinateY() - calPoint.getY(),
                                    2
                            )
                    );

                    double maxDistance = beaconList.get(0).getDistance(beaconList.get(0).getAverageRSSI());

                    // A fix within that range is accepted only if it lies inside the event area.
                    // isCal then stops further rounds after this scan ends.
                    if (distance <= maxDistance) {
                        if (Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                                .get(EnvironmentInfo.getInstance().getCurrentEventId())).contains(new Point(calPoint.getX(), calPoint.getY()))) {
                            isCal = true;
                            continue;
                        }
                        if (i == Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                                .get(EnvironmentInfo.getInstance().getCurrentEventId())).getBeaconsForCalDistance()) {
                            outOfBound = true;
                        }
                    } else {
                        // A fix farther than the top beacon's estimated range is implausible. The
                        // corridor fallback is used instead, and the loop ends.
                        treatAsCorridor = true;
                    }
                }
            }
        }
        // The fallback uses the same RSSI-gap interpolation as the corridor branch, but it does
        // not require the beacons to be corridors. The result counts as a fix only if it lies
        // inside the event area.
        if (treatAsCorridor) {
            int ratioIndex = 5;

            if (beaconList.get(1).isValid() && beaconList.get(0).getAverageRSSI() < -80) {
                double ratio = (ratioIndex - (beaconList.get(0).getAverageRSSI() - beaconList.get(1).getAverageRSSI())) / (ratioIndex * 2.0);
                if (ratio < 0) {
                    ratio = 0.0;
                }

                double x = (beaconList.get(0).getCoordinateX() - beaconList.get(1).getCoordinateX()) * ratio;
                double y = (beaconList.get(0).getCoordinateY() - beaconList.get(1).getCoordinateY()) * ratio;

                double pointX = beaconList.get(0).getCoordinateX() - x;
                double pointY = beaconList.get(0).getCoordinateY() - y;

                calPoint = new PointD(pointX, pointY);
            } else {
                calPoint = new PointD(beaconList.get(0).getCoordinateX(), beaconList.get(0).getCoordinateY());
            }
            if (!Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                    .get(EnvironmentInfo.getInstance().getCurrentEventId())).contains(new Point(calPoint.getX(), calPoint.getY()))) {
                outOfBound = true;
            } else {
                isCal = true;
                Log.d("BluepinFramework", "treat as corridor");
            }
        }
        // check movement
        if ((isCal || isCorridorOrBridge) && !outOfBound) {

            // On the change from moving to standing, the prediction is dropped and the change is
            // recorded in move2Stand for the debug URL.
            if (PositionInfo.getInstance().isStandStill() && PositionInfo.getInstance().isMovingBefore()) {
                isPredict = false;
                PositionInfo.getInstance().setMovingBefore(false);
                move2Stand = true;
            }
            if (isPredict) {
                // Shift case: the top beacon is estimated closer than 0.5, and the prediction and
                // the fix lie strictly on the same side of the previous position on both axes. For
                // example, with previous (10,10), predicted (11,12) and fix (12,11), both axes
                // increase, so the fix replaces the prediction.
                if (beaconList.get(0).getDistance(beaconList.get(0).getAverageRSSI()) < 0.5
                        && (predictPoint.getX() - previousPosition.getX() < 0 && calPoint.getX() - previousPosition.getX() < 0
                        || predictPoint.getX() - previousPosition.getX() > 0 && calPoint.getX() - previousPosition.getX() > 0)
                        && (predictPoint.getY() - previousPosition.getY() < 0 && calPoint.getY() - previousPosition.getY() < 0
                        || predictPoint.getY() - previousPosition.getY() > 0 && calPoint.getY() - previousPosition.getY() > 0)) {
                    shift = true;
                    isPredict = false;
                } else if ((!(Math.sqrt(Math.pow(predictPoint.getX() - calPoint.getX(), 2)) < 1.5)
                        || !(Math.sqrt(Math.pow(predictPoint.getY() - calPoint.getY(), 2)) < 1.5))
                        && PositionInfo.getInstance().getCalculatedPosition() != null) {
                    // The adjust counter grows while successive raw fixes stay within 1.5 of each
                    // other on both axes. A jump resets both counters.
                    if (Math.sqrt(Math.pow(PositionInfo.getInstance().getCalculatedPosition().getX() - calPoint.getX(), 2)) < 1.5
                            && Math.sqrt(Math.pow(PositionInfo.getInstance().getCalculatedPosition().getY() - calPoint.getY(), 2)) < 1.5) {
                        PositionInfo.getInstance().addAdjustCounter();
                    } else {
                        PositionInfo.getInstance().resetAdjustCounter();
                        PositionInfo.getInstance().resetBackwardCounter();
                    }

                    // The backward counter grows while the fix and the prediction move into the
                    // same quadrant from the previous position, and resets otherwise.
                    if ((predictPoint.getX() - previousPosition.getX() < 0 && calPoint.getX() - previousPosition.getX() < 0
                            || predictPoint.getX() - previousPosition.getX() > 0 && calPoint.getX() - previousPosition.getX() > 0)
                            && (predictPoint.getY() - previousPosition.getY() < 0 && calPoint.getY() - previousPosition.getY() < 0
                            || predictPoint.getY() - previousPosition.getY() > 0 && calPoint.getY() - previousPosition.getY() > 0)) {
                        PositionInfo.getInstance().addBackwardCounter();

                    } else {
                        PositionInfo.getInstance().resetBackwardCounter();
                    }

                    // The prediction is abandoned while standing still after more than 2 agreeing
                    // fixes in a corridor or bridge, or more than 1 elsewhere. It is also
                    // abandoned after more than 1 backward count. Both counters restart in either
                    // case.
                    if ((isCorridorOrBridge && PositionInfo.getInstance().getAdjustCounter() > 2 || !isCorridorOrBridge && PositionInfo.getInstance().getAdjustCounter() > 1)
                            && PositionInfo.getInstance().isStandStill()) {
                        isPredict = false;
                        PositionInfo.getInstance().resetAdjustCounter();
                        PositionInfo.getInstance().resetBackwardCounter();
                    } else if (PositionInfo.getInstance().getBackwardCounter() > 1) {
                        isPredict = false;
                        PositionInfo.getInstance().resetAdjustCounter();
                        PositionInfo.getInstance().resetBackwardCounter();
                    }
                }
            }
        }
        // With no fix, no prediction and no corridor point, all position state is cleared. Up to
        // 10 beacons are appended to the debug string after whatever the loop built, with invalid
        // beacons showing 0 distance and 0 RSSI.
        if (!isCal && !isPredict && !isCorridorOrBridge) {

            PositionInfo.getInstance().setCurrentPosition(null);
            PositionInfo.getInstance().setCalculatedPosition(null);
            PositionInfo.getInstance().setPrediction(false);
            PositionInfo.getInstance().setOutOfBound(false);

            int counter = 0;
            for (Beacon beacon : beaconList) {
                if (counter >= 10) {
                    break;
                }
                counter += 1;
                if (beacon.isValid()) {
                    beaconStr.append(String.format("%.2f_%.2f_%.2f_%.2f_%s_%s_%s,",
                            beacon.getCoordinateX(),
                            beacon.getCoordinateY(),
                            beacon.getDistance(beacon.getAverageRSSI()),
                            beacon.getAverageRSSI(),
                            "U",
                            beacon.getAlias(),
                            beacon.getCount()));
                } else {
                    beaconStr.append(String.format("%.2f_%.2f_%.2f_%.2f_%s_%s_%s,",
                            beacon.getCoordinateX(),
                            beacon.getCoordinateY(),
                            0.0,
                            0.0,
                            "U",
                            beacon.getAlias(),
                            beacon.getCount()));
                }
            }

        } else {
            if (isPredict) {
                // A reused standstill position becomes the current position but is reported as not
                // predicted.
                if (isStandStillResult) {
                    isPredict = false;
                }
                PositionInfo.getInstance().setCurrentPosition(predictPoint);
            } else {
                // A fix outside the event area leaves the previous current position in place. An
                // accepted fix restarts the reconciliation counters.
                if (Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                        .get(EnvironmentInfo.getInstance().getCurrentEventId())).contains(new Point(calPoint.getX(), calPoint.getY()))) {
                    PositionInfo.getInstance().setCurrentPosition(calPoint);
                    PositionInfo.getInstance().resetCalculatedPosition();
                    PositionInfo.getInstance().resetAdjustCounter();
                    PositionInfo.getInstance().resetBackwardCounter();
                }
            }
            // Stores the raw fix even when the prediction wins, so the next call can compare fixes
            // against each other for the adjust counter.
            if (isCal || isCorridorOrBridge) {
                PositionInfo.getInstance().setCalculatedPosition(calPoint);
            }

            PositionInfo.getInstance().setPrediction(isPredict);
            PositionInfo.getInstance().setOutOfBound(outOfBound);
        }

        StringBuilder polygonStr = new StringBuilder();

        if (Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                .get(EnvironmentInfo.getInstance().getCurrentEventId())).getPolygons() != null) {
            for (Polygon polygon : Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId())).getPolygons()) {
                for (Point point : polygon.getPoints()) {
                    // Each polygon vertex is encoded as "x_y_I" for an inbound polygon or "x_y_O"
                    // for an outbound one, with entries separated by commas.
                    polygonStr.append(String.format("%.2f_%.2f_%s,", point.x, point.y, polygon.isInbound() ? "I" : "O"));
                }
            }
        }
        // Builds a debug URL that carries this call's state, map geometry, beacon string and
        // polygon string. Position fields are left blank when no position is set.
        String url = String.format(
                "https://%s/projectb/hitmap/%s"
                        + "?reverse=%s"
                        + "&ratio=20"
                        + "&step=%s"
                        + "&standstill=%s"
                        + "&predict=%s"
                        + "&adjust_counter=%s"
                        + "&backward_counter=%s"
                        + "&dir=%s"
                        + "&out=%s"
                        + "&ms=%s"
                        + "&shift=%s"
                        + "&px=%s"
                        + "&py=%s"
                        + "&ppx=%s"
                        + "&ppy=%s"
                        + "&image=%s"
                        + "&x1=%s"
                        + "&x2=%s"
                        + "&y1=%s"
                        + "&y2=%s"
                        + "&image_w=%s"
                        + "&image_h=%s"
                        + "&beacons=%s"
                        + "&polygons=%s"
                , Bluepin.getDomain(), "hitmap.php", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                        .get(EnvironmentInfo.getInstance().getCurrentEventId())).isReversedMap() ? 1 : 0,
                String.format("%d", PositionInfo.getInstance().getTotalStepCounter()),
                PositionInfo.getInstance().isStandStill() ? 1 : 0,
                PositionInfo.getInstance().isPrediction() ? 1 : 0,
                PositionInfo.getInstance().getAdjustCounter(),
                PositionInfo.getInstance().getBackwardCounter(),
                String.format("%.2f", PositionInfo.getInstance().getDirectionForMap()),
                PositionInfo.getInstance().isOutOfBound() ? 1 : 0,
                move2Stand ? 1 : 0,
                shift ? 1 : 0,
                PositionInfo.getInstance().getCurrentPosition() == null ? "" : String.format("%.2f", PositionInfo.getInstance().getCurrentPosition().getX()),
                PositionInfo.getInstance().getCurrentPosition() == null ? "" : String.format("%.2f", PositionInfo.getInstance().getCurrentPosition().getY()),
                PositionInfo.getInstance().getCalculatedPosition() == null ? "" : String.format("%.2f", PositionInfo.getInstance().getCalculatedPosition().getX()),
                PositionInfo.getInstance().getCalculatedPosition() == null ? "" : String.format("%.2f", PositionInfo.getInstance().getCalculatedPosition().getY()),
                Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                        .get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapImage(),
                String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                        .get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapX1()),
                String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                        .get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapX2()),
                String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                        .get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapY1()),
                String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                        .get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapY2()),
                String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                        .get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapW()),
                String.format("%.2f", Objects.requireNonNull(EnvironmentInfo.getInstance().getEvents()
                        .get(EnvironmentInfo.getInstance().getCurrentEventId())).getMapH()),
                beaconStr.toString(),
                polygonStr.toString()
        );

        // Records the event id and then up to three top-ranked beacons from the all-events list,
        // each with its alias, count and average RSSI.
        StringBuilder strongestBeaconsText = new StringBuilder(EnvironmentInfo.getInstance().getCurrentEventId() + "\r\n");

        for (int i = 0; i < Math.min(3, allBeaconList.size()); i++) {
            strongestBeaconsText.append(String.format("%s:###:%d###%.2f", allBeaconList.get(i).getAlias(), allBeaconList.get(i).getCount(), allBeaconList.get(i).getAverageRSSI()));
            strongestBeaconsText.append("\r\n");
        }

        // Resets the beacon counters when the stored mmss value modulo 4 is 0 or 1. For example,
        // 1205 gives 1 and resets them, while 1207 gives 3 and does not.
        int time = Integer.parseInt(MyConfig.getUpdateFilterTime());
        if (time % 4 < 2) {
            MyConfig.setBeaconsReceived(0);
            MyConfig.setStrongBeaconsReceived(0);
            MyConfig.setBeaconsProcessed(0);
        }

        // Position, direction, interference and counters are reported as zero or false when there
        // is no current position. The last argument is then -2, the same code used when no event
        // is chosen, and 0 otherwise.
        BluepinResult result = new BluepinResult(
                EnvironmentInfo.getInstance().getCurrentEventId(),
                PositionInfo.getInstance().getCurrentPosition() == null ? 0.0 : PositionInfo.getInstance().getCurrentPosition().getX(),
                PositionInfo.getInstance().getCurrentPosition() == null ? 0.0 : PositionInfo.getInstance().getCurrentPosition().getY(),
                PositionInfo.getInstance().getCurrentPosition() == null ? 0 : PositionInfo.getInstance().getNativeDirection(),
                PositionInfo.getInstance().getCurrentPosition() == null ? false : PositionInfo.getInstance().isInterfered(),
                isPredict,
                PositionInfo.getInstance().getCurrentPosition() == null ? 0 : PositionInfo.getInstance().getAdjustCounter(),
                PositionInfo.getInstance().getCurrentPosition() == null ? 0 : PositionInfo.getInstance().getBackwardCounter(),
                PositionInfo.getInstance().getCurrentPosition() == null ? -2 : 0
        );
        // Attaches the debug URL, so it is returned together with the position.
        result.setDebugUrl(url);
        return result;
    }
}
