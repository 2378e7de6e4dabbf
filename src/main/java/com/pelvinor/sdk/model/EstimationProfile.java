/*
 * Turns a received signal strength (RSSI) into an estimated distance using thirteen curve
 * parameters. The private constructor checks these parameters and unpacks them into gamma and beta
 * arrays, two offsets and a reference tx, so the two static profiles are the only instances.
 * estimatedDistance divides rssi by tx. Below 1 it returns the tenth power of that ratio.
 * Otherwise it walks a two-level decision tree that picks one of three curves of the form
 * gamma·r^beta + (1 − gamma).
 */
package com.pelvinor.sdk.model;

import java.util.Arrays;

/**
 * Holds a set of parameters to be used when estimating distance based on RSSI
 */
public class EstimationProfile {

    /**
     * Every gamma and beta of both profiles lies inside the constructor's ranges, so none of them
     * is replaced by a default.
     */
    public static EstimationProfile strongProfile = new EstimationProfile(
            1.0, 7.931, 0.3753, 11.61,
            0.8226, 6.525, 0.8443, 8.052,
            1.0, 7.996, 5.0, 2.5, -66.0);

    public static EstimationProfile defaultProfile = new EstimationProfile(
            1.0, 10.42, 1.0, 8.486,
            0.7191, 5.917, 1.0, 7.765,
            1.0, 9.812, 6.0, 3.0, -74.0);

    /**
     * The gamma of 0.011 and the beta of 11.0 replace single out-of-range entries. The offset of
     * 0.0 and the tx of -99.0 are used only when the whole argument list is null or not 13 long.
     */
    private final double defaultGamma = 0.011;
    private final double defaultBeta = 11.0;
    private final double defaultOffset = 0.0;
    private final double defaultTx = -99.0;

    /**
     * The decision arrays take the pairs at indices 0–3, the conclusion arrays take 4–9 and offset
     * takes 10–11.
     */
    private final double[] decisionGamma = new double[2];
    private final double[] decisionBeta = new double[2];
    private final double[] conclusionGamma = new double[3];
    private final double[] conclusionBeta = new double[3];
    private final double[] offset = new double[2];

    private final double tx;

    /**
     * Parameter0 ~ parameter9 are gamma and beta pairs, parameter10 ~ parameter11 are the decision
     * offsets and parameter12 is the reference tx value. Out-of-range values fall back to defaults.
     *
     * @param integralGammasAndBetas 13 parameters
     */
    private EstimationProfile(double... integralGammasAndBetas) {

        // A wrong count resets every parameter, not just the missing ones. For example, passing 12
        // values gives tx -99 and both offsets 0.
        if (integralGammasAndBetas == null || integralGammasAndBetas.length != 13) {
            Arrays.fill(decisionGamma, defaultGamma);
            Arrays.fill(decisionBeta, defaultBeta);
            Arrays.fill(conclusionGamma, defaultGamma);
            Arrays.fill(conclusionBeta, defaultBeta);
            Arrays.fill(offset, defaultOffset);
            tx = defaultTx;
            return;
        }

        for (int i = 0; i < decisionGamma.length; i++) {
            // A gamma must lie in [0, 1]. For example, a 1.2 at index 0 becomes 0.011.
            decisionGamma[i] = (integralGammasAndBetas[i * 2] < 0.0 || integralGammasAndBetas[i * 2] > 1.0) ? defaultGamma : integralGammasAndBetas[i * 2];
        }
        for (int i = 0; i < decisionBeta.length; i++) {
            // A beta must lie in [1, 15). A value of exactly 15.0 is rejected and becomes 11.0.
            decisionBeta[i] = (integralGammasAndBetas[i * 2 + 1] < 1.0 || integralGammasAndBetas[i * 2 + 1] >= 15.0) ? defaultBeta : integralGammasAndBetas[i * 2 + 1];
        }
        for (int i = 0; i < conclusionGamma.length; i++) {
            conclusionGamma[i] = (integralGammasAndBetas[i * 2 + 4] < 0.0 || integralGammasAndBetas[i * 2 + 4] > 1.0) ? defaultGamma : integralGammasAndBetas[i * 2 + 4];
        }
        for (int i = 0; i < conclusionBeta.length; i++) {
            conclusionBeta[i] = (integralGammasAndBetas[i * 2 + 5] < 1.0 || integralGammasAndBetas[i * 2 + 5] >= 15.0) ? defaultBeta : integralGammasAndBetas[i * 2 + 5];
        }
        for (int i = 0; i < offset.length; i++) {
            // The offsets and tx are copied with no range check.
            offset[i] = integralGammasAndBetas[i + 10];
        }
        tx = integralGammasAndBetas[12];
    }

    /**
     * Given an RSSI value, use a proper set of parameters to calculate estimated distance
     *
     * @param rssi received from other device
     * @return estimated distance
     */
    public Double estimatedDistance(double rssi) {
        // Both profiles use a negative tx, and RSSI in dBm is negative too, so the ratio is
        // positive and grows as the signal weakens. For example, rssi -66 with tx -66 gives r =
        // 1.0.
        double rProgression = rssi * 1.0 / tx;
        if (rProgression < 1.0) {
            // A signal stronger than tx gives r < 1 and therefore a result below 1. For example,
            // rssi -59 with tx -66 gives r ≈ 0.894 and about 0.33.
            return Math.pow(rProgression, 10);
        } else {
            // With strongProfile, rssi -80 gives r ≈ 1.212. The first test yields about 4.60,
            // which is below 5.0. The second yields about 4.13, which is not below 2.5, so the
            // middle curve returns about 4.13.
            if (decisionGamma[0] * Math.pow(rProgression, decisionBeta[0]) + (1 - decisionGamma[0]) < offset[0]) {
                if (decisionGamma[1] * Math.pow(rProgression, decisionBeta[1]) + (1 - decisionGamma[1]) < offset[1]) {
                    return conclusionGamma[0] * Math.pow(rProgression, conclusionBeta[0]) + (1 - conclusionGamma[0]);
                } else {
                    return conclusionGamma[1] * Math.pow(rProgression, conclusionBeta[1]) + (1 - conclusionGamma[1]);
                }
            } else {
                // For a positive gamma, the first test's value rises with r, so large r (weak
                // signals) end up on this curve.
                return conclusionGamma[2] * Math.pow(rProgression, conclusionBeta[2]) + (1 - conclusionGamma[2]);
            }
        }
    }
}
