/*
 * Gson target for a statistics payload: a list of Stat entries. Each Stat holds one list of device
 * strings and four tables (user, drag, push and detail), each stored as a list of string rows.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LogData {
    @SerializedName("stat")
    public List<Stat> stat = new ArrayList<>();

    public class Stat {
        @SerializedName("device")
        public List<String> device = new ArrayList<>();

        /**
         * Each row is a list of strings, and its length is not checked here.
         */
        @SerializedName("user")
        public List<List<String>> user = new ArrayList<>();

        @SerializedName("drag")
        public List<List<String>> drag = new ArrayList<>();

        @SerializedName("push")
        public List<List<String>> push = new ArrayList<>();

        @SerializedName("detail")
        public List<List<String>> detail = new ArrayList<>();
    }
}
