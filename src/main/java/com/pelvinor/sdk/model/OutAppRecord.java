/*
 * Cached list of app projects. Each project pairs a package name and a notification id with a set
 * of beacon ids and a push interval. generatePackageId chooses a random non-zero id that no
 * project in the list already uses. The id it returns is not stored anywhere, so the caller must
 * put it into a Project for later calls to avoid it.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Model for sdk cache output app project info and it's ibeacon list..
 */
public class OutAppRecord {
    public OutAppRecord() {
        project = new ArrayList<>();
    }

    public class Project {

        /**
         * Projects built through this constructor get pushInterval 300000 instead of the field
         * initializer's -1.
         */
        public Project() {
            this.beaconList = new HashSet<>();
            this.pushInterval = 300000L;
        }

        @SerializedName("beaconList")
        public Set<String> beaconList = new HashSet<>();

        @SerializedName("packageNotifId")
        public int packageId = -1;

        @SerializedName("pushInterval")
        public long pushInterval = -1;

        @SerializedName("packageName")
        public String packageName = "";
    }

    @SerializedName("project")
    public List<Project> project = new ArrayList<>();

    /**
     * Draws random ints until one is non-zero and differs from every project's packageId. Each
     * draw is checked against the whole list, so the cost grows with the number of projects. The
     * first nextInt result is discarded before the loop starts.
     */
    public int generatePackageId() {
        Random rand = new Random();
        int n;
        boolean isExist = false;
        rand.nextInt();
        do {
            isExist = false;
            n = rand.nextInt();
            for ( Project p : project ) {
                if ( p.packageId == n ) {
                    isExist = true;
                    break;
                }
            }
        } while (isExist == true || n == 0);

        return n;
    }
}
