/*
 * Holds one positioning result for the delegate: event, coordinates, heading, flags, adjust and
 * backward counters and an error code. Both constructors also capture the library version,
 * PositionInfo's stand-still state and the creation time. The one-argument constructor builds an
 * error result with zero event and coordinates. A static flag, shared by all instances, signals a
 * direction rule change once to the first caller that reads it.
 */
package hk.com.tellavex.bluepinframework.core;

import hk.com.tellavex.bluepinframework.location.MyConfig;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import hk.com.tellavex.bluepinframework.location.Sensor;

import java.util.Date;

public class BluepinResult {
    private final String version;
    private int eventId;
    private double x;
    private double y;
    private float direction;
    private boolean isInterfered;
    private Date updateDate;
    private boolean isPredictedResult;
    /**
     * Shared by all instances; cleared by the first isDirectionRuleChanged call that finds it set.
     */
    private static boolean isDirectionRuleChanged;
    private boolean isStandStill;
    private String debugUrl;
    private int errCode;
    private int adjustCounter;
    private int backwardCounter;
    public BluepinResult(int eventId, double x, double y, float direction, boolean isInterfered,
            boolean isPredictedResult, int adjustCounter, int backwardCounter, int errCode) {
        version=MyConfig.getVersion();
        this.eventId = eventId;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.isInterfered = isInterfered;
        this.isPredictedResult = isPredictedResult;
        this.isStandStill = PositionInfo.getInstance().isStandStill();
        this.adjustCounter = adjustCounter;
        this.backwardCounter = backwardCounter;
        this.errCode = errCode;
        updateDate = new Date();
    }
    /**
     * Error result: isInterfered stays false and the heading is the current Sensor's, or 0 when no
     * Sensor exists yet.
     */
    public BluepinResult(int errCode) {
        version=MyConfig.getVersion();
        this.eventId = 0;
        this.x = 0;
        this.y = 0;
        this.direction = Sensor.getInstance()==null?0:Sensor.getInstance().getDirection();
        this.isPredictedResult = false;
        this.isStandStill = PositionInfo.getInstance().isStandStill();
        this.adjustCounter = 0;
        this.backwardCounter = 0;
        this.errCode = errCode;
        updateDate = new Date();
    }

    public int getEventId() {
        return eventId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public float getDirection() {
        return direction;
    }

    /**
     * Read-and-clear: after one setDirectionRuleChanged, the first call returns true and later
     * calls return false until it is set again.
     */
    public static boolean isDirectionRuleChanged(){
        if (isDirectionRuleChanged) {
            isDirectionRuleChanged = false;
            return true;
        }
        else
            return false;
    }

    public static void setDirectionRuleChanged(){
        isDirectionRuleChanged = true;
    }

    public boolean isPredictedResult() {
        return isPredictedResult;
    }

    public boolean isStandStill() {
        return isStandStill;
    }

    public boolean isInterfered() {
        return isInterfered;
    }

    public String getDebugUrl() {
        return debugUrl;
    }

    public int getAdjustCounter() {
        return adjustCounter;
    }

    public int getBackwardCounter() {
        return backwardCounter;
    }

    /**
     * debugUrl is the only field with a setter; Bluepin blanks it when debug is off and fills it
     * with the failing line on an exception.
     */
    public void setDebugUrl(String debugUrl) {
        this.debugUrl = debugUrl;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getVersion() {
        return version;
    }

    public Date getUpdateDate(){ return updateDate; }
}
