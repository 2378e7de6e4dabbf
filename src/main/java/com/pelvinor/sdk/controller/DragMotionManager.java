/*
 * Detects a drag gesture from accelerometer and gyroscope events and reports it to a delegate. The
 * detector is kept as a single shared instance held in static fields, together with its delegate
 * and config. initWith releases any earlier instance, then registers the new one for the available
 * sensors. startDragMotionMonitoring, stopDragMotionMonitoring and setCyPhyDrag switch event
 * processing on and off. onSensorChanged first sees a negative Z rotation, which arms the gesture,
 * and then a strong, mostly vertical acceleration with positive Z rotation, which fires it. After
 * each drag, further events are suppressed by a lock timed with the config's drag delay and by
 * mDragInterval, both measured from that drag.
 */
package com.pelvinor.sdk.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvinor.sdk.utility.Constants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressWarnings ( "unused" )
public class DragMotionManager implements SensorEventListener {

    // Called on the sensor callback path each time a drag completes, but only while
    // setCyPhyDrag(true) is in effect.
    public interface DragMotionManagerDelegate {

        public void OnDragAction ();
    }

    private float[] accelValues = new float[3];

	// Drag cooldown in milliseconds, compared against sensor timestamps after conversion to
	// nanoseconds.
	public int mDragInterval = 2000;

    private float mGyroscopeZ = 0;

    // Static, so setCyPhyConfig on any instance changes the config used by the current detector.
    private static CyPhyConfig mConfig;

    private static DragMotionManagerDelegate mDelegate = null;
    // Set when a drag fires and cleared by a delayed task on the main looper, which blocks all
    // events in between.
    private static boolean isLock = false;
    private static DragMotionManager mCurrent = null;

    public boolean mIsDetecting = false;
   // Bound to the main looper, so the lock-release task runs on the main thread.
   private static Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mIsSensorPresent = false;

    // mIsDragGestureEnabled gates all event processing, while enabledDrag only gates the delegate
    // callback.
    private static boolean mIsDragGestureEnabled = false;
    private static boolean enabledDrag = false;
    private Long mLastDragTime = null;
    private SensorManager mSensorManager = null;

    private boolean isDragStartDetected = false;

    public static @NonNull
    DragMotionManager getInstance( String detectorName) {

        // Returns the current instance only for the name "CyPhySDK", and null for any other name
        // or before initWith.
        return detectorName.equals("CyPhySDK") ?
                mCurrent:
                null;
    }

    public static @NonNull
    DragMotionManager initWith (@NonNull Context context,
                                @Nullable DragMotionManagerDelegate delegate,
                                CyPhyConfig config) throws IOException {

        // Each call releases the previous instance and replaces the shared current instance,
        // delegate and config.
        release();
        return new DragMotionManager(
                context,
                delegate,
                config);
    }

    // Unregisters the listener from every sensor it was registered for, disables processing and
    // clears the shared instance. A pending lock-release task still runs later.
    public static void release (){
        if(Constants.DEBUG){
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Release Drag Motion Manager");
        }
        if (mCurrent != null) {
            if (mCurrent.mSensorManager != null) {
                mCurrent.mSensorManager.unregisterListener(mCurrent);
            }
            mIsDragGestureEnabled = false;
            mCurrent = null;
        }

    }

