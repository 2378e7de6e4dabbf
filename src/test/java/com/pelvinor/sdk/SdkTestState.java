package com.pelvinor.sdk;

import android.os.AsyncTask;

import com.pelvinor.sdk.controller.CPMultiBeaconDetector;
import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.controller.DragMotionManager;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.utility.Constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK keeps its process state in statics, and Robolectric runs all test classes in one JVM: test classes
 * that start the SDK call this in @After, so that the next test's app starts it as a new process would.
 */
public final class SdkTestState {

    public static void reset() throws Exception {
        // the SDK's background tasks (AsyncTask's serial executor) end first
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(60, TimeUnit.SECONDS);
        // release() stops and drops the detectors; the Bluetooth receiver went with the test's app
        if (CyPhy.getInstance() != null) {
            ReflectionHelpers.setStaticField(CyPhy.class, "mContext", null);
            CyPhy.getInstance().release();
        }
        // the store, closed as often as it was opened (a path that throws in between keeps a count),
        // so that the next start opens its own app's file
        AtomicInteger opened = ReflectionHelpers.getStaticField(CyPhyDatabaseHandler.class, "mOpenCounter");
        while (opened.get() > 0) CyPhyDatabaseHandler.close();
        opened.set(0);
        ReflectionHelpers.setStaticField(CyPhyDatabaseHandler.class, "dbOpen", null);  // as before a first open

        // Bluetooth is set up once a process; what sign-in, drag and the push mode leave; the drag lock that a
        // main-looper runnable, dropped with the test, would lift
        ReflectionHelpers.setStaticField(CyPhy.class, "isInitBluetooth", false);
        for (String name : new String[]{"defaultBeacon", "locale", "mBeacon", "mEddystone"})
            ReflectionHelpers.setStaticField(CyPhy.class, name, null);
        CyPhy.mProjectId = "";
        Constants.PUSHMODE = Constants.PushMode.PUSH;
        ReflectionHelpers.setStaticField(DragMotionManager.class, "isLock", false);
        // the project lists, the beacons seen, their push, drag and failure times
        for (Class<?> holder : new Class<?>[]{CyPhy.class, CPMultiBeaconDetector.class}) {
            for (Field field : holder.getDeclaredFields()) {
                Object value = Modifier.isStatic(field.getModifiers()) ? ReflectionHelpers.getStaticField(field) : null;
                if (value instanceof Map) ((Map<?, ?>) value).clear();
                if (value instanceof Collection) ((Collection<?>) value).clear();
            }
        }
    }
}
