/*
 * Keeps one shared, lazily created record of the user's positioning state: current and calculated
 * positions, motion and interference flags, compass status, heading and step counts. Sensor writes
 * most of these fields as readings arrive, and other callers read them. The map heading adds the
 * current event's degree to north, taken from EnvironmentInfo, to the sensor heading.
 * calculatePredictedPoint walks the steps counted since resetStepCounter, times stepDistance,
 * along that heading from currentPosition.
 */
package hk.com.tellavex.bluepinframework.location;

import hk.com.tellavex.bluepinframework.utility.PointD;

public class PositionInfo {
    /**
     * Created by the first getInstance call and then returned to every later caller, so all code
     * shares this one state.
     */
    private static PositionInfo myInfo = null;
    private PointD currentPosition;
    private String url;
    private boolean isOutOfBound;
    private boolean isPrediction;
    /**
     * Starts true; Sensor clears it when linear acceleration passes its motion threshold, and sets
     * it again after a second with no such reading.
     */
    private boolean isStandStill = true;
    private int adjustCounter = 0, backwardCounter = 0;
    private boolean isInterfered = false;
    private PointD calculatedPosition;
    private int compassStatus = 0;
    private boolean isMovingBefore = false;

    /**
     * Heading in degrees written by Sensor; it stays -1 until Sensor first publishes a stable
     * average.
     */
    private float direction = -1;
    private String updateJS = "";

    /**
     * stepCounter is cleared by resetStepCounter and drives calculatePredictedPoint;
     * totalStepCounter is only ever incremented.
     */
    private int stepCounter = 0;
    private long totalStepCounter = 0;
    /**
     * Map distance per step; recalculateStepDistance moves it 5% at a time.
     */
    private float stepDistance = 0.7f;
    private int directionRule;
    private PointD predictedPoint = new PointD(0.0, 0.0);

    private PositionInfo() {

    }

    public static PositionInfo getInstance() {
        if (myInfo == null) {
            myInfo = new PositionInfo();
        }

        return myInfo;
    }

    public PointD getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(PointD point){
        currentPosition = point;
    }
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isOutOfBound() {
        return isOutOfBound;
    }

    public void setOutOfBound(boolean isOutofbound) {
        this.isOutOfBound = isOutofbound;
    }

    public boolean isPrediction() {
        return isPrediction;
    }

    public void setPrediction(boolean isPrediction) {
        this.isPrediction = isPrediction;
    }

    public boolean isStandStill() {
        return isStandStill;
    }

    public void setStandStill(boolean isStandStill) {
        this.isStandStill = isStandStill;
    }

    public float getDirectionForMap() {
        // The +720 keeps the sum positive, because Java's % keeps the sign of the left side:
        // direction -1 and a north offset of -10 give 709 % 360 = 349, while 350 and 30 give 1100
        // % 360 = 20.
        return (direction + this.getAngleFromNorth() + 720) % 360;
    }

    public float getNativeDirection() {
        return direction;
    }

    public float getAngleFromNorth() {
        // Requires EnvironmentInfo to hold an event under its current event id.
        return EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).getDegreeToNorth();
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public int getAdjustCounter() {
        return adjustCounter;
    }

    public int getBackwardCounter() {
        return backwardCounter;
    }

    public int addAdjustCounter() {
        this.adjustCounter++;
        return adjustCounter;
    }

    public int addBackwardCounter() {
        this.backwardCounter++;
        return backwardCounter;
    }

    public void resetAdjustCounter() {
        this.adjustCounter = 0;
    }

    public void resetBackwardCounter() {
        this.backwardCounter = 0;
    }

    public boolean isInterfered() {
        return isInterfered;
    }

    public void setInterfered(boolean isInterfered) {
        this.isInterfered = isInterfered;
    }

    public PointD getCalculatedPosition() {
        return calculatedPosition;
    }

    public void setCalculatedPosition(PointD calculatedPosition) {
        this.calculatedPosition = calculatedPosition;
    }

    public void resetCalculatedPosition() {
        this.calculatedPosition = null;
    }

    /**
     * Projects from currentPosition, which must be non-null, along the map heading by the steps
     * counted since the last resetStepCounter. For example, 10 steps at 0.7 with a heading of 90
     * gives offsetX = 7 and offsetY ≈ 0. Y is added on a reversed map and subtracted otherwise.
     */
    public PointD calculatePredictedPoint() {
        float distance = stepCounter * stepDistance;
        float offsetX = (float) (distance * Math.sin(Math.toRadians(getDirectionForMap())));
        float offsetY = (float) (distance * Math.cos(Math.toRadians(getDirectionForMap())));
        // Replaces predictedPoint, which getPredictedPoint returns until the next call.
        predictedPoint = new PointD(currentPosition.getX() + offsetX, EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isReversedMap() ? currentPosition.getY() + offsetY : currentPosition.getY() - offsetY);
        return predictedPoint;
    }

    public void setToNorth() {
        // These three methods delegate to the Sensor singleton, so Sensor.createInstance must have
        // run first.
        Sensor.getInstance().setToNorth();
    }

    public void resetNorth() {
        Sensor.getInstance().resetNorth();
    }

    public void resetPointToBeaconDirection(){
        Sensor.getInstance().resetPointToBeaconDirection();
    }

    public boolean isMovingBefore() {
        return isMovingBefore;
    }

    public void setMovingBefore(boolean movingBefore) {
        isMovingBefore = movingBefore;
    }

    public String getUpdateJS() {
        return updateJS;
    }

    public void setUpdateJS(String updateJS) {
        this.updateJS = updateJS;
    }

    public int getCompassStatus() {
        return compassStatus;
    }

    public void setCompassStatus(int compassStatus) {
        this.compassStatus = compassStatus;
    }

    public long getTotalStepCounter() {
        return totalStepCounter;
    }

    public void addStepCounter() {
        this.totalStepCounter++;
        stepCounter++;
    }

    public void resetStepCounter(){
        stepCounter = 0;
    }

    public void recalculateStepDistance(float distance, int step){
        // diff is the relative gap between the stored step length and the measured one. For
        // example, 12 over 20 steps is 0.6 against 0.7, so diff ≈ 0.143 > 0.1 and stepDistance
        // shrinks to 0.665. A gap within 10% changes nothing. With step 0 and a positive distance,
        // diff is -Infinity and the length grows by 5%.
        float diff = (stepDistance - distance / step) / stepDistance;
        if (Math.abs(diff) > 0.1) {
            if (diff > 0) {
                stepDistance *= 0.95;
            } else {
                stepDistance *= 1.05;
            }
        }
    }

    public float getStepDistance() {
        return stepDistance;
    }

    public int getDirectionRule() {
        return directionRule;
    }

    public void setDirectionRule(int directionRule) {
        this.directionRule = directionRule;
    }

    public PointD getPredictedPoint() {
        return predictedPoint;
    }
}