    private DragMotionManager (@NonNull Context context,
                               @Nullable DragMotionManagerDelegate delegate,
                               CyPhyConfig config) throws IOException {
        if(Constants.DEBUG){
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Start initialize Drag Motion Manager - " +
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        // The shared instance, delegate and config are assigned before the sensor checks, so they
        // are already set when either IOException is thrown.
        DragMotionManager.mCurrent = this;
        DragMotionManager.mDelegate = delegate;
        DragMotionManager.mConfig = config;

        enabledDrag = false;

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager == null) {
            throw new IOException("SensorManagerNotFoundException");
        }

        // Each sensor type present on the device is registered separately, and finding any one of
        // them is enough to avoid the unsupported-device exception.
        if( mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE ).size() > 0) {
            mIsSensorPresent = true;
            mSensorManager.registerListener(
                    this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_UI);
        }
        if (mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0) {
            mIsSensorPresent = true;
            mSensorManager.registerListener(
                    this,
                    mSensorManager.getDefaultSensor (Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
            mIsSensorPresent = true;
            mSensorManager.registerListener(
                    this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (this.mIsSensorPresent == false) {
            throw new IOException("DeviceNotSupportSensorException");
        }

        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Finish initialize Drag Motion Manager - " +
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
    }

    public void setCyPhyConfig(CyPhyConfig config) {
        mConfig = config;
    }

    // Enables or disables processing and callbacks together. Enabling throws IOException if no
    // instance is current.
    public void setCyPhyDrag(boolean enableDrag) throws IOException {

        enabledDrag = enableDrag;

        if (enableDrag) {
            startDragMotionMonitoring ();
        } else {
            stopDragMotionMonitoring ();
        }
    }

    @Override
    public void onAccuracyChanged (Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged (SensorEvent event) {
        // Freshly zeroed on every event, so only accelerometer events can get past the magnitude
        // check below, while gyroscope events just update mGyroscopeZ.
        float[] mAccelValues =  new float[3];

       if (!mIsDragGestureEnabled || isLock) return;

        // Ignore events within the drag interval (nanoseconds) after the last drag
        mIsDetecting = mLastDragTime != null && event.timestamp <= (mLastDragTime + mDragInterval * 1000L * 1000L);
        // With mDragInterval at 2000, a drag at t=5,000,000,000 ns ignores events up to
        // t=7,000,000,000 ns.
        if (mIsDetecting)  {
            return;
        }

        int sensorType = event.sensor.getType();

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {


                for (int i = 0; i < 3; i++) {
                    mAccelValues[i] = event.values[i];
                }

            }else if(sensorType == Sensor.TYPE_GYROSCOPE ) {

                mGyroscopeZ = event.values[2];

            }





       // Readings are rounded before the threshold test, so (0, 4, 9.8) gives about 10.58, which
       // rounds to 11 and passes, while (2, 3, 9.8) gives about 10.44, which rounds to 10 and
       // fails.
       double compensatedTotalAccel = Math.sqrt(Math.pow(mAccelValues [0], 2) + Math.pow(mAccelValues [1], 2) + Math.pow(mAccelValues [2], 2));
       compensatedTotalAccel = Math.round(compensatedTotalAccel);
       // Requires the rounded magnitude to exceed 10, X to lie between -5 and 5, and Z to exceed
       // 6.
       if (compensatedTotalAccel > 10 && mAccelValues[0] > -5 && mAccelValues[0] < 5 && mAccelValues[2] > 6  ) {

           // The && binds tighter than ||, so a drag fires either when the gesture is armed and Z
           // rotation is above the level, or whenever sensitivity is 1.
           if( isDragStartDetected && mGyroscopeZ > mConfig.mDragSensingConfig.getCalibrationLevel()
                       ||mConfig.mDragSensingConfig.getDragSensitivity() == 1 ) {

                   // The lock, the disarming and the timestamp are applied even when no callback
                   // is made.
                   isLock = true;
                   isDragStartDetected = false;

                   if (enabledDrag && mDelegate != null) mDelegate.OnDragAction();

                   mLastDragTime = event.timestamp;

                   // Lifts the lock after the configured drag delay, which is at least 1000 ms
                   // through its setter.
                   mHandler.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           isLock = false;


                       }
                   }, mConfig.mDragSensingConfig.getDragDelay());
           }else{

               // Z rotation below the negative calibration level, for example below -0.3 at the
               // default, arms the gesture for a later event.
               if (mGyroscopeZ < -mConfig.mDragSensingConfig.getCalibrationLevel()  ){

                  isDragStartDetected = true;

               }

           }
       }

        }


    public void startDragMotionMonitoring () throws IOException {

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Start Monitor Drag Motion");
        }

        // Only checks that some instance is current; the enable flag is static and shared.
        if (mCurrent == null) {
            throw new IOException("Please authenticate before start Drag Motion Sensor");
        }
        mIsDragGestureEnabled = true;

    }

    // Throws NullPointerException rather than IOException when no instance is current.
    public void stopDragMotionMonitoring () throws NullPointerException {
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Stop Monitor Drag Motion");
        }
        if (mCurrent == null) {
            throw new NullPointerException("Please authenticate before start Drag Motion Sensor");
        }
        mIsDragGestureEnabled = false;
    }
}
