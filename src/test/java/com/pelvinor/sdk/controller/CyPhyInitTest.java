/*
 * Checks that CyPhy.initSDK with custom domains enabled hands the configured domains to the
 * classes that hold them. The current domain index becomes 0, the database handler gets the API
 * domain, and four beacon-related classes get the cloud domain. Each class stores its domain in
 * slot 0 of a private static String array, which is read here by reflection.
 */
package com.pelvinor.sdk.controller;

import static org.junit.Assert.assertEquals;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyPhyInitTest {

    @Test
    public void initSdkHandsCustomDomainsToEveryHolder() throws Exception {
        CyPhyConfig config = new CyPhyConfig();
        config.mNetworkConfig.enableCustomDomain(true);
        config.mNetworkConfig.setApiDomain("https://api.cyphy.com/");
        config.mNetworkConfig.setCloudDomain("https://cloud.cyphy.com/");
        config.mNetworkConfig.setShareDomain("https://share.cyphy.com/");
        config.mNetworkConfig.setBatteryReportDomain("https://cloud.cyphy.com/");

        // The config carries the domains; initSDK here receives "com" as its second argument and
        // null as its third.
        CyPhy.initSDK(RuntimeEnvironment.getApplication(), "com", null, config);

        assertEquals(0, CyPhy.getCurrentDomain());
        assertEquals("https://api.cyphy.com/", first(CyPhyDatabaseHandler.class, "domainName"));
        // The class's simple name is the assertion message, so a failure names the class that was
        // left out.
        for (Class<?> holder : new Class<?>[]{ScannedBeacon.class, CPMultiBeaconDetector.class, NavBeacon.class, ScannedEddystone.class})
            assertEquals(holder.getSimpleName(), "https://cloud.cyphy.com/", first(holder, "cloudName"));
    }

    /** Slot 0 of a holder's private static domain array (the classes have no getter for it). */
    private static String first(Class<?> holder, String name) throws Exception {
        // getDeclaredField looks only at fields declared on that class itself, not at inherited
        // ones.
        Field field = holder.getDeclaredField(name);
        field.setAccessible(true);
        return ((String[]) field.get(null))[0];
    }
}
