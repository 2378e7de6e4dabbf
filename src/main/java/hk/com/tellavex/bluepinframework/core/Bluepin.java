/*
 * Runs a repeating positioning loop for a delegate. start sets started and runs calculatePosition.
 * Until EnvironmentInfo reports a profile loaded, each cycle may ask MyScanner for one, from
 * localProfileFilename when loadLocalProfile is set or by authKey otherwise. After that, the first
 * cycle starts the BLE scan and the Sensor, and every cycle passes a BluepinResult to the
 * delegate. While started stays true, each cycle schedules the next on a new thread after
 * refreshTime milliseconds, and nextCycle lets only the latest scheduled thread go on. Failures
 * reach the delegate as results with error code -1 or -7.
 */
package hk.com.tellavex.bluepinframework.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;

import hk.com.tellavex.bluepinframework.location.EnvironmentInfo;
import hk.com.tellavex.bluepinframework.location.MyScanner;
import hk.com.tellavex.bluepinframework.location.PositionInfo;
import hk.com.tellavex.bluepinframework.location.Sensor;

public class Bluepin {

    /**
     * Milliseconds each scheduled thread sleeps before running the next cycle.
     */
    public int refreshTime=2000;
    public boolean test=false;
    public String authKey;
    /**
     * Read only when test is true, one entry per cycle indexed by counter; once counter reaches
     * its length, each result is BluepinResult(0).
     */
    public BluepinResult[] dummyResult;
    public static String bluepinDomain;
    private BluepinDelegate bluepinDelegate;
    Sensor sensor;
    /**
     * Volatile because the scheduler threads read it after they wake from sleeping.
     */
    volatile boolean started = false;
    /**
     * Set once the scan and sensor are running, so later cycles skip starting them again; stop
     * resets it after stopping them.
     */
    boolean startedMonitor = false;
    private Activity activity;
    private Context context;
    public boolean loadLocalProfile;
    public boolean debug = false;
    public boolean logToDB = false;
    public String localProfileFilename;
    int counter=0;
    /**
     * The thread of the one scheduled cycle; an older thread that wakes finds another here and ends.
     */
    private volatile Thread nextCycle;

    //Constructor for Bluepin.class
    public Bluepin(BluepinDelegate bluepinDelegate,Activity activity,Context context){
        this.bluepinDelegate=bluepinDelegate;
        this.activity=activity;
        this.context=context;
    }

    public static String getDomain() {
        return bluepinDomain;
    }

    //Start Positioning
    public void start(){
        started=true;
        calculatePosition();
    }

    //Stop Positioning
    public void stop() {
        //Stop Scanning
        started=false;
        MyScanner.getMyScanner(activity, context);
        // The callback passed to stopScan is chosen by the same condition calculatePosition uses
        // for startScan, so the callback that is stopped is the one that was started. Before the
        // profile has loaded, nothing was started.
        if (!startedMonitor)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).
                isOldAPI())
            MyScanner.getMyScanner(activity, context).stopScan(MyScanner.getMyScanner(activity, context).mScanCallback);
        else
            MyScanner.getMyScanner(activity,context).stopScan(MyScanner.getMyScanner(activity,context).mLeScanCallback);
        // sensor was assigned in the same step that set startedMonitor, so it is set whenever this
        // line is reached.
        sensor.stop();
        startedMonitor=false;
    }
    public void reloadProfile(){

    }
    public void setStartedMonitor(boolean startedMonitor){
        this.startedMonitor=startedMonitor;
    }

    public boolean isStartedMonitor(){
        return this.startedMonitor;
    }

    private void calculatePosition(){
        try {
            // profileLoading blocks a second request while one is pending; until isProfileLoaded
            // turns true, cycles deliver nothing to the delegate and only reschedule.
            if (!EnvironmentInfo.getInstance().isProfileLoaded() && !EnvironmentInfo.getInstance().isProfileLoading()) {
                EnvironmentInfo.getInstance().setProfileLoading(true);
                if (loadLocalProfile)
                    MyScanner.getMyScanner(activity, context).getEvent(context,localProfileFilename);
                else
                    MyScanner.getMyScanner(activity, context).getEvent(authKey);
            }

            if (EnvironmentInfo.getInstance().isProfileLoaded()) {
                if (!this.startedMonitor) {
                    //Start scanning
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId()).isOldAPI())
                        MyScanner.getMyScanner().startScan(MyScanner.getMyScanner().mScanCallback);
                    else
                        MyScanner.getMyScanner().startScan(MyScanner.getMyScanner().mLeScanCallback);
                    this.sensor = Sensor.createInstance((SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE));
                    this.sensor.start();
                    startedMonitor = true;
                }

                BluepinResult result;
                if (test) {
                    // Example: with three dummy results, the cycles with counter 0 to 2 return
                    // them and every later cycle returns BluepinResult(0).
                    if (dummyResult.length > counter)
                        result = new BluepinResult(dummyResult[counter].getEventId(), dummyResult[counter].getX(), dummyResult[counter].getY(),
                                                   dummyResult[counter].getDirection(), false, false, 0,0,dummyResult[counter].getErrCode());
                    else
                        result = new BluepinResult(0);
                    bluepinDelegate.calculateResult(result);
                } else {
                    result = GetBluepinResult.getBluepinResult(logToDB);
                    if (!debug)
                        result.setDebugUrl("");
                    bluepinDelegate.calculateResult(result);
                }
            }

        }catch (Exception ex){
            // Any failure in loading, scanning or calculating becomes error -1, with the throwing
            // line number and the message put in debugUrl.
            BluepinResult result=new BluepinResult(-1);
            result.setDebugUrl("Line:" + ex.getStackTrace()[0].getLineNumber() + " - " + ex.getMessage());
            bluepinDelegate.calculateResult(result);
        }
		// Scheduling has its own try so that a failure to start the thread is reported as -7,
		// apart from calculation errors.
		try {
			if (started) {
				if (test){
					// counter advances only while started, so a test run that is stopped and
					// started again continues from the same dummyResult entry.
					counter++;
				}
				// Run the next calculation after refreshTime milliseconds, unless stop was called
				// or a later start has scheduled a cycle of its own meanwhile.
				nextCycle = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(refreshTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					// Comparing with nextCycle ends an older chain when stop and start both ran
					// during its sleep, so only one loop keeps running.
					if (started && Thread.currentThread() == nextCycle)
						calculatePosition();
					}
				});
				nextCycle.start();
			}
		}
		catch(Exception ex1){
			BluepinResult result=new BluepinResult(-7);
			bluepinDelegate.calculateResult(result);
		}
		finally {
			// The step counter is reset after every call, including calls that failed or were not
			// rescheduled.
			PositionInfo.getInstance().resetStepCounter();
		}
	}
}
