/*
 * Listens to the device's motion and field sensors through one shared instance, made by
 * createInstance and read back through getInstance. start registers each sensor the device has,
 * plus a software step detector; stop unregisters this listener. onSensorChanged routes each event
 * by type. Step events raise the step counts in PositionInfo, preferring the hardware detector
 * while it keeps firing. Linear acceleration sets the stand-still flag, and the accelerometer and
 * magnetometer refresh the gravity, field and interference values. After every event a heading
 * from getDirection is pushed into a short window, and when all its readings lie within 10 degrees
 * of their circular average, that average and the rule that chose it go to PositionInfo.
 * getDirectionByBeacon can set a heading offset from the walk between successive strongest
 * beacons.
 */
package hk.com.tellavex.bluepinframework.location;

import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import hk.com.tellavex.bluepinframework.core.BluepinResult;
import hk.com.tellavex.bluepinframework.utility.BoundedQueue;
import hk.com.tellavex.bluepinframework.utility.Step.StepDetector;
import hk.com.tellavex.bluepinframework.utility.Step.StepListener;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Sensor implements SensorEventListener, StepListener {
    private final SensorManager mSensorManager;
    private android.hardware.Sensor mMagnetometerSensor;
    private android.hardware.Sensor mRotationVectorSensor;
    private android.hardware.Sensor mAccelerometerSensor;
    private android.hardware.Sensor mGameRotationVectorSensor;
    private android.hardware.Sensor mLinearAccelerometerSensor;
    private android.hardware.Sensor mStepSensor;
    /**
     * Null until createInstance runs; getInstance returns this field as it stands.
     */
    private static Sensor sensor;

    /**
     * Zero-filled until the first event of each type arrives.
     */
    private float[] mRotationVector = new float[5];
    private float[] mGameRotationVector = new float[5];
    private float[] mGeomagnetic = new float[3];
    private float[] mGravity = new float[3];

    /**
     * Recent headings, created with capacity 4, that checkStable and getAverageAngle read.
     */
    private BoundedQueue<Float> angleList = new BoundedQueue<>(4);

    /**
     * Null until the first reading above MOTION_THRESHOLD.
     */
    private Timestamp lastMovingTime;
    private long mAndroidStepLastUpdated = 0;

    private StepDetector simpleStepDetector = new StepDetector();
    /**
     * Set by each hardware step event. step() clears it once the hardware detector has been silent
     * for over SWITCH_STEP_METHOD_TIME, so the software detector only counts steps while the
     * hardware one is quiet.
     */
    private boolean useBuiltInStepCounter = false;

    private static final float MOTION_THRESHOLD = 0.8f;
    private static final float DIRECTION_MOTION_THRESHOLD = 0.2f;
    private static final int INTERFERENCE_THRESHOLD = 60; // magnetic value at or above which the compass counts as interfered.
    private static final int SWITCH_STEP_METHOD_TIME = 1000; // millisecond can switch back to sensor if Android Step Sensor no update time.
    private static final float ANGLE_THRESHOLD = 10f; // only angle in + - 10

    /**
     * Offsets, in degrees, added to the game-rotation heading. A value of 0 counts as unset in
     * getDirection.
     */
    private float setToNorthDirection = 0;
    private float towardsBeaconRelativeDirection = 0;
    private float lastGoodMagneticDirection = 0;

    /**
     * Rule of the last getDirection call: 1 means set-to-north, 2 the beacon offset, 3 the last
     * good magnetic offset under interference, 4 an absolute reading.
     */
    private int directionRule = 0;

    private boolean mUseRotationVectorSensor = false;

    private Beacon towardsBeacon = null;
    private float directionTowardsBeacon = 0f;
    private int directionTowardsBeaconCounter = 0;
    private int directionTowardsBeaconBound = 0;
    /**
     * The last beacons reported to getDirectionByBeacon, from which the strongest is picked.
     */
    private BoundedQueue<Beacon> beacons = new BoundedQueue<>(20);

    private Sensor(SensorManager sensorManager) {

        mSensorManager = sensorManager;
        // A sensor field stays null when the device lacks that type.
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD) != null) {
            mMagnetometerSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        }
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR) != null) {
            mRotationVectorSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR);
        }
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) != null) {
            mAccelerometerSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        }
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
            mGameRotationVectorSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR);
        }
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LINEAR_ACCELERATION) != null) {
            mLinearAccelerometerSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LINEAR_ACCELERATION);
        }
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_DETECTOR) != null) {
            mStepSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_DETECTOR);
        }
    }


    public static Sensor createInstance(SensorManager sensorManager){
        if(sensor == null){
            sensor = new Sensor(sensorManager);
        }
        return sensor;
    }

    public static Sensor getInstance() {
        return sensor;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == android.hardware.Sensor.TYPE_STEP_DETECTOR) {
            // Wall-clock time that step() compares against when choosing a step source.
            mAndroidStepLastUpdated = new Date().getTime();
            useBuiltInStepCounter = true;
            PositionInfo.getInstance().addStepCounter();
        } else if (event.sensor.getType() == android.hardware.Sensor.TYPE_LINEAR_ACCELERATION) {
            float[] values = event.values.clone();
            // Magnitude of linear acceleration; for example (0.5, 0.5, 0.5) gives ≈ 0.866, which
            // is above 0.8 and so counts as moving.
            double lastMag = Math.sqrt(Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2));
            if (Math.abs(lastMag) > MOTION_THRESHOLD) {
                if (PositionInfo.getInstance().isStandStill()) {
                    PositionInfo.getInstance().setStandStill(false);
                }
                lastMovingTime = new Timestamp(System.currentTimeMillis());
            } else if (!PositionInfo.getInstance().isStandStill() && isNoLongerMoving()) {
                PositionInfo.getInstance().setStandStill(true);
            }
        } else if (event.sensor.getType() == android.hardware.Sensor.TYPE_ACCELEROMETER) {
            // mGravity refers to the event's own array, so the zeroing below also changes the
            // values passed to the step detector.
            mGravity = event.values;
            for (int i = 0; i < 3; i++) {
                if (Math.abs(mGravity[i]) < DIRECTION_MOTION_THRESHOLD) {
                    mGravity[i] = 0f;
                }
            }
            simpleStepDetector.updateAccel(event.timestamp, event.values[0], event.values[1], event.values[2]);
        } else if (event.sensor.getType() == android.hardware.Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
            // A field reading at or above the threshold marks the compass as interfered.
            PositionInfo.getInstance().setInterfered(getInterferedValue() >= INTERFERENCE_THRESHOLD);
        }

        if (event.sensor.getType() == android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR) {
            float[] orientation = new float[3];
            // Stored for getDirectionFromGameRotationVector, which all offset rules use.
            mGameRotationVector = event.values;
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, mGameRotationVector);
            SensorManager.getOrientation(rotationMatrix, orientation);
        }

        if (event.sensor.getType() == android.hardware.Sensor.TYPE_ROTATION_VECTOR) {
            mRotationVector = event.values;
            // After any rotation-vector event, rule 4 uses it rather than the accelerometer and
            // magnetometer.
            if(!mUseRotationVectorSensor){
                mUseRotationVectorSensor = true;
            }
        }
        // Runs for every event type, so the window takes a new heading on each sensor update.
        angleList.add(getDirection());
        // Direction and rule reach PositionInfo only while the window is stable.
        if (checkStable()) {
            PositionInfo.getInstance().setDirection(getAverageAngle());
            PositionInfo.getInstance().setDirectionRule(directionRule);
        }
    }

    private int getInterferedValue() {
        float[] absValues = mGeomagnetic.clone();
        absValues[0] = Math.abs(absValues[0]);
        absValues[1] = Math.abs(absValues[1]);
        absValues[2] = Math.abs(absValues[2]);
        Arrays.sort(absValues);
        // Largest absolute component rounded up, plus half the smallest rounded up: (30, -40, 10)
        // sorts to 10, 30, 40 and gives 40 + 5 = 45.
        return (int) (Math.ceil(absValues[2]) + Math.ceil(absValues[0] / 2));
    }

    private boolean isNoLongerMoving() {
        // The cutoff is one second before now; the result is true when the last motion came before
        // it.
        int msec = -1000;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(new Timestamp(System.currentTimeMillis()).getTime());
        cal.add(Calendar.MILLISECOND, msec);
        Timestamp expiredTime = new Timestamp(cal.getTime().getTime());
        return expiredTime.after(lastMovingTime);
    }

    public void start() {
        simpleStepDetector.registerListener(this);
        // Each available sensor is registered at the UI delay rate.
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) != null)
            mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR) != null)
            mSensorManager.registerListener(this, mGameRotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LINEAR_ACCELERATION) != null)
            mSensorManager.registerListener(this, mLinearAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD) != null)
            mSensorManager.registerListener(this, mMagnetometerSensor, SensorManager.SENSOR_DELAY_UI);
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR) != null)
            mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
        if (mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_DETECTOR) != null)
            mSensorManager.registerListener(this, mStepSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
        // Accuracy changes from any registered sensor land in the compass status.
        PositionInfo.getInstance().setCompassStatus(accuracy);
    }


    /**
     * The average turns the short way across north, so readings either side of it pass the check.
     * For example, 355 and 5 average 0 and each differs from it by 5.
     */
    private boolean checkStable() {
        float averageAngle = getAverageAngle();
        for (Float angle : angleList) {
            // getDegreeDiff already returns 0 to 180, so the abs leaves it unchanged.
            if (Math.abs(this.getDegreeDiff(averageAngle, angle)) > ANGLE_THRESHOLD) {
                return false;
            }

        }
        return true;
    }


    private float getAverageAngle() {
        float sum = 0;
        // Each reading counts as the first one plus its shortest turn from it, from -180 to 180.
        float first = angleList.iterator().next();
        for (Float angle : angleList)
            sum += first + ((angle - first + 540) % 360 - 180);
        // The window is never empty here because onSensorChanged adds a heading first. For
        // example, with 350 and 10 the terms are 350 and 370, the mean is 360, and the result is
        // 0.
        return (sum / angleList.size() + 360) % 360;
    }

    private float getDegreeDiff(float alpha, float beta) {
        // Maps any gap to the shorter arc: alpha 10 and beta 350 give phi 340, returned as 20.
        float phi = Math.abs(beta - alpha) % 360;
        return phi > 180 ? 360 - phi : phi;
    }

    @Override
    public void step(long timeNs) {
        long now = new Date().getTime();
        // Falls back to the software detector when the hardware one has not fired for over a
        // second.
        if (now - mAndroidStepLastUpdated > SWITCH_STEP_METHOD_TIME) {
            useBuiltInStepCounter = false;
        }
        if (!useBuiltInStepCounter) {
            PositionInfo.getInstance().addStepCounter();
        }
    }

    public float getDirection() {
        // Rules are tried in order 1 to 4, and the first one whose offset is set decides the
        // heading.
        if (setToNorthDirection != 0) {
            directionRule = 1;
            return getDirectionFromGameRotationVector(setToNorthDirection);
        } else if(towardsBeaconRelativeDirection != 0) {
            directionRule = 2;
            return getDirectionFromGameRotationVector(towardsBeaconRelativeDirection);
        } else if (getInterference() >= INTERFERENCE_THRESHOLD && lastGoodMagneticDirection != 0f) {
            directionRule = 3;
            return getDirectionFromGameRotationVector(lastGoodMagneticDirection);
        } else if (mUseRotationVectorSensor) {
                directionRule = 4;
                float[] orientation = new float[3];
                float[] rotationMatrix= new float[9];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, mRotationVector);
                // Keeps X and uses Z as the new Y, the usual remap for a device held upright,
                // before taking the azimuth.
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                        rotationMatrix);
                SensorManager.getOrientation(rotationMatrix, orientation);
                // Azimuth in degrees, shifted into 0 to 360; for example -90 becomes 270.
                float degree = (float) (Math.toDegrees(orientation[0]) + 360) % 360;
                // Keeps, while a magnetometer reading is not interfered, how far the magnetic
                // heading sits from the game-rotation heading. Rule 3 reuses the last such offset.
                if (mGeomagnetic != null && getInterference() > 0 && getInterference() < INTERFERENCE_THRESHOLD) {
                    lastGoodMagneticDirection = degree - getDirectionFromGameRotationVector(0);
                }
                return degree;
        }else {
            directionRule = 4;
            float[] orientation = new float[3];
            float[] rotationMatrix, inclinationMatrix;
            rotationMatrix = new float[9];
            inclinationMatrix = new float[9];
            // Without a rotation vector, the heading comes from the stored gravity and field
            // readings.
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, mGravity, mGeomagnetic);
            SensorManager.getOrientation(rotationMatrix, orientation);
            float degree = (float) (Math.toDegrees(orientation[0]) + 360) % 360;
            if (mGeomagnetic != null && getInterference() > 0 && getInterference() < INTERFERENCE_THRESHOLD) {
                lastGoodMagneticDirection = degree - getDirectionFromGameRotationVector(0);

            }
            return degree;
        }

    }

    public float getDirectionFromGameRotationVector(float addedDegree) {
        try {
            float[] values = new float[3];
            float[] gameRotationMatrix = new float[9];

            SensorManager.getRotationMatrixFromVector(gameRotationMatrix, mGameRotationVector);
            // [0x0, 0x1, 0x2]  [x, x']
            // [0x3, 0x4, 0x5]  [y, y']
            // [0x6, 0x7, 0x8]  [z, z']

            SensorManager.remapCoordinateSystem(gameRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                    gameRotationMatrix);
            SensorManager.getOrientation(gameRotationMatrix, values);
            for (int i = 0; i < values.length; i++) {
                // Converts each orientation angle from radians to degrees.
                Double degrees = (values[i] * 180) / Math.PI;
                values[i] = degrees.floatValue();
            }
            // Adds the requested offset and the event's degree to north to the azimuth. The +1080
            // keeps the result positive: -170 + 0 + 20 = -150 gives 930 % 360 = 210.
            float degree = (values[0] + addedDegree + PositionInfo.getInstance().getAngleFromNorth());

            return (1080 + degree) % 360;
        } catch (Exception exception) {
            // Any failure while computing reads as a heading of 0.
            return 0f;
        }
    }

    private float getInterference() {
        float[] absValues = mGeomagnetic.clone();
        absValues[0] = Math.abs(absValues[0]);
        absValues[1] = Math.abs(absValues[1]);
        absValues[2] = Math.abs(absValues[2]);
        Arrays.sort(absValues);
        return (int) (Math.ceil(absValues[2]) + Math.ceil(absValues[0] / 2));
    }

    public void setToNorth() {
        // Storing minus the current heading makes rule 1 read 0 for the way the device faces now,
        // because the north offset added in both calls cancels. Later turns read relative to that.
        setToNorthDirection = 0 - getDirectionFromGameRotationVector(0);
    }

    public void resetNorth() {
        setToNorthDirection = 0;
    }

    public void resetPointToBeaconDirection(){
        // Clears the beacon offset, so getDirection falls through to rules 3 and 4 unless rule 1
        // is set.
        towardsBeaconRelativeDirection = 0;
    }



    public void getDirectionByBeacon(Beacon beacon, float relativeDirection) {
        Beacon strongestBeacon = beacon;
        // Frees a slot before adding, so the window keeps the newest reports.
        if(beacons.isFull())
            beacons.remove();
        beacons.add(beacon);
        for(Beacon b: beacons){
            // strongestBeacon starts as the new beacon, and a window entry replaces it only with a
            // strictly higher last RSSI.
            if(b.getLastRSSI() > strongestBeacon.getLastRSSI()){
                strongestBeacon = b;
            }
        }
        // Skipped while rule 1 was last used, so set-to-north is not overridden.
        if(directionRule > 1){
            if(towardsBeacon != null && towardsBeacon.getId() != strongestBeacon.getId()){
                // Uses a walk only when the heading now is within 10 degrees of the heading
                // recorded when the previous strongest beacon took over.
                if(getDegreeDiff(relativeDirection, directionTowardsBeacon) < 10){
                    double deltaY;
                    // On a reversed map Y grows the other way, as in calculatePredictedPoint, so
                    // the Y step is negated.
                    if (EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isReversedMap())
                        deltaY = 0 - (strongestBeacon.getCoordinateY() - towardsBeacon.getCoordinateY());
                    else
                        deltaY = strongestBeacon.getCoordinateY() - towardsBeacon.getCoordinateY();

                    // Bearing of the walk from the old to the new beacon, plus the north offset,
                    // minus the current relative direction, minus 90. For example, from (0,0) to
                    // (0,10) on an unreversed map atan2 gives 90, so the offset is north minus the
                    // relative direction.
                    float newRelativeDirection = (float)((Math.atan2(deltaY, strongestBeacon.getCoordinateX() - towardsBeacon.getCoordinateX())*180) / Math.PI + (PositionInfo.getInstance().getAngleFromNorth())- (relativeDirection)-90);
                    // While the bound is 0 every candidate counts; otherwise it must lie within 10
                    // degrees of the current offset.
                    if (directionTowardsBeaconBound == 0 || getDegreeDiff(towardsBeaconRelativeDirection, newRelativeDirection) < 10)
                    {
                        directionTowardsBeaconCounter++;
                    }
                    // With bound 0 the first count is enough, so a candidate is taken at once and
                    // the bound stays 0; the bound rises only when a candidate is taken with a
                    // count above 1.
                    if(directionTowardsBeaconCounter > directionTowardsBeaconBound){
                        towardsBeaconRelativeDirection = newRelativeDirection;
                        // Signals through BluepinResult that the direction rule has changed.
                        BluepinResult.setDirectionRuleChanged();
                        if(directionTowardsBeaconCounter > 1){
                            directionTowardsBeaconBound = directionTowardsBeaconCounter;
                        }
                        directionTowardsBeaconCounter = 0;
                    }
                }
                // Records the new strongest beacon and the heading at the change, whether or not
                // the offset was updated.
                towardsBeacon = strongestBeacon;
                directionTowardsBeacon = relativeDirection;
            }else{
                // The first strongest beacon, or a repeat of the same one, only refreshes the
                // reference heading.
                towardsBeacon = strongestBeacon;
                directionTowardsBeacon = relativeDirection;
            }
        }
    }
}
